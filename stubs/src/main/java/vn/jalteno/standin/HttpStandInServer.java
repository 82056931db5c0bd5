// Stand-in HTTP server for the remote servers this library posts to: the card gateway behind
// CybersourceClient (under GATEWAY_PATH), the order-verify endpoint (VERIFY_PATH) and the BI
// endpoint (BI_PATH). It answers from what each request carries, on localhost only.
package vn.jalteno.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;

/**
 * Gateway answers are {retCode, desc, data}: 1 success, 3 when the payer must be redirected for
 * 3-D Secure (a card whose hash was enrolled), -1 for a request it rejects. The verify endpoint
 * checks the SHA-1 checksum of orderNo plus the internal secret key.
 */
public final class HttpStandInServer {
    public static final String GATEWAY_PATH = "/gateway/";
    public static final String VERIFY_PATH = "/verify";
    public static final String BI_PATH = "/bi";

    private final HttpServer server;
    private final String internalSecretKey;
    private final Set<String> enrolledCardHashes = ConcurrentHashMap.newKeySet();
    // 3-D Secure MD values and enrollment reference ids issued, each to its order number
    private final Map<String, String> issuedToOrder = new ConcurrentHashMap<>();
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();

    public HttpStandInServer(int port, String internalSecretKey) throws IOException {
        this.internalSecretKey = internalSecretKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getURL(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Enrolls a card, by its hash, in 3-D Secure. */
    public void enroll(String cardHash) {
        enrolledCardHashes.add(cardHash);
    }

    /** The body of the last request received on the path. */
    public String getLastRequest(String path) {
        return lastRequests.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastRequests.put(path, body);
        JSONObject answer;
        int status = 200;
        try {
            JSONObject request = JSONObject.fromString(body);
            if (path.startsWith(GATEWAY_PATH)) {
                answer = answerGateway(path.substring(GATEWAY_PATH.length()), request);
            } else if (path.equals(VERIFY_PATH)) {
                answer = answerVerify(request);
            } else if (path.equals(BI_PATH)) {
                answer = answer(1, "Received", null);
            } else {
                status = 404;
                answer = answer(-1, "Unknown path " + path, null);
            }
        } catch (IllegalArgumentException ex) {
            status = 400;
            answer = answer(-1, ex.getMessage(), null);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answerGateway(String api, JSONObject request) {
        String orderNo = request.getString("orderNo");
        switch (api) {
            case "checkEnrolledNotPay": {
                String missing = firstMissing(request, "callerCode", "checksum", "cardNumber", "cardCVV", "cardHash", "merchantCode", "orderNo");
                if (missing != null) return answer(-1, missing + " is required", null);
                String issued = UUID.randomUUID().toString();
                issuedToOrder.put(issued, orderNo);
                if (enrolledCardHashes.contains(request.getString("cardHash"))) {
                    // PaReq here is just the Base64 of the order number, and acsUrl names a path
                    // this server answers only with an error, unlike 3-D Secure, where PaReq is
                    // the encoded payer authentication request and the ACS serves the page on
                    // which the payer authenticates.
                    return answer(3, "Payer authentication required", new JSONObject()
                            .addString("acsUrl", getURL("/acs")).addString("MD", issued)
                            .addString("PaReq", Base64.getEncoder().encodeToString(orderNo.getBytes(StandardCharsets.UTF_8))));
                }
                return answer(1, "Card not enrolled", new JSONObject().addString("referenceId", issued));
            }
            case "payByCardNotEnrolled": {
                String missing = firstMissing(request, "callerCode", "checksum", "cardNumber", "cardCVV", "merchantCode", "orderNo");
                if (missing != null) return answer(-1, missing + " is required", null);
                String referenceId = request.getString("dataExtra");
                if (referenceId != null && !orderNo.equals(issuedToOrder.remove(referenceId))) {
                    return answer(-1, "Unknown reference " + referenceId, null);
                }
                return paid(orderNo);
            }
            case "payByCardByPass3Ds": {
                String missing = firstMissing(request, "callerCode", "checksum", "cardNumber", "cardCVV", "cardHash", "merchantCode", "orderNo");
                return missing != null ? answer(-1, missing + " is required", null) : paid(orderNo);
            }
            case "authorizeCardAndPay": {
                String missing = firstMissing(request, "callerCode", "checksum", "cardNumber", "cardCVV", "mD", "paRes", "merchantCode", "orderNo");
                if (missing != null) return answer(-1, missing + " is required", null);
                // Any non-empty paRes is accepted here, and only the MD is matched to the order,
                // once. This is unlike 3-D Secure, where the ACS signs the PaRes and its signature
                // and outcome are checked.
                if (!orderNo.equals(issuedToOrder.remove(request.getString("mD")))) {
                    return answer(-1, "Payer authentication failed", null);
                }
                return paid(orderNo);
            }
            case "registerTokenization": {
                String missing = firstMissing(request, "callerCode", "checksum", "bankCode", "cardNumber", "cardCVV", "tokenNo");
                if (missing != null) return answer(-1, missing + " is required", null);
                return answer(1, "Success", new JSONObject().addString("tokenNo", request.getString("tokenNo"))
                        .addString("bankCode", request.getString("bankCode")));
            }
            default:
                return answer(-1, "Unknown API " + api, null);
        }
    }

    private JSONObject answerVerify(JSONObject request) {
        String orderNo = request.getString("orderNo");
        String expected = SecurityUtil.Instance.generateChecksum(orderNo + internalSecretKey, MDA.SHA1);
        if (!expected.equals(request.getString("checksum"))) {
            return new JSONObject().addString("groupResponseCode", "-1").addString("groupDescription", "Rejected")
                    .addString("detailResponseCode", "-1").addString("detailDescription", "Invalid checksum");
        }
        return new JSONObject().addString("groupResponseCode", "1").addString("groupDescription", "Success")
                .addString("detailResponseCode", "1").addString("detailDescription", "Verified")
                .addString("redirectUrl", getURL("/result?orderNo=" + orderNo));
    }

    private static JSONObject paid(String orderNo) {
        return answer(1, "Success", new JSONObject().addString("orderNo", orderNo)
                .addString("transactionId", UUID.randomUUID().toString()));
    }

    private static JSONObject answer(int retCode, String desc, JSONObject data) {
        JSONObject answer = new JSONObject().addInt("retCode", retCode).addString("desc", desc);
        return data == null ? answer : answer.addObject("data", data);
    }

    // Callers write a null value as the text "null".
    private static String firstMissing(JSONObject request, String... fields) {
        for (String field : fields) {
            String value = request.getString(field);
            if (value == null || value.isEmpty() || "null".equals(value)) return field;
        }
        return null;
    }
}
