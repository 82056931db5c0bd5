/*
 * Contract for turning card information into one hash string.
 */
package vn.jalteno.payment.util;

public interface CardHashGenerator {

    String generate(String cardInfo);
}
