/*
 * AES encryptor for payment tokens through SecurityUtil, with key and IV fixed at construction. It
 * implements CardEncryptor, which is the type PaymentTokenEncryptorFactory stores. Each call
 * builds a fresh CipherBuilder, and decryption needs the same key and IV used to encrypt.
 */
package vn.jalteno.payment.util;

import vn.jalteno.security.CA;
import vn.jalteno.security.CipherBuilder;
import vn.jalteno.security.SecurityUtil;

public class DefaultPaymentTokenEncryptor implements CardEncryptor {
    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final String key;
    private final String iv;
    //</editor-fold>
    
    public DefaultPaymentTokenEncryptor(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    @Override
    public String encrypt(String cardInfo) {
        return SecurityUtil.Instance.encrypt(cardInfo, new CipherBuilder(CA.AES), key, iv);
    }

    @Override
    public String decrypt(String encryptedCardInfo) {
        return SecurityUtil.Instance.decrypt(encryptedCardInfo, new CipherBuilder(CA.AES), key, iv);
    }

    @Override
    public byte[] encrypt(byte[] cardInfo) {
        return SecurityUtil.Instance.encrypt(cardInfo, new CipherBuilder(CA.AES), key, iv);
    }

    @Override
    public byte[] decrypt(byte[] encryptedCardInfo) {
        return SecurityUtil.Instance.decrypt(encryptedCardInfo, new CipherBuilder(CA.AES), key, iv);
    }
}
