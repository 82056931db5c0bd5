/*
 * Key strings shared by the configuration maps and JSON payloads. BankConfig and BankConfiguration
 * write the short limit keys, and BankProcessor reads them.
 */
package vn.jalteno.payment;

public final class FieldName {
    public static final String AMOUNT = "amt";
    
    public static final String MIN_AMOUNT_SHORT = "mna";
    public static final String MAX_AMOUNT_SHORT = "mxa";
    public static final String MAX_AMOUNT_PER_DAY_SHORT = "apd";
    public static final String MAX_TRANSACTIONS_PER_DAY_SHORT = "txpd";
    
    public static final String CODE = "code";
    public static final String BANK = "bank";
    
    public static final String OTP = "otp";
    public static final String THREED_SECURE = "3ds";
    public static final String TRANSACTION_ID = "transId";
}
