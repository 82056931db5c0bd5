// Stand-in for the framework's vn.jalteno.security.MDA: the digest algorithms this library names.
package vn.jalteno.security;

public enum MDA {
    SHA1("SHA-1"),
    SHA256("SHA-256");

    final String algorithm;

    MDA(String algorithm) {
        this.algorithm = algorithm;
    }
}
