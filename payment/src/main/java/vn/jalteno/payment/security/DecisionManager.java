/*
 * Runs the rule list for a payment method in order and stops at the first result other than Pass.
 * When every rule passes, or the list is empty, validatePayment returns Pass.
 */
package vn.jalteno.payment.security;

import vn.jalteno.payment.Order;
import vn.jalteno.payment.PaymentMethod;

public enum DecisionManager {

    Instance;

    public boolean validatePaymentMethod(PaymentMethod paymentMethod, StringBuilder logBuilder) {

        return true;
    }

    public DecisionResult validatePayment(PaymentMethod paymentMethod, Order order, StringBuilder logBuilder) {
        final PaymentRule[] rules = this.getRuntimeRules(paymentMethod);
        for (PaymentRule rule : rules) {
            DecisionResult checkResult = rule.check(paymentMethod, order, logBuilder);
            // Any non-Pass result, such as ByPass3DS, ends the loop and is returned as is.
            if (DecisionResult.Pass != checkResult) {
                return checkResult;
            }
        }

        return DecisionResult.Pass;
    }

    private PaymentRule[] getRuntimeRules(PaymentMethod paymentMethod) {
        // A new rule array and rule instance are built on every call, so no rule state is shared
        // between payments.
        return new PaymentRule[]{new ByPass3DSRule()};
    }
}
