/*
 * Builds and sends JSON requests to a card gateway for enrollment checks, payments, 3-D Secure
 * verification and card tokenization. Each request method builds two strings from the same card
 * and order fields: rawData, the unescaped values joined for the checksum, and requestData, the
 * escaped body fields. Both go to call, which adds the configured caller code and secret key,
 * hashes with SHA-1, wraps the body with callerCode and checksum, and posts it to baseURL plus the
 * endpoint name. The single enum instance holds the configuration, which init must set before any
 * request runs.
 */
package vn.jalteno.payment.bank;

import java.io.IOException;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.net.MediaType;
import vn.jalteno.net.http.HttpRequest;
import vn.jalteno.net.http.HttpRequestBuilder;
import vn.jalteno.payment.InternationalCard;
import vn.jalteno.payment.Order;
import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;
import vn.jalteno.util.ExceptionUtil;

public enum CybersourceClient {

    Instance;

    public static final String CALLER_FIELD_NAME
        = "caller";
    public static final String SECRET_KEY_FIELD_NAME
        = "secretKey";
    public static final String BASE_URL_FIELD_NAME
        = "baseURL";

    /**
     * Once true, later init calls are ignored, so the first configuration stays in force.
     */
    private boolean initialized
        = false;

    private JSONObject configuration;

    JSONObject checkEnrolled(
        InternationalCard card, Order order,
        StringBuilder logBuilder
    ) {
        // Values are joined in the alphabetical order of the JSON keys below (cardCVV, cardHash,
        // cardNumber, clientIp, and so on), so a new field must go at the matching position in
        // both strings.
        String rawData = card.getCVV()
            + card.getHashValue()
            + card.getNumber()
            + "127.0.0.1"
            + card.getValidToMonth() + card.getValidToYear()
            + card.getHolderFirstName() + card.getHolderLastName()
            + order.getMerchantCode() + order.getNumber();

        // This builds a key/value fragment without braces; call adds them along with callerCode
        // and checksum. A null getter result appears as the text null in both strings.
        String requestData = new StringBuilder()
            // cardCVV
            .append("\"cardCVV\":\"")
            .append(escapeJson(card.getCVV()))
            // cardHash
            .append("\",\"cardHash\":\"")
            .append(escapeJson(card.getHashValue()))
            // cardNumber
            .append("\",\"cardNumber\":\"")
            .append(escapeJson(card.getNumber()))
            // clientIp
            .append("\",\"clientIp\":\"")
            .append("127.0.0.1")
            // expirationMonth
            .append("\",\"expirationMonth\":\"")
            .append(escapeJson(card.getValidToMonth()))
            // expirationYear
            .append("\",\"expirationYear\":\"")
            .append(escapeJson(card.getValidToYear()))
            // firstName
            .append("\",\"firstName\":\"")
            .append(escapeJson(card.getHolderFirstName()))
            // lastName
            .append("\",\"lastName\":\"")
            .append(escapeJson(card.getHolderLastName()))
            // merchantCode
            .append("\",\"merchantCode\":\"")
            .append(escapeJson(order.getMerchantCode()))
            // orderNo
            .append("\",\"orderNo\":\"")
            .append(escapeJson(order.getNumber()))
            .append("\"")
            .toString();

        return call(
            CybersourceClientAPI.CheckEnrolled,
            rawData, requestData,
            logBuilder
        );
    }

    JSONObject payByCard(
        InternationalCard card, Order order, String referenceId,
        StringBuilder logBuilder
    ) {
        // With no referenceId, nothing is added to rawData and the dataExtra key is left out. With
        // one, its raw value sits between clientIp and expirationMonth, which is dataExtra's
        // alphabetical place.
        String rawData = card.getCVV()
            + card.getNumber()
            + "127.0.0.1"
            + ((referenceId == null)? "" : referenceId)
            + card.getValidToMonth() + card.getValidToYear()
            + card.getHolderFirstName() + card.getHolderLastName()
            + order.getMerchantCode() + order.getNumber();

        if(referenceId == null) {
            referenceId = "";
        }
        else {
            // The replacement begins with the closing quote of clientIp and the opening of
            // dataExtra, so the builder appends it right after the IP with no separator of its
            // own; the inline escaping matches escapeJson.
            referenceId
                = "\",\"dataExtra\":\""
                + referenceId
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"");
        }

