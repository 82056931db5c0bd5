/*
 * Empty abstract base type that declares no members of its own.
 */
package vn.jalteno.payment;

public abstract class PaymentMethod {
}
