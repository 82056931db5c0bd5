/*
 * Checks the card value objects. Building an InternationalCard or LocalCard derives a salted hash,
 * the first six and last four digits, a first and last holder name and a valid date, and keeps the
 * number and CVV out of their getters. getAsEncryptedString("map") returns JSON that the encryptor
 * built with TestSupport's key and IV can decrypt. The token test round-trips a value through
 * setToken, getToken and setBankToken.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.util.DefaultCardEncryptor;
import vn.jalteno.payment.util.DefaultPaymentTokenEncryptor;

class CardDataTest {
    /**
     * Built with the same key and IV that TestSupport registers under "map", so it can decrypt
     * what the cards produce for that name.
     */
    private static final DefaultCardEncryptor MAP = new DefaultCardEncryptor(TestSupport.KEY, TestSupport.IV);

    @BeforeAll
    static void setUp() throws Exception {
        // Runs the registrations once per JVM, before any card is built.
        TestSupport.init();
    }

    /**
     * Formats only the date part, so the time of day held in a valid date cannot affect the
     * comparisons.
     */
    private static String day(java.util.Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void internationalCardData() throws Exception {
        InternationalCard card = new InternationalCard(null, "4111222233334444", "NGUYEN VAN A", "02", "28", "123");
        // The expected hash is SHA-1 over the number followed by the registered salt, written as
        // lowercase hex.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                .digest(("4111222233334444" + TestSupport.SALT).getBytes(StandardCharsets.UTF_8)));
        assertEquals(sha1, card.getHashValue());
        assertEquals("411122", card.getFirstSixNumbers());
        assertEquals("4444", card.getLastFourNumbers());
        // The holder name splits at the first space: "NGUYEN", then the whole rest, "VAN A".
        assertEquals("NGUYEN", card.getHolderFirstName());
        assertEquals("VAN A", card.getHolderLastName());
        // Expiry month 02 of year 28 is expected to give the last day of that month, 29 February,
        // because 2028 is a leap year.
        assertEquals("2028-02-29", day(card.getValidDate()));
        // The getters do not return the plain number and CVV; the plain values only come back
        // after the mapped string below is decrypted.
        assertNotEquals("4111222233334444", card.getNumber());
        assertNotEquals("123", card.getCVV());

        JSONObject encrypted = JSONObject.fromString(MAP.decrypt(card.getAsEncryptedString("map")));
        assertEquals("4111222233334444", encrypted.getString("number"));
        assertEquals("02", encrypted.getString("vTM"));
        assertEquals("28", encrypted.getString("vTY"));
        assertEquals("123", encrypted.getString("cvv"));
        assertEquals("NGUYEN VAN A", encrypted.getString("holderName"));
    }

    @Test
    void localCardDataFromValidFromAndASingleWordName() {
        JSONObject extra = new JSONObject().addString("otpType", "otp");
        // Only a valid-from month 01 and year 20 are given, with no valid-to, and the expected
        // valid date is 2025-01-31: five years on, at the month's end.
        LocalCard card = new LocalCard(null, "9704000011112222", null, null, "AN", "01", "20", null, null, extra);
        assertEquals("AN", card.getHolderFirstName());
        // A single-word name leaves the last name empty rather than null.
        assertEquals("", card.getHolderLastName());
        assertEquals("2025-01-31", day(card.getValidDate()));
        // The id is set after construction and still shows up in the mapped JSON below.
        card.setId("7");

        JSONObject encrypted = JSONObject.fromString(MAP.decrypt(card.getAsEncryptedString("map")));
        assertEquals("9704000011112222", encrypted.getString("number"));
        assertEquals("AN", encrypted.getString("holderName"));
        assertEquals("7", encrypted.getString("id"));
        assertEquals("01", encrypted.getString("vFM"));
        assertEquals("20", encrypted.getString("vFY"));
        // Extra info is nested as an object under EXTRA_INFO_FIELD_NAME.
        assertEquals("otp", encrypted.getObject(LocalCard.EXTRA_INFO_FIELD_NAME).getString("otpType"));
    }

    @Test
    void tokenIsMaskedWithTheCardIdAndEncrypted() {
        LocalCard card = new LocalCard("9704000011112222");
        card.setId("42");
        card.setToken("tok");
        DefaultPaymentTokenEncryptor encryptor = new DefaultPaymentTokenEncryptor(TestSupport.KEY, TestSupport.IV);
        // getToken returns the encrypted form; decrypted, it is the raw token and the card id
        // joined by "&amp;".
        assertEquals("tok&amp;42", encryptor.decrypt(card.getToken()));

        LocalCard other = new LocalCard("9704000011112222");
        // setBankToken takes that encrypted form and removes the id part, so getToken gives back
        // the raw token.
        other.setBankToken(card.getToken());
        assertEquals("tok", other.getToken());
        // An encrypted value that lacks the id part is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> other.setBankToken(encryptor.encrypt("no-mask")));
    }
}
