/*
 * Checks how a Cybersource bank reads card data from requests. A merchant pay request is a JSON
 * object with number, validTo and cvv, encrypted with the merchant's "ek" and "eiv" pair. An
 * internal request is decrypted with the encryptor registered for its session. Valid input gives
 * an InternationalCard; each refusal gives null and a single log entry naming the rejected value.
 */
package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.Card;
import vn.jalteno.payment.InternationalCard;
import vn.jalteno.payment.TestSupport;
import vn.jalteno.payment.util.CardEncryptorFactory;
import vn.jalteno.payment.util.DefaultCardEncryptor;

class MerchantRequestTest {
    private static final String MERCHANT_KEY = "merchantkey12345";
    private static final String MERCHANT_IV = "merchantiv123456";
    /**
     * Key fields the bank reads to decrypt a merchant request; MERCHANT encrypts with the same
     * pair, so requests built here decrypt correctly.
     */
    private static final JSONObject KEYS = new JSONObject().addString("ek", MERCHANT_KEY).addString("eiv", MERCHANT_IV);
    private static final DefaultCardEncryptor MERCHANT = new DefaultCardEncryptor(MERCHANT_KEY, MERCHANT_IV);
    private static Cybersource bank;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.init();
        bank = new Cybersource(new CybersourceProcessor(new JSONObject().addString("code", "CYBERSOURCE")));
    }

    private static Card payRequest(String number, String validTo, String cvv, StringBuilder log) {
        String json = new JSONObject().addString("number", number).addString("validTo", validTo).addString("cvv", cvv).toString();
        // Encrypts the card JSON as the merchant would, then lets the bank decrypt and validate
        // it.
        return bank.getCardFromMerchantPayRequest(KEYS, MERCHANT.encrypt(json), log);
    }

    @Test
    void cardFromAMerchantPayRequest() {
        InternationalCard card = assertInstanceOf(InternationalCard.class, payRequest("4111222233334444", "3/35", "123", new StringBuilder()));
        assertEquals("411122", card.getFirstSixNumbers());
        // validTo "3/35" becomes month "03" and year "2035". A pay request carries no holder name,
        // so the holder name reads "null null".
        assertEquals("03", card.getValidToMonth());
        assertEquals("2035", card.getValidToYear());
        assertEquals("null null", card.getHolderName());

        Calendar now = Calendar.getInstance();
        // The current month is still accepted, so a card is valid through its expiry month.
        String thisMonth = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        assertInstanceOf(InternationalCard.class, payRequest("4111222233334444", thisMonth, "123", new StringBuilder()));
    }

    @Test
    void badPayRequestsGiveNullAndALogLine() {
        Calendar now = Calendar.getInstance();
        String lastYear = "12/" + (now.get(Calendar.YEAR) - 1);
        // Each row holds number, validTo, cvv and the exact log the refusal must leave. The
        // refused forms are a 15-digit number, last year's December, month 13, a value without a
        // slash, a three-digit year, a non-numeric month and an empty cvv.
        String[][] requests = {
            {"411122223333444", "3/35", "123", "Invalid cardNumber length(15);"},
            {"4111222233334444", lastYear, "123", "validTo=" + lastYear + ";"},
            {"4111222233334444", "13/35", "123", "validTo=13/35;"},
            {"4111222233334444", "335", "123", "validTo=335;"},
            {"4111222233334444", "3/335", "123", "validTo=3/335;"},
            {"4111222233334444", "ab/35", "123", "validTo=ab/35;"},
            {"4111222233334444", "3/35", "", "cvv=;"},
        };
        for (String[] request : requests) {
            StringBuilder log = new StringBuilder();
            // A fresh log per row proves each refusal writes only its own entry.
            assertNull(payRequest(request[0], request[1], request[2], log), request[3]);
            assertEquals(request[3], log.toString());
        }

        StringBuilder log = new StringBuilder();
        String json = "{\"number\":\"4111222233334444\",\"validTo\":\"3/35\",\"cvv\":\"123\"}";
        // Encrypting with a different key makes decryption fail, and the log entry starts with the
        // decryption step's name.
        assertNull(bank.getCardFromMerchantPayRequest(KEYS, new DefaultCardEncryptor("otherkey12345678", MERCHANT_IV).encrypt(json), log));
        assertTrue(log.toString().startsWith("decryptCardInfoFromPayRequest="), log::toString);
    }

    @Test
    void cardFromAnInternalRequest() {
        String session = "session" + TestSupport.unique(10);
        DefaultCardEncryptor sessionEncryptor = new DefaultCardEncryptor("sessionkey123456", MERCHANT_IV);
        // Registering the encryptor under the session name lets getCardFromInternalRequest find it
        // by that session.
        CardEncryptorFactory.Instance.register(session, sessionEncryptor);
        String json = new JSONObject().addString("number", "4111222233334444").addString("holderName", "TRAN B")
                .addString("vTM", "05").addString("vTY", "30").addString("cvv", "999").toString();

        InternationalCard card = bank.getCardFromInternalRequest(session, sessionEncryptor.encrypt(json), new StringBuilder());

        // The first name is the first word of holderName. Internal requests give the expiry month
        // and year as vTM and vTY.
        assertEquals("TRAN", card.getHolderFirstName());
        assertEquals("05", card.getValidToMonth());
        // The card re-encrypted with the "map" encryptor still carries the cvv from the request.
        String encrypted = CardEncryptorFactory.Instance.get("map").decrypt(card.getAsEncryptedString("map"));
        assertEquals("999", JSONObject.fromString(encrypted).getString("cvv"));
    }
}
