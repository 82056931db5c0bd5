/*
 * Takes orders through their life against the database and the HTTP server from TestSupport.init.
 * It covers creation under a sub-bank code, reading back by number, status queries, changing the
 * bank, attaching a token, caching a bank redirect URL and verifying payment. Each test creates
 * its own order with a unique trans id, so no test depends on another's rows. Methods return a
 * ResultCode and append detail to a StringBuilder log, which several tests inspect.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;
import vn.jalteno.standin.HttpStandInServer;

class OrderTest {
    /**
     * Kept so tests can build URLs on this server and check where verifyPayment sends the client.
     */
    private static HttpStandInServer server;

    @BeforeAll
    static void setUp() throws Exception {
        server = TestSupport.init();
    }

    /**
     * Creates and stores an order of 200000 for the test merchant through sub-bank 123PCC, with a
     * Vietnamese description and a userId in the extra info. The test fails at once if creation
     * does not succeed.
     */
    static Order newOrder(String redirectURL) {
        Order order = new Order(TestSupport.MERCHANT, "T" + TestSupport.unique(12), new BigDecimal("200000"), "Đơn hàng số 1",
                redirectURL, new JSONObject().addString("userId", "u1"));
        StringBuilder log = new StringBuilder();
        // log::toString is only evaluated when the assertion fails, and its text then becomes the
        // failure message.
        assertEquals(ResultCode.Success, order.create("123PCC", log), log::toString);
        return order;
    }

    @Test
    void orderIsCreatedReadAndGivenABank() throws Exception {
        Order order = newOrder("http://merchant.example/return");
        assertTrue(order.getNumber().startsWith("123P"));
        assertEquals("http://merchant.example/return", order.getRedirectURL());

        Order read = Orders.getByOrderNo(order.getNumber(), new StringBuilder());
        assertEquals(TestSupport.MERCHANT, read.getMerchantCode());
        assertEquals(order.getTransId(), read.getTransId());
        assertEquals("123PCC", read.getSubBankCode());
        // The stored order holds both the sub-bank code and the bank that code belongs to.
        assertEquals("CYBERSOURCE", read.getBankCode());
        assertEquals(0, new BigDecimal("200000").compareTo(read.getAmount()));
        assertEquals("u1", read.getStringExInfo("userId"));

        Result<JSONObject> status = Order.queryStatus(order.getNumber(), new StringBuilder());
        assertEquals(ResultCode.Success, status.getCode());
        // A newly created order reports status 0.
        assertEquals(0, status.getData().getInt("status"));
        assertEquals("CYBERSOURCE", status.getData().getString("bank"));

        // Clears both bank columns so that updateBankCode has to fill them in; the select
        // afterwards shows the row itself was written, not just the returned value.
        TestSupport.update("UPDATE orders SET sub_bank_code = NULL, bank_code = NULL WHERE order_no = ?", order.getNumber());
        Result<String> bank = order.updateBankCode("123PCC", new StringBuilder());
        assertEquals(ResultCode.Success, bank.getCode());
        assertEquals("CYBERSOURCE", bank.getData());
        assertEquals("CYBERSOURCE", TestSupport.queryOne("SELECT bank_code FROM orders WHERE order_no = ?", order.getNumber()));
    }

    @Test
    void orderCodesTheCallersBranchOn() {
        Order order = newOrder(null);
        StringBuilder log = new StringBuilder();
        // The same trans id for the same merchant gives Exists, even though the amount differs.
        Order again = new Order(TestSupport.MERCHANT, order.getTransId(), BigDecimal.TEN, "d", null, null);
        assertEquals(ResultCode.Exists, again.create("123PCC", log));
        Order inactive = new Order(TestSupport.MERCHANT, "T" + TestSupport.unique(12), BigDecimal.TEN, "d", null, null);
        // An inactive sub-bank refuses creation, and the order is left with no number.
        assertEquals(ResultCode.SpecifiedBankIsInactive, inactive.create("123PINA", log));
        assertNull(inactive.getNumber());
        // updateBankCode answers the same inactive code with InvalidInput, a different code from
        // the one create uses.
        assertEquals(ResultCode.InvalidInput, order.updateBankCode("123PINA", log).getCode());
        assertEquals(ResultCode.NotFound, Order.queryStatus("123PNONE", log).getCode());
        // queryStatus has two forms: by order number, or by merchant and trans id.
        assertEquals(ResultCode.NotFound, Order.queryStatus(TestSupport.MERCHANT, "NONE", log).getCode());
        assertNull(Orders.getByOrderNo("123PNONE", log));
        // One of the refused creations above writes the stored procedure's name and its return
        // code into the log.
        assertTrue(log.toString().contains("SP_MI_TOKEN_CREATE_SOPORDER return 6206"), log::toString);
    }

    @Test
    void tokenIsSetOnTheOrderAndReportedWithItsCard() throws Exception {
        Order order = newOrder(null);
        String cardId = "c" + TestSupport.unique(12);
        String token = "k" + TestSupport.unique(12);
        // The card and token rows are inserted directly, so that updateToken finds a token with
        // status 1 tied to this merchant and card.
        TestSupport.update("INSERT INTO card (id, bank_code, hash, first_six, last_four) VALUES (?, ?, ?, ?, ?)",
                cardId, "CYBERSOURCE", cardId, "411122", "4444");
        TestSupport.update("INSERT INTO mi_token (token, card_id, merchant_code, status) VALUES (?, ?, ?, ?)",
                token, cardId, TestSupport.MERCHANT, 1);

        StringBuilder log = new StringBuilder();
        // An unknown token and an order number that was never stored both give InvalidInput.
        assertEquals(ResultCode.InvalidInput, order.updateToken("nokey", log));
        assertEquals(ResultCode.InvalidInput, new Order("123PNONE").updateToken(token, log));
        assertEquals(ResultCode.Success, order.updateToken(token, log), log::toString);
        assertEquals(token, TestSupport.queryOne("SELECT token FROM orders WHERE order_no = ?", order.getNumber()));

        // A status query by merchant and trans id also reports the token, plus the bank and digits
        // from the card row that the token points to.
        JSONObject status = Order.queryStatus(TestSupport.MERCHANT, order.getTransId(), log).getData();
        assertEquals(order.getNumber(), status.getString("orderNo"));
        assertEquals(token, status.getString("mappedToken"));
        assertEquals("CYBERSOURCE", status.getString("bankCode"));
        assertEquals("411122", status.getString("f6No"));
        assertEquals("4444", status.getString("l4No"));
    }

    @Test
    void redirectUrlIsCachedByOrderNumber() {
        Order order = newOrder(null);
        // The URL is kept under the order number, so a new Order that holds only the number can
        // read it back.
        assertEquals(ResultCode.Success, order.saveRedirectURLForIB("123PCC", "http://bank.example/pay", new StringBuilder()));
        Order same = new Order(order.getNumber());
        assertEquals(ResultCode.Success, same.getRedirectURLForIB(new StringBuilder()));
        assertEquals("http://bank.example/pay", same.getRedirectURL());
        assertEquals(ResultCode.NotFound, new Order("123PNONE").getRedirectURLForIB(new StringBuilder()));
    }

    @Test
    void withoutRedirectUrlVerifyGivesTheSelectBankUrl() {
        Order order = newOrder(null);
        // With no merchant redirect URL, the result is built on the given select-bank base: the
        // order number first, then the other parameters.
        Result<JSONObject> result = order.verifyPayment("fe-key", "http://pay.example/select?", TestSupport.INTERNAL_KEY, new StringBuilder());
        assertEquals(ResultCode.Success, result.getCode());
        String url = result.getData().getString("redirectURL");
        assertTrue(url.startsWith("http://pay.example/select?orderNo=" + order.getNumber() + "&"), url);
        Map<String, String> query = new HashMap<>();
        // Splits the raw query at each '&' and at the first '=' of each pair, leaving the values
        // URL-encoded.
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The description's Base64 holds a '+', which the page reads back only when it is encoded.
        String description = URLDecoder.decode(query.get("description"), StandardCharsets.UTF_8);
        assertEquals("Đơn hàng số 1", new String(Base64.getDecoder().decode(description), StandardCharsets.UTF_8));
        // The checksum input is the order number, the merchant and the plain amount 200000 joined
        // by '|', followed directly by the time and the key passed as the first argument.
        String raw = order.getNumber() + '|' + TestSupport.MERCHANT + "|200000|" + query.get("time") + "fe-key";
        assertEquals(SecurityUtil.Instance.generateChecksum(raw, MDA.SHA256), query.get("checksum"));
    }

    @Test
    void withRedirectUrlVerifyAsksThatUrl() {
        // The order's redirect URL points at the server's verify path, so verifyPayment calls it
        // and returns the URL the server gives back.
        Order order = newOrder(server.getURL(HttpStandInServer.VERIFY_PATH));
        Result<JSONObject> result = order.verifyPayment("fe-key", "http://pay.example/select?", TestSupport.INTERNAL_KEY, new StringBuilder());
        assertEquals(ResultCode.Success, result.getCode());
        assertEquals(server.getURL("/result?orderNo=" + order.getNumber()), result.getData().getString("redirectURL"));

        StringBuilder log = new StringBuilder();
        // With the wrong internal key the server rejects the checksum; verifyPayment gives
        // SystemError and logs the server's code and message.
        assertEquals(ResultCode.SystemError, order.verifyPayment("fe-key", "http://pay.example/select?", "wrong-key", log).getCode());
        assertTrue(log.toString().contains("verifyPayment=-1-Rejected->-1-Invalid checksum;"), log::toString);

        // The two-argument form answers with a redirectURL equal to the order's own redirect URL.
        Result<JSONObject> stored = order.verifyPayment(TestSupport.INTERNAL_KEY, new StringBuilder());
        assertEquals(ResultCode.Success, stored.getCode());
        assertEquals(stored.getData().getString("redirectURL"), order.getRedirectURL());
    }
}
