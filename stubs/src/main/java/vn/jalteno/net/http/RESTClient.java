// Stand-in for the framework's vn.jalteno.net.http.RESTClient: a JSON client of one endpoint.
package vn.jalteno.net.http;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import vn.jalteno.net.MediaType;

/**
 * Configured with "baseURL" and "secretKey"; a subclass builds the request body.
 */
public abstract class RESTClient {
    private final String baseURL;
    private final String secretKey;

    protected RESTClient(Map<String, Object> configuration) {
        this.baseURL = (String) configuration.get("baseURL");
        this.secretKey = (String) configuration.get("secretKey");
    }

    protected String getSecretKey() {
        return secretKey;
    }

    protected abstract String buildRawRequest(TreeMap<String, Object> data, StringBuilder logBuilder);

    /**
     * Posts what buildRawRequest builds from the data to the base URL; returns the response text.
     */
    public String send(TreeMap<String, Object> data, StringBuilder logBuilder) throws IOException {
        return HttpRequestBuilder.get(baseURL, logBuilder).setContentType(MediaType.Json).build()
                .send(buildRawRequest(data, logBuilder));
    }
}
