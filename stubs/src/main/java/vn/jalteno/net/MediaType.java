// Stand-in for the framework's vn.jalteno.net.MediaType.
package vn.jalteno.net;

public enum MediaType {
    Json("application/json");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
