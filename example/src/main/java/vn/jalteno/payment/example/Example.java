/*
 * Runs the library end to end from the command line. main registers database clients, card and
 * token encryptors, the hash generator and the payment counter, loads the bank configuration and
 * initialises both factories by class name. It then starts a local HTTP server that answers as the
 * card gateway and points CybersourceClient at it. pay creates the order, resolves the merchant's
 * bank for the Cybersource sub code, encrypts the card as a merchant would and has the bank
 * decrypt it. It then checks the processor's limits and pays only when they pass; the server is
 * stopped even if the payment throws.
 */
package vn.jalteno.payment.example;

import java.math.BigDecimal;
import java.util.Map;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.nonRelational.NRDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.Bank;
import vn.jalteno.payment.BankConfig;
import vn.jalteno.payment.BankConfiguration;
import vn.jalteno.payment.BankFactory;
import vn.jalteno.payment.BankProcessor;
import vn.jalteno.payment.BankProcessorFactory;
import vn.jalteno.payment.BankProcessorsConfiguration;
import vn.jalteno.payment.BanksConfiguration;
import vn.jalteno.payment.Card;
import vn.jalteno.payment.CardPaymentCounter;
import vn.jalteno.payment.CardPaymentCounterFactory;
import vn.jalteno.payment.FieldName;
import vn.jalteno.payment.Merchant;
import vn.jalteno.payment.Order;
import vn.jalteno.payment.bank.Cybersource;
import vn.jalteno.payment.bank.CybersourceClient;
import vn.jalteno.payment.bank.CybersourceProcessor;
import vn.jalteno.payment.util.CardEncryptorFactory;
import vn.jalteno.payment.util.CardHashGeneratorFactory;
import vn.jalteno.payment.util.DefaultCardEncryptor;
import vn.jalteno.payment.util.DefaultCardHashGenerator;
import vn.jalteno.payment.util.DefaultPaymentTokenEncryptor;
import vn.jalteno.payment.util.PaymentTokenEncryptorFactory;
import vn.jalteno.payment.util.RC4CardEncryptor;
import vn.jalteno.standin.HttpStandInServer;
import vn.jalteno.standin.Settings;

/**
 * Plays the library's caller: sets it up, then takes one international card payment.
 * Arguments: merchant amount cardNumber validTo cvv, e.g. DEMO 200000 4111111111111111 12/35 123.
 */
public final class Example {
    // Demo keys: a real caller keeps its own out of the code.
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";
    /**
     * Merchant key pair under the "ek" and "eiv" names the bank reads; pay encrypts the card with
     * the same pair.
     */
    private static final JSONObject MERCHANT_KEYS = new JSONObject().addString("ek", "merchantkey12345").addString("eiv", "merchantiv123456");

    /** Processors built from the bank's database configuration. */
    public static final class Processors implements BankProcessorsConfiguration {
        @Override
        public BankProcessor get(String bankCode) {
            // Amount bounds come from BankConfig and daily limits from BankConfiguration, both for
            // this bank code. The casts require String bounds, a Long daily amount and an Integer
            // daily count.
            Map<String, Object> amounts = BankConfig.Instance.get(bankCode).getData();
            Map<String, Object> daily = BankConfiguration.get(bankCode);
            return new CybersourceProcessor(new JSONObject().addString(FieldName.CODE, bankCode)
                    .addString(FieldName.MIN_AMOUNT_SHORT, (String) amounts.get(FieldName.MIN_AMOUNT_SHORT))
                    .addString(FieldName.MAX_AMOUNT_SHORT, (String) amounts.get(FieldName.MAX_AMOUNT_SHORT))
                    .addLong(FieldName.MAX_AMOUNT_PER_DAY_SHORT, (Long) daily.get(FieldName.MAX_AMOUNT_PER_DAY_SHORT))
                    .addInt(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT, (Integer) daily.get(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT)));
        }
    }

    public static final class Banks implements BanksConfiguration {
        @Override
        public Bank get(String subBankCode, String bankCode) {
            // Only the Cybersource sub code gives a bank, built on the factory's processor for the
            // merchant's bank code.
            return Cybersource.SUB_CODE.equals(subBankCode) ? new Cybersource(BankProcessorFactory.Instance.get(bankCode)) : null;
        }
    }

    /** Today's payments of a card, kept for a day in the in-memory key-value store. */
    private static final class Counter implements CardPaymentCounter {
        @Override
        public Result<JSONObject> getCurrentValue(String key) {
            return NRDbClientManager.Instance.get("counter").get(key);
        }

