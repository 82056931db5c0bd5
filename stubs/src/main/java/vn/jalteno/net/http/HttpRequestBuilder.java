// Stand-in for the framework's vn.jalteno.net.http.HttpRequestBuilder.
package vn.jalteno.net.http;

import vn.jalteno.net.MediaType;

public final class HttpRequestBuilder {
    private final String url;
    private final StringBuilder logBuilder;
    private MediaType contentType = MediaType.Json;

    private HttpRequestBuilder(String url, StringBuilder logBuilder) {
        this.url = url;
        this.logBuilder = logBuilder;
    }

    public static HttpRequestBuilder get(String url, StringBuilder logBuilder) {
        return new HttpRequestBuilder(url, logBuilder);
    }

    public HttpRequestBuilder setContentType(MediaType contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpRequest build() {
        return new HttpRequest(url, contentType, logBuilder);
    }
}
