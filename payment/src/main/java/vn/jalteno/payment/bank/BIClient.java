/*
 * REST client that serialises request data into a flat JSON object with a SHA-1 checksum field.
 * Entries are visited in TreeMap key order, and only String values are written and fed into the
 * checksum. For example, amount "100" and id "A1" give raw text "100A1" plus the secret key, and
 * the body becomes amount, id, then checksum.
 */
package vn.jalteno.payment.bank;

import java.util.Map;
import java.util.TreeMap;

import vn.jalteno.net.http.RESTClient;
import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;

public class BIClient extends RESTClient {

    public BIClient(Map<String, Object> configuration) {
        super(configuration);
    }

    @Override
    protected String buildRawRequest(TreeMap<String, Object> data, StringBuilder logBuilder) {
        StringBuilder rawDataBuilder = new StringBuilder();

        StringBuilder requestDataBuilder = new StringBuilder().append('{');
        // Non-String values are skipped, so they appear neither in the JSON nor in the checksum.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            //String field
            if (entry.getValue() instanceof String value) {
                requestDataBuilder.append('\"').append(entry.getKey()).append("\":");
                requestDataBuilder.append('\"').append(value).append("\",");

                rawDataBuilder.append(value);
            }
        }

        String checksum = SecurityUtil.Instance.generateChecksum(rawDataBuilder.append(super.getSecretKey()).toString(), MDA.SHA1);
        // Appending the checksum last turns the trailing comma of the previous field into a valid
        // separator; an empty map yields an object holding only the checksum.
        requestDataBuilder.append("\"checksum\":\"").append(checksum).append("\"}");

        return requestDataBuilder.toString();
    }

}