        @Override
        public void increase(String key, JSONObject counterInfo) {
            // Stores the counter info under the key for 86400 seconds, which is one day.
            NRDbClientManager.Instance.get("counter").insertCache(key, counterInfo, 86400);
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything other than exactly five arguments prints the usage and returns before any
        // setup.
        if (args.length != 5) {
            System.out.println("usage: Example merchant amount cardNumber validTo cvv");
            return;
        }
        RDbClientManager.Instance.register(RDbClientName.Oracle, Settings.oracleClient());
        RDbClientManager.Instance.register(RDbClientName.MySQL, Settings.mysqlClient());
        // The same demo key pair is registered under each of these four encryptor names.
        for (String name : new String[]{"def", "map", "store", "hide"}) {
            CardEncryptorFactory.Instance.register(name, new DefaultCardEncryptor(KEY, IV));
        }
        CardEncryptorFactory.Instance.register("RC4", new RC4CardEncryptor(KEY));
        CardHashGeneratorFactory.Instance.register("def", new DefaultCardHashGenerator("demo-salt"));
        PaymentTokenEncryptorFactory.Instance.register("def", new DefaultPaymentTokenEncryptor(KEY, IV));
        CardPaymentCounterFactory.init(new Counter());
        BankConfig.Instance.get(Cybersource.CODE); // loads the merchants and banks
        // Processors.get reads BankConfig, and Banks.get asks BankProcessorFactory. So the
        // configuration is loaded first, and the processor factory is set up before BankFactory.
        BankProcessorFactory.Instance.init(Processors.class.getName());
        BankFactory.Instance.init(Banks.class.getName());

        // Gateway answers come from this local server on the configured port; the finally block
        // stops it whatever pay does.
        HttpStandInServer server = new HttpStandInServer(Settings.standInPort(), "demo-internal-key");
        server.start();
        try {
            // The client is set up after start, because its base URL is read from the running
            // server.
            CybersourceClient.Instance.init(new JSONObject().addString(CybersourceClient.CALLER_FIELD_NAME, "EXAMPLE")
                    .addString(CybersourceClient.SECRET_KEY_FIELD_NAME, "demo-gateway-key")
                    .addString(CybersourceClient.BASE_URL_FIELD_NAME, server.getURL(HttpStandInServer.GATEWAY_PATH)));
            pay(args[0], new BigDecimal(args[1]), args[2], args[3], args[4]);
        } finally {
            server.stop();
        }
    }

    private static void pay(String merchantCode, BigDecimal amount, String number, String validTo, String cvv) {
        StringBuilder log = new StringBuilder();
        // The order number is EX plus the current time in milliseconds, so runs at least a
        // millisecond apart get distinct numbers.
        Order order = new Order(merchantCode, "EX" + System.currentTimeMillis(), amount, "Example payment", null, null);
        ResultCode created = order.create(Cybersource.SUB_CODE, log);
        System.out.println("order: " + created + ' ' + order.getNumber());
        if (ResultCode.Success != created) {
            System.out.println("log: " + log);
            return;
        }
        // The bank code is the merchant's bank for the Cybersource sub code, so the factory builds
        // the processor configured for that code.
        Bank bank = BankFactory.Instance.get(Cybersource.SUB_CODE, Merchant.get(merchantCode).getBankCode(Cybersource.SUB_CODE));

        String cardInfo = new JSONObject().addString("number", number).addString("validTo", validTo).addString("cvv", cvv).toString();
        String encryptedCardInfo = new DefaultCardEncryptor(MERCHANT_KEYS.getString("ek"), MERCHANT_KEYS.getString("eiv")).encrypt(cardInfo);
        // Decrypts and validates the card; a refused card gives null and leaves its reason in the
        // log.
        Card card = bank.getCardFromMerchantPayRequest(MERCHANT_KEYS, encryptedCardInfo, log);
        if (card == null) {
            System.out.println("card: refused");
            System.out.println("log: " + log);
            return;
        }
        // Only the first six and last four digits are printed.
        System.out.println("card: " + card.getFirstSixNumbers() + "******" + card.getLastFourNumbers());

        // Limits are checked through the processor for the bank's code. A failed check skips the
        // payment, and the log is printed either way.
        Result<JSONObject> limits = BankProcessorFactory.Instance.get(bank.getCode()).verifyPayment(order, card, log);
        System.out.println("limits: " + limits);
        if (ResultCode.Success == limits.getCode()) {
            Result<JSONObject> paid = bank.payByCard(card, order, log);
            System.out.println("payment: " + paid + ' ' + paid.getData());
        }
        System.out.println("log: " + log);
        // Reads the order's status back by its number, using a separate log.
        System.out.println("status: " + Order.queryStatus(order.getNumber(), new StringBuilder()).getData());
    }
}
