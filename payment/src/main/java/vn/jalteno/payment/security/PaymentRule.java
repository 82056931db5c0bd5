/*
 * Base for payment rules run by DecisionManager, whose check returns Pass to continue or another
 * result to stop.
 */
package vn.jalteno.payment.security;

import vn.jalteno.payment.Order;
import vn.jalteno.payment.PaymentMethod;

public abstract class PaymentRule {

    private final boolean isRuntimeType;

    public PaymentRule(boolean isRuntimeType) {
        this.isRuntimeType = isRuntimeType;
    }

    public abstract DecisionResult check(PaymentMethod paymentMethod, Order order, StringBuilder logBuilder);
}
