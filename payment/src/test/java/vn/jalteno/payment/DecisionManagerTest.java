/*
 * Checks that DecisionManager.validatePayment answers NoByPass3DS for a plain international card
 * and a ten-unit order of the test merchant, where the order is built in memory from a number, a
 * merchant and an amount.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import vn.jalteno.payment.security.DecisionManager;
import vn.jalteno.payment.security.DecisionResult;

class DecisionManagerTest {
    @Test
    void paymentIsNotLetPast3DSecure() {
        Order order = new Order("123P1", TestSupport.MERCHANT, BigDecimal.TEN);
        assertEquals(DecisionResult.NoByPass3DS,
                DecisionManager.Instance.validatePayment(new InternationalCard("4111222233334444"), order, new StringBuilder()));
    }
}