        String requestData = new StringBuilder()
            // cardCVV
            .append("\"cardCVV\":\"")
            .append(escapeJson(card.getCVV()))
            // cardNumber
            .append("\",\"cardNumber\":\"")
            .append(escapeJson(card.getNumber()))
            // clientIp
            .append("\",\"clientIp\":\"")
            .append("127.0.0.1")
            // dataExtra
            .append(referenceId)
            // expirationMonth
            .append("\",\"expirationMonth\":\"")
            .append(escapeJson(card.getValidToMonth()))
            // expirationYear
            .append("\",\"expirationYear\":\"")
            .append(escapeJson(card.getValidToYear()))
            // firstName
            .append("\",\"firstName\":\"")
            .append(escapeJson(card.getHolderFirstName()))
            // lastName
            .append("\",\"lastName\":\"")
            .append(escapeJson(card.getHolderLastName()))
            // merchantCode
            .append("\",\"merchantCode\":\"")
            .append(escapeJson(order.getMerchantCode()))
            // orderNo
            .append("\",\"orderNo\":\"")
            .append(escapeJson(order.getNumber()))
            .append("\"")
            .toString();

        return call(
            CybersourceClientAPI.PayByCard,
            rawData, requestData,
            logBuilder
        );
    }

    JSONObject payByCardByPass3DS(
        InternationalCard card, Order order, String referenceId,
        StringBuilder logBuilder
    ) {
        String rawData = card.getCVV()
            + card.getHashValue()
            + card.getNumber()
            + "127.0.0.1"
            + card.getValidToMonth() + card.getValidToYear()
            + card.getHolderFirstName() + card.getHolderLastName()
            + order.getMerchantCode() + order.getNumber()
            + "null" + "null";

        // serviceCode and subMerchantCode are always sent as the quoted text null, and the same
        // text ends rawData at their alphabetical positions.
        String requestData = new StringBuilder()
            // cardCVV
            .append("\"cardCVV\":\"")
            .append(escapeJson(card.getCVV()))
            // cardHash
            .append("\",\"cardHash\":\"")
            .append(escapeJson(card.getHashValue()))
            // cardNumber
            .append("\",\"cardNumber\":\"")
            .append(escapeJson(card.getNumber()))
            // clientIp
            .append("\",\"clientIp\":\"")
            .append("127.0.0.1")
            // expirationMonth
            .append("\",\"expirationMonth\":\"")
            .append(escapeJson(card.getValidToMonth()))
            // expirationYear
            .append("\",\"expirationYear\":\"")
            .append(escapeJson(card.getValidToYear()))
            // firstName
            .append("\",\"firstName\":\"")
            .append(escapeJson(card.getHolderFirstName()))
            // lastName
            .append("\",\"lastName\":\"")
            .append(escapeJson(card.getHolderLastName()))
            // merchantCode
            .append("\",\"merchantCode\":\"")
            .append(escapeJson(order.getMerchantCode()))
            // orderNo
            .append("\",\"orderNo\":\"")
            .append(escapeJson(order.getNumber()))
            // serviceCode
            .append("\",\"serviceCode\":\"")
            .append("null")
            // subMerchantCode
            .append("\",\"subMerchantCode\":\"")
            .append("null")
            .append("\"")
            .toString();

        return call(
            CybersourceClientAPI.PayByCardByPass3DS,
            rawData, requestData,
            logBuilder
        );
    }

    JSONObject verify3DSForCard(
        InternationalCard card, Order order, JSONObject dataExtra,
        StringBuilder logBuilder
    ) {
        // MD and PaRes are read from dataExtra, which must be non-null, and are sent under the
        // keys mD and paRes in their alphabetical places.
        String MD = dataExtra.getString("MD");
        String PaRes = dataExtra.getString("PaRes");

        String rawData = card.getCVV()
            + card.getNumber()
            + "127.0.0.1"
            + card.getValidToMonth() + card.getValidToYear()
            + card.getHolderFirstName() + card.getHolderLastName()
            + MD
            + order.getMerchantCode() + order.getNumber()
            + PaRes;

        String requestData = new StringBuilder()
            // cardCVV
            .append("\"cardCVV\":\"")
            .append(escapeJson(card.getCVV()))
            // cardNumber
            .append("\",\"cardNumber\":\"")
            .append(escapeJson(card.getNumber()))
            // clientIp
            .append("\",\"clientIp\":\"")
            .append("127.0.0.1")
            // expirationMonth
            .append("\",\"expirationMonth\":\"")
            .append(escapeJson(card.getValidToMonth()))
            // expirationYear
            .append("\",\"expirationYear\":\"")
            .append(escapeJson(card.getValidToYear()))
            // firstName
            .append("\",\"firstName\":\"")
            .append(escapeJson(card.getHolderFirstName()))
            // lastName
            .append("\",\"lastName\":\"")
            .append(escapeJson(card.getHolderLastName()))
            // MD
            .append("\",\"mD\":\"")
            .append(escapeJson(MD))
            // merchantCode
            .append("\",\"merchantCode\":\"")
            .append(escapeJson(order.getMerchantCode()))
            // orderNo
            .append("\",\"orderNo\":\"")
            .append(escapeJson(order.getNumber()))
            // PaRes
            .append("\",\"paRes\":\"")
            .append(escapeJson(PaRes))
            .append("\"")
            .toString();

        return call(
            CybersourceClientAPI.Verify3DSForCard,
            rawData, requestData,
            logBuilder
        );
    }

    JSONObject mapCardWithoutCheckEnrolled(
        InternationalCard card, String tokenId,
        StringBuilder logBuilder
    ) {
        // One timestamp is used in both strings, so the checksum covers exactly the value sent; in
        // the body it is written as a bare JSON number, not a string.
        String sysTime
            = Long.toString(System.currentTimeMillis());

        String version
            = "1.0";

        // This order follows the keys cardCVV, cardHolderName, cardMonth, cardNumber, cardYear,
        // timestamp, tokenNo and version; here the holder name is the single getHolderName value.
        String rawData = card.getCVV()
            + card.getHolderName()
            + card.getValidToMonth()
            + card.getNumber()
            + card.getValidToYear()
            + sysTime
            + tokenId
            + version;

        String requestData = "\"cardCVV\":\"" + escapeJson(card.getCVV())
            + "\",\"cardHolderName\":\"" + escapeJson(card.getHolderName())
            + "\",\"cardMonth\":\"" + escapeJson(card.getValidToMonth())
            + "\",\"cardNumber\":\"" + escapeJson(card.getNumber())
            + "\",\"cardYear\":\"" + escapeJson(card.getValidToYear())
            + "\",\"timestamp\":" + sysTime
            + ",\"tokenNo\":\"" + escapeJson(tokenId)
            + "\",\"version\":\"" + version
            + '"';

        return call(
            CybersourceClientAPI.MapCardWithoutCheckEnrolled,
            rawData, requestData,
            logBuilder
        );
    }

    /**
     * The backslash is replaced first; otherwise the backslash added before each quote would be
     * doubled. A null input returns null, which callers then append as the text null.
     */
    private static String escapeJson(String value) {
        if(value == null) {
            return null;
        }

        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"");
    }

    private JSONObject call(
        CybersourceClientAPI clientAPI, String rawData, String requestData,
        StringBuilder logBuilder
    ) {
        // The caller code, secret key and base URL are all read from configuration on every call,
        // so init must have run first.
        String caller = configuration.getString(CALLER_FIELD_NAME);

        // The checksum input is caller + field values + secretKey; the secret key appears only in
        // the hashed text, never in the body.
        rawData = caller
            + rawData
            + configuration.getString(SECRET_KEY_FIELD_NAME);

        // Tokenization requests carry the bank code in the checksum
        if(clientAPI == CybersourceClientAPI.MapCardWithoutCheckEnrolled) {
            rawData = "CYBERSOURCE" + rawData;
        }

        String checkSum = SecurityUtil.Instance
            .generateChecksum(rawData, MDA.SHA1);

        // The tokenization body also begins with a bankCode field, matching the prefix added to
        // rawData above; other bodies begin with callerCode.
        requestData
            = '{'
            + ((clientAPI == CybersourceClientAPI.MapCardWithoutCheckEnrolled)?
            // bankCode
            "\"bankCode\":\"CYBERSOURCE\"," : ""
            )
            // caller
            + "\"callerCode\":\"" + caller + "\","
            + requestData
            // checksum
            + ",\"checksum\":\"" + checkSum + "\"}";

        try {
            String url = configuration.getString(BASE_URL_FIELD_NAME)
                + clientAPI.getValue();

            // The request is created through HttpRequestBuilder.get with a JSON content type, and
            // the body is passed to send below.
            HttpRequest httpRequest = HttpRequestBuilder
                .get(url, logBuilder)
                .setContentType(MediaType.Json)
                .build();

            String resData = httpRequest.send(requestData);
            // A null reply is returned as null with nothing logged here; an empty reply is logged
            // with its HTTP status but still passed to the JSON parser.
            if(resData == null) {
                return null;
            }

            if(resData.isEmpty()) {
                logBuilder
                    .append(url).append(" return ")
                    .append(Integer.toString(httpRequest.getHttpReturnCode()))
                    .append(';');
            }

            return JSONObject.fromString(resData);
        }
        catch(IOException ex) {
            // I/O failures are logged on one line and return null, the same as a missing reply, so
            // the return value alone does not separate the two.
            logBuilder.append(
                ExceptionUtil.Instance.getAsOneLineString(ex)
            );

            return null;
        }
    }

    public void init(JSONObject configuration)
        throws IllegalArgumentException {

        // Repeat calls do nothing, even with a different configuration; a null first configuration
        // throws and leaves initialized false.
        if(initialized) {
            return;
        }

        if(configuration == null) {
            throw new IllegalArgumentException();
        }

        this.configuration = configuration;

        initialized = true;
    }
}
