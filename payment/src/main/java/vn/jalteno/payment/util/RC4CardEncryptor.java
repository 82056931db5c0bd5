/*
 * Card encryptor that uses RC4 with a key and no IV. Only String encryption works; string
 * decryption and both byte array methods throw UnsupportedOperationException, so callers must not
 * rely on reversing its output through this class.
 */
package vn.jalteno.payment.util;

import vn.jalteno.security.CA;
import vn.jalteno.security.CipherBuilder;
import vn.jalteno.security.SecurityUtil;

public class RC4CardEncryptor implements CardEncryptor {

    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final String key;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public API">

    public RC4CardEncryptor(String key) {
        this.key = key;
    }

    @Override
    public String encrypt(String cardInfo) {
        // Unlike the AES encryptors, this call passes only the key to SecurityUtil.
        return SecurityUtil.Instance.encrypt(cardInfo, new CipherBuilder(CA.RC4), key);
    }

    @Override
    public String decrypt(String encryptedCardInfo) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public byte[] encrypt(byte[] cardInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] decrypt(byte[] encryptedCardInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
//</editor-fold>
}
