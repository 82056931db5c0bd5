/*
 * Runs CybersourceProcessor and the Cybersource bank against a local HTTP server that answers as
 * the card gateway. The processor allows 10000 to 50000000 per payment and, per card and day,
 * 100000000 in amount and 5 transactions. Each test builds a new card, so its daily counter, keyed
 * by card hash and date, starts empty. The tests cover payment of a card not enrolled in 3-D
 * Secure, redirect and completion for an enrolled card, limit checks, how gateway return codes
 * become results, and card registration.
 */
package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.BankConfig;
import vn.jalteno.payment.BankProcessor;
import vn.jalteno.payment.InternationalCard;
import vn.jalteno.payment.Merchant;
import vn.jalteno.payment.Order;
import vn.jalteno.payment.TestSupport;
import vn.jalteno.payment.util.DefaultCardEncryptor;
import vn.jalteno.service.payment.PaymentGWClient;
import vn.jalteno.standin.HttpStandInServer;

class ProcessorTest {
    private static HttpStandInServer server;
    private static BankProcessor processor;
    private static Cybersource bank;

    @BeforeAll
    static void setUp() throws Exception {
        server = TestSupport.init();
        // The gateway client must point at the server's gateway path before any payment, since the
        // processor reaches the gateway only through it.
        CybersourceClient.Instance.init(new JSONObject().addString(CybersourceClient.CALLER_FIELD_NAME, "TEST")
                .addString(CybersourceClient.SECRET_KEY_FIELD_NAME, "gw-key")
                .addString(CybersourceClient.BASE_URL_FIELD_NAME, server.getURL(HttpStandInServer.GATEWAY_PATH)));
        // mna and mxa bound a single amount; apd and txpd are the daily amount and count limits
        // that verifyPayment checks.
        processor = new CybersourceProcessor(new JSONObject().addString("code", "CYBERSOURCE").addString("mna", "10000")
                .addString("mxa", "50000000").addLong("apd", 100000000L).addInt("txpd", 5));
        bank = new Cybersource(processor);
    }

    private static InternationalCard newCard() {
        String json = new JSONObject().addString("number", "4" + TestSupport.unique(15))
                .addString("validTo", "12/35").addString("cvv", "123").toString();
        JSONObject keys = new JSONObject().addString("ek", TestSupport.KEY).addString("eiv", TestSupport.IV);
        // Builds the card as a merchant pay request would, so it has a hash for the counter key
        // and the enrollment lookup.
        return (InternationalCard) bank.getCardFromMerchantPayRequest(keys,
                new DefaultCardEncryptor(TestSupport.KEY, TestSupport.IV).encrypt(json), new StringBuilder());
    }

    private static Order newOrder() {
        // Creating the order under sub code 123PCC stores it, so later gateway and mapping steps
        // can find it by number.
        Order order = new Order(TestSupport.MERCHANT, "T" + TestSupport.unique(12), new BigDecimal("200000"), "d", null, null);
        order.create("123PCC", new StringBuilder());
        return order;
    }

