/*
 * Checks BIClient.send against the server from TestSupport.init. The request body is JSON with its
 * text fields in key order and a checksum last, and the server's reply comes back as a string.
 */
package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.TestSupport;
import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;
import vn.jalteno.standin.HttpStandInServer;

class BIClientTest {
    @Test
    void requestIsSentInKeyOrderWithItsChecksum() throws Exception {
        HttpStandInServer server = TestSupport.init();
        // The client's configuration is a map holding the target URL under "baseURL" and the key
        // under "secretKey".
        BIClient client = new BIClient(Map.of("baseURL", server.getURL(HttpStandInServer.BI_PATH), "secretKey", "bi-key"));
        // A value that is not text is left out of the request, as it is of the checksum.
        TreeMap<String, Object> data = new TreeMap<>(Map.of("orderNo", "123P1", "amount", "5000", "count", 2));

        String answer = client.send(data, new StringBuilder());

        assertEquals(1, JSONObject.fromString(answer).getInt("retCode"));
        // The checksum input is the text values in key order, "5000" then "123P1", run together
        // with no separator, followed by the secret key, and hashed with SHA-1.
        String checksum = SecurityUtil.Instance.generateChecksum("5000123P1bi-key", MDA.SHA1);
        // The body lists amount and orderNo in key order, then the checksum; count is absent.
        assertEquals("{\"amount\":\"5000\",\"orderNo\":\"123P1\",\"checksum\":\"" + checksum + "\"}",
                server.getLastRequest(HttpStandInServer.BI_PATH));
    }
}
