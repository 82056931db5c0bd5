/*
 * Integer status codes for tokens, grouped as constants in a final class.
 */
package vn.jalteno.payment;

public final class TokenStatus {

    public static final int NEW = 0;
    public static final int ACTIVE = 1;
    public static final int DEACTIVED = -40;
}
