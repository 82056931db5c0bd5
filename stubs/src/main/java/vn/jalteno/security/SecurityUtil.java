// Stand-in for the framework's vn.jalteno.security.SecurityUtil: javax.crypto ciphers and
// java.security digests.
package vn.jalteno.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * Encrypted text is Base64; checksums are lowercase hex. Input that cannot be decrypted throws
 * IllegalArgumentException.
 */
public enum SecurityUtil {
    Instance;

    public String encrypt(String text, CipherBuilder cipherBuilder, String key, String iv) {
        return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8), cipherBuilder, key, iv));
    }

    public String encrypt(String text, CipherBuilder cipherBuilder, String key) {
        return encrypt(text, cipherBuilder, key, null);
    }

    public byte[] encrypt(byte[] data, CipherBuilder cipherBuilder, String key, String iv) {
        return run(Cipher.ENCRYPT_MODE, data, cipherBuilder, key, iv);
    }

    public String decrypt(String encryptedText, CipherBuilder cipherBuilder, String key, String iv) {
        return new String(decrypt(Base64.getDecoder().decode(encryptedText), cipherBuilder, key, iv), StandardCharsets.UTF_8);
    }

    public byte[] decrypt(byte[] encryptedData, CipherBuilder cipherBuilder, String key, String iv) {
        return run(Cipher.DECRYPT_MODE, encryptedData, cipherBuilder, key, iv);
    }

    public String generateChecksum(String text, MDA algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.algorithm);
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private byte[] run(int mode, byte[] data, CipherBuilder cipherBuilder, String key, String iv) {
        try {
            return cipherBuilder.build(mode, key, iv).doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
