package vn.jalteno.payment.security;

import vn.jalteno.payment.Order;
import vn.jalteno.payment.PaymentMethod;

/**
 * Built as a runtime-type rule through the PaymentRule constructor flag.
 */
public class ByPass3DSRule extends PaymentRule {

    public ByPass3DSRule() {
        super(true);
    }

    @Override
    public DecisionResult check(PaymentMethod paymentMethod, Order order, StringBuilder logBuilder) {
        //TODO we need to implement the logic for this case
        return DecisionResult.NoByPass3DS;
    }

}
