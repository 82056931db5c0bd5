/*
 * Integer codes for card status: new, active and expired.
 */
package vn.jalteno.payment;

public final class CardStatus {
    public static final int NEW = 0, ACTIVE = 1, EXPIRES = -80;
}
