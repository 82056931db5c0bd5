/*
 * Contract for encrypting and decrypting payment tokens as strings.
 */
package vn.jalteno.payment.util;

public interface PaymentTokenEncryptor {

    String encrypt(String cardInfo);

    String decrypt(String encryptedCardInfo);
}
