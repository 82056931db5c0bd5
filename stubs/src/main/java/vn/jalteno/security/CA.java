// Stand-in for the framework's vn.jalteno.security.CA: the cipher algorithms this library names.
package vn.jalteno.security;

public enum CA {
    AES("AES", "AES/CBC/PKCS5Padding"),
    RC4("ARCFOUR", "ARCFOUR");

    final String keyAlgorithm;
    final String transformation;

    CA(String keyAlgorithm, String transformation) {
        this.keyAlgorithm = keyAlgorithm;
        this.transformation = transformation;
    }
}
