/*
 * Resolves a sub-bank code and a bank code to a Bank; BankFactory delegates get here.
 */
package vn.jalteno.payment;

public interface BanksConfiguration {
    Bank get(String subBankCode, String bankCode);
}