    private static String counterKey(InternationalCard card) {
        // Key of the card's daily counter: the card hash followed by today's date in yyyyMMdd
        // form.
        return card.getHashValue() + new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static JSONObject counter(InternationalCard card) {
        // Counter fields: c is the number of successful payments and m is their total amount.
        return TestSupport.COUNTER.getCurrentValue(counterKey(card)).getData();
    }

    @Test
    void cardNotEnrolledIsPaidAndCounted() {
        InternationalCard card = newCard();
        Order order = newOrder();
        StringBuilder log = new StringBuilder();
        Result<JSONObject> result = bank.payByCard(card, order, log);
        assertEquals(ResultCode.Success, result.getCode(), log::toString);
        assertEquals(order.getNumber(), result.getData().getString("orderNo"));
        // With no enrollment registered on the server, the not-enrolled payment path is used, and
        // the request the gateway receives carries a dataExtra field.
        assertTrue(server.getLastRequest(HttpStandInServer.GATEWAY_PATH + "payByCardNotEnrolled").contains("\"dataExtra\":"));
        // Only a successful payment is counted, here once for 200000.
        assertEquals(1, counter(card).getInt("c"));
        assertEquals(200000L, counter(card).getLong("m"));
    }

    @Test
    void enrolledCardIsRedirectedThenPaidWithItsAuthentication() {
        InternationalCard card = newCard();
        Order order = newOrder();
        // Marking the card's hash as enrolled makes the first payment stop with RedirectRequired,
        // carrying MD and acsUrl.
        server.enroll(card.getHashValue());
        StringBuilder log = new StringBuilder();
        Result<JSONObject> redirect = bank.payByCard(card, order, log);
        assertEquals(ResultCode.RedirectRequired, redirect.getCode(), log::toString);
        String md = redirect.getData().getString("MD");
        assertNotNull(redirect.getData().getString("acsUrl"));

        // An MD other than the one returned is refused with gateway code -1, which becomes the
        // result text. The matching MD completes the payment, and it is counted once.
        Result<JSONObject> refused = bank.authorizeCard(card, order, new JSONObject().addString("MD", "other").addString("PaRes", "p"), log);
        assertEquals("-1", refused.toString());
        Result<JSONObject> paid = bank.authorizeCard(card, order, new JSONObject().addString("MD", md).addString("PaRes", "p"), log);
        assertEquals(ResultCode.Success, paid.getCode(), log::toString);
        assertEquals(1, counter(card).getInt("c"));
    }

    @Test
    void verifyPaymentChecksAmountsAndDailyLimits() {
        InternationalCard card = newCard();
        Order order = new Order("123P1", TestSupport.MERCHANT, new BigDecimal("200000"));
        StringBuilder log = new StringBuilder();
        // verifyPayment only reads the counter and never adds to it.
        assertEquals(ResultCode.Success, processor.verifyPayment(order, card, log).getCode(), log::toString);
        // With 4 transactions and 99800000 already counted, this 200000 order reaches exactly the
        // limits of 5 and 100000000, and still passes. Higher stored values then give the count
        // message and the amount message.
        TestSupport.COUNTER.increase(counterKey(card), new JSONObject().addInt("c", 4).addLong("m", 99800000L));
        assertEquals(ResultCode.Success, processor.verifyPayment(order, card, log).getCode(), log::toString);
        TestSupport.COUNTER.increase(counterKey(card), new JSONObject().addInt("c", 5).addLong("m", 0L));
        assertEquals("Daily transaction count exceeded", processor.verifyPayment(order, card, log).getDesc());
        TestSupport.COUNTER.increase(counterKey(card), new JSONObject().addInt("c", 0).addLong("m", 99800001L));
        assertEquals("Daily amount exceeded", processor.verifyPayment(order, card, log).getDesc());

        // 50000001 is above mxa and 9999 is below mna; both fail with InvalidInput before the
        // counter is read.
        assertEquals(ResultCode.InvalidInput, processor.verifyPayment(new Order("123P1", TestSupport.MERCHANT, new BigDecimal("50000001")), card, log).getCode());
        assertEquals(ResultCode.InvalidInput, processor.verifyPayment(new Order("123P1", TestSupport.MERCHANT, new BigDecimal("9999")), card, log).getCode());
    }

    @Test
    void gatewayPaymentAnswersBecomeResults() {
        InternationalCard card = newCard();
        Order order = newOrder();
        StringBuilder log = new StringBuilder();
        // With 1 as the int argument, the answer data has mapped set to "true".
        Result<JSONObject> paid = bank.payByCard(card, order, 1, log);
        assertEquals(ResultCode.Success, paid.getCode(), log::toString);
        assertEquals("true", paid.getData().getString("mapped"));

        // setNextAnswer sets the next gateway answer. retCode 3 becomes RedirectRequired, with the
        // answer's data passed through.
        PaymentGWClient.Instance.setNextAnswer(new JSONObject().addInt("retCode", 3).addObject("data", new JSONObject().addString("url", "u")));
        Result<JSONObject> redirect = bank.payByCard(card, order, 0, log);
        assertEquals(ResultCode.RedirectRequired, redirect.getCode());
        assertEquals("u", redirect.getData().getString("url"));

        // Any other code, here 7, becomes a result whose text is that code, and the log ends with
        // payByCard=7;.
        PaymentGWClient.Instance.setNextAnswer(new JSONObject().addInt("retCode", 7));
        assertEquals("7", bank.payByCard(card, order, 0, log).toString());
        assertTrue(log.toString().endsWith("payByCard=7;"), log::toString);
    }

    @Test
    void cardIsMappedThroughTheCardStore() {
        Order order = newOrder();
        StringBuilder log = new StringBuilder();
        // mapCard for an order returns the order number as systemTrace, together with a card id.
        Result<JSONObject> mapped = bank.mapCard(newCard(), order, log);
        assertEquals(ResultCode.Success, mapped.getCode(), log::toString);
        assertEquals(order.getNumber(), mapped.getData().getString("systemTrace"));
        assertNotNull(mapped.getData().getString("cardId"));
    }

    @Test
    void cardIsMappedForAnOrderByItsStatus() throws Exception {
        InternationalCard card = newCard();
        Order order = newOrder();
        BankConfig.Instance.get("CYBERSOURCE");
        Merchant merchant = Merchant.get(TestSupport.MERCHANT);
        StringBuilder log = new StringBuilder();

        // Order status 1 allows mapping and returns the merchant token stored for the card's hash.
        // Status 11 gives SystemError and logs "Not support yet".
        TestSupport.update("UPDATE orders SET status = ? WHERE order_no = ?", 1, order.getNumber());
        Result<JSONObject> mapped = bank.mapCard(merchant, order.getNumber(), card, log);
        assertEquals(ResultCode.Success, mapped.getCode(), log::toString);
        assertEquals(TestSupport.queryOne("SELECT t.token FROM mi_token t JOIN card c ON c.id = t.card_id WHERE c.hash = ?",
                card.getHashValue()), mapped.getData().getString("tokenNo"));

        TestSupport.update("UPDATE orders SET status = ? WHERE order_no = ?", 11, order.getNumber());
        assertEquals(ResultCode.SystemError, bank.mapCard(merchant, order.getNumber(), card, log).getCode());
        assertTrue(log.toString().endsWith("orderStatus=11;Not support yet;"), log::toString);
    }
}
