// Stand-in for the framework's vn.jalteno.io.Charset.
package vn.jalteno.io;

import java.nio.charset.StandardCharsets;

public enum Charset {
    UTF8(StandardCharsets.UTF_8);

    private final java.nio.charset.Charset value;

    Charset(java.nio.charset.Charset value) {
        this.value = value;
    }

    public java.nio.charset.Charset getValue() {
        return value;
    }
}
