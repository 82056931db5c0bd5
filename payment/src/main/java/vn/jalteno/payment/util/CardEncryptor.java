/*
 * Contract for reversible card data encryption in String and byte array forms.
 */
package vn.jalteno.payment.util;

public interface CardEncryptor {

    String encrypt(String cardInfo);

    byte[] encrypt(byte[] cardInfo);

    byte[] decrypt(byte[] encryptedCardInfo);

    String decrypt(String encryptedCardInfo);
}
