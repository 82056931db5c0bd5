/*
 * Outcomes a rule can return; only Pass lets checking continue.
 */
package vn.jalteno.payment.security;

public enum DecisionResult {

    ByPass3DS,
    NoByPass3DS,
    Pass;

}
