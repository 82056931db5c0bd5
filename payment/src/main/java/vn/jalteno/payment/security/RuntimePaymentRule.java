/*
 * Abstract class that declares no fields or methods.
 */
package vn.jalteno.payment.security;

public abstract class RuntimePaymentRule {

}
