// Stand-in for the framework's vn.jalteno.net.http.HttpRequest, over java.net.HttpURLConnection.
package vn.jalteno.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import vn.jalteno.net.MediaType;

public final class HttpRequest {
    private final String url;
    private final MediaType contentType;
    private final StringBuilder logBuilder;
    private int httpReturnCode;

    HttpRequest(String url, MediaType contentType, StringBuilder logBuilder) {
        this.url = url;
        this.contentType = contentType;
        this.logBuilder = logBuilder;
    }

    /**
     * Posts the body and returns the response text, the error body for an HTTP error status.
     */
    public String send(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", contentType.getValue() + "; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            httpReturnCode = connection.getResponseCode();
            logBuilder.append(url).append('=').append(httpReturnCode).append(';');
            InputStream in = httpReturnCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) return "";
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    public int getHttpReturnCode() {
        return httpReturnCode;
    }
}
