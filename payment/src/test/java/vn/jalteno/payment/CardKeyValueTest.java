/*
 * Exercises Card.getById and Card.getByHash against the non-relational store named "cardstore".
 * getById reads a record whose "v" field holds encrypted card JSON. getByHash reads a plain card
 * record, checks the fields that the card's bank code needs, maps them to short keys and saves the
 * encrypted result under the given id. Both return the encrypted text wrapped by one character at
 * each end. Failures show up as a result code, with detail appended to the caller's StringBuilder
 * log.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.nonRelational.NRDbClient;
import vn.jalteno.data.dbms.nonRelational.NRDbClientManager;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.util.DefaultCardEncryptor;

class CardKeyValueTest {
    /**
     * Same key and IV as the registered encryptors, so it can read what Card returns and what it
     * stores.
     */
    private static final DefaultCardEncryptor ENCRYPTOR = new DefaultCardEncryptor(TestSupport.KEY, TestSupport.IV);
    /**
     * Test records are put here directly, and then Card is asked for them.
     */
    private static final NRDbClient STORE = NRDbClientManager.Instance.get("cardstore");

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.init();
    }

    /**
     * Cuts off one leading and one trailing character before decrypting; an empty or null result
     * would make this throw.
     */
    private static JSONObject unquote(Result<String> result) {
        String value = result.getData();
        return JSONObject.fromString(ENCRYPTOR.decrypt(value.substring(1, value.length() - 1)));
    }

    /** Stores the card under a new hash, rebuilds it under a new id; the result is what was returned. */
    private static Result<String> byHash(JSONObject card, StringBuilder log) {
        // An "h" prefix plus 12 digits gives each call its own key, and the card id is derived
        // from it, so runs do not overwrite one another's records.
        String hash = "h" + TestSupport.unique(12);
        STORE.put(hash, card);
        return Card.getByHash(hash, "id" + hash, log);
    }

    @Test
    void getByIdReencryptsTheStoredCardForMapping() {
        String id = "id" + TestSupport.unique(12);
        // The form that getById reads: a JSON object whose "v" field is the encrypted card JSON.
        STORE.put(id, new JSONObject().addString("v", ENCRYPTOR.encrypt("{\"number\":\"4111\"}")));
        // The result decrypts with the same encryptor, even though the stored value was encrypted
        // before the call.
        assertEquals("4111", unquote(Card.getById(id, new StringBuilder())).getString("number"));

        StringBuilder log = new StringBuilder();
        assertEquals(ResultCode.NotFound, Card.getById("missing", log).getCode());
        // The log entry starts with the step name and the result code.
        assertTrue(log.toString().startsWith("getCardInfo=NotFound"));
    }

    @Test
    void getByHashFollowsEachBanksRules() {
        // SHB: validTo "03/27" is split into month "03" and year "27", and a missing holder name
        // is accepted.
        JSONObject shb = unquote(byHash(new JSONObject().addString("number", "1").addString("bankCode", "SHB")
                .addString("validTo", "03/27"), new StringBuilder()));
        assertNull(shb.getString("holderName"));
        assertEquals("03", shb.getString("vTM"));
        assertEquals("27", shb.getString("vTY"));

        // EIB: the holder name is kept, and no valid date is required or added.
        JSONObject eib = unquote(byHash(new JSONObject().addString("number", "2").addString("bankCode", "EIB")
                .addString("holderName", "AN"), new StringBuilder()));
        assertEquals("AN", eib.getString("holderName"));
        assertNull(eib.getString("vTM"));

        // VCB: validFrom is kept as month and year, while validTo is left out even though it was
        // given.
        JSONObject vcb = unquote(byHash(new JSONObject().addString("number", "3").addString("bankCode", "VCB")
                .addString("holderName", "AN").addString("validFrom", "01/20").addString("validTo", "01/25"), new StringBuilder()));
        assertEquals("01", vcb.getString("vFM"));
        assertNull(vcb.getString("vTM"));

        // BIDV: reqCode "806" becomes "type" inside "eI", and pwd passes through unchanged.
        JSONObject bidv = unquote(byHash(new JSONObject().addString("number", "4").addString("bankCode", "BIDV").addString("holderName", "AN")
                .addObject("extra", new JSONObject().addString("reqCode", "806").addString("pwd", "p")), new StringBuilder()));
        assertEquals("806", bidv.getObject("eI").getString("type"));
        assertEquals("p", bidv.getObject("eI").getString("pwd"));

        // BANKNETX: a numeric otpType of 2 is mapped to the text "token"; the one-digit month in
        // "1/30" is accepted.
        JSONObject banknet = unquote(byHash(new JSONObject().addString("number", "5").addString("bankCode", "BANKNETX").addString("holderName", "AN")
                .addString("validTo", "1/30").addObject("extra", new JSONObject().addInt("otpType", 2)), new StringBuilder()));
        assertEquals("token", banknet.getObject("eI").getString("otpType"));

        // ONEPAYX: cardType becomes "type" inside "eI", and authMode is copied as given.
        JSONObject onepay = unquote(byHash(new JSONObject().addString("number", "6").addString("bankCode", "ONEPAYX").addString("holderName", "AN")
                .addString("validTo", "1/30").addObject("extra", new JSONObject().addString("cardType", "V").addString("authMode", "3ds")), new StringBuilder()));
        assertEquals("V", onepay.getObject("eI").getString("type"));
        assertEquals("3ds", onepay.getObject("eI").getString("authMode"));
    }

    @Test
    void getByHashStoresTheRecordUnderTheCardId() {
        // Fixed keys, so a rerun overwrites the same two records.
        STORE.put("hstored", new JSONObject().addString("number", "7").addString("bankCode", "SHB").addString("validTo", "03/27"));
        Result<String> result = Card.getByHash("hstored", "idstored", new StringBuilder());
        // The record saved under the card id holds, in its "v" field, the same JSON that was
        // returned.
        String stored = ENCRYPTOR.decrypt(STORE.get("idstored").getData().getString("v"));
        assertEquals(unquote(result).toString(), stored);
    }

    @Test
    void aMissingOrMalformedFieldGivesTokenExpired() {
        // Each record lacks or breaks one field that its bank requires; the cards and logs arrays
        // pair up by index.
        JSONObject[] cards = {
            new JSONObject().addString("bankCode", "SHB"),
            new JSONObject().addString("number", "1").addString("bankCode", "VCB").addString("validTo", "03/27"),
            new JSONObject().addString("number", "1").addString("bankCode", "VCB").addString("holderName", "AN"),
            new JSONObject().addString("number", "1").addString("bankCode", "VCB").addString("holderName", "AN").addString("validTo", "null/27"),
            new JSONObject().addString("number", "1").addString("bankCode", "BIDV").addString("holderName", "AN")
                    .addObject("extra", new JSONObject().addString("reqCode", "805").addString("pwd", "p")),
            new JSONObject().addString("number", "1").addString("bankCode", "BANKNETX").addString("holderName", "AN")
                    .addString("validTo", "1/30").addObject("extra", new JSONObject()),
            new JSONObject().addString("number", "1").addString("bankCode", "ONEPAYX").addString("holderName", "AN")
                    .addString("validTo", "1/30").addObject("extra", new JSONObject().addString("cardType", "V")),
        };
        // Each log names the failing field and its value. A VCB card with no dates names both date
        // fields. The BIDV case shows that reqCode 805 is refused, and "null/27" is logged as
        // given.
        String[] logs = {"number=null;", "holderName=null;", "validFrom=validTo=null;", "validTo=null/27;", "reqCode=805;", "otpType=null;", "authMode=null;"};
        for (int i = 0; i < cards.length; i++) {
            StringBuilder log = new StringBuilder();
            // The expected log is passed as the failure message, so a failing case identifies
            // itself.
            assertEquals(ResultCode.TokenExpired, byHash(cards[i], log).getCode(), logs[i]);
            // The log holds exactly that one entry and nothing else.
            assertEquals(logs[i], log.toString());
        }
    }
}
