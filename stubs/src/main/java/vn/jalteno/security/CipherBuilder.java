// Stand-in for the framework's vn.jalteno.security.CipherBuilder: builds a javax.crypto Cipher.
package vn.jalteno.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key and IV are taken as their UTF-8 bytes; an AES key must be 16, 24 or 32 bytes, its IV 16.
 */
public class CipherBuilder {
    private final CA algorithm;

    public CipherBuilder(CA algorithm) {
        this.algorithm = algorithm;
    }

    Cipher build(int mode, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm.transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm.keyAlgorithm);
        if (iv == null) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        }
        return cipher;
    }
}
