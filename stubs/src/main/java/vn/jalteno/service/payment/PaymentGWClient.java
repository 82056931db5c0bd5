// Stand-in for the framework's vn.jalteno.service.payment.PaymentGWClient: an in-process payment
// gateway.
package vn.jalteno.service.payment;

import java.util.UUID;
import java.util.concurrent.TimeoutException;

import vn.jalteno.data.json.JSONObject;

/**
 * Answers {retCode, desc, data}: 1 with a new transaction id, -1 when an input is empty. A test may
 * set the next answer with setNextAnswer.
 */
public enum PaymentGWClient {
    Instance;

    private JSONObject nextAnswer;

    public synchronized JSONObject payByCard(String orderNo, String encryptedCard, boolean mapCardAfterPay, StringBuilder logBuilder) throws TimeoutException {
        if (nextAnswer != null) {
            JSONObject answer = nextAnswer;
            nextAnswer = null;
            return answer;
        }
        if (orderNo == null || orderNo.isEmpty() || encryptedCard == null || encryptedCard.isEmpty()) {
            return new JSONObject().addInt("retCode", -1).addString("desc", "orderNo and card are required");
        }
        return new JSONObject().addInt("retCode", 1).addString("desc", "Success")
                .addObject("data", new JSONObject().addString("orderNo", orderNo)
                        .addString("transactionId", UUID.randomUUID().toString())
                        .addString("mapped", Boolean.toString(mapCardAfterPay)));
    }

    public synchronized void setNextAnswer(JSONObject answer) {
        this.nextAnswer = answer;
    }
}
