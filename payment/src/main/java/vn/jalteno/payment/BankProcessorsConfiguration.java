/*
 * Resolves a bank code to its BankProcessor; BankProcessorFactory delegates get here.
 */
package vn.jalteno.payment;

public interface BankProcessorsConfiguration {
    BankProcessor get(String bankCode);
}
