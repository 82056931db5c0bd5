package vn.jalteno.payment.bank;

import java.math.BigDecimal;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.BankProcessor;
import vn.jalteno.payment.Card;
import vn.jalteno.payment.InternationalCard;
import vn.jalteno.payment.Merchant;
import vn.jalteno.payment.Order;
import vn.jalteno.payment.TokenStatus;
import vn.jalteno.payment.security.DecisionManager;
import vn.jalteno.payment.security.DecisionResult;

/**
 * Processor of the international card bank: payments, 3-D Secure and card registration go to the
 * card gateway through CybersourceClient. Gateway answers become Results as in
 * BankProcessor.payByCard: 1 Success with data, 3 RedirectRequired, another code passed on as text.
 */
public final class CybersourceProcessor extends BankProcessor {

    public CybersourceProcessor(JSONObject configuration) {
        super(configuration);
    }

    /**
     * Within the processor's min and max amounts and the card's daily limits: Success; outside
     * them InvalidInput; SystemError when the daily counter cannot be read.
     */
    @Override
    public Result<JSONObject> verifyPayment(Order order, Card card, StringBuilder logBuilder) {
        BigDecimal amount = order.getAmount();
        BigDecimal minAmount = getMinAmount();
        BigDecimal maxAmount = getMaxAmount();
        // A null minimum or maximum leaves that side open. compareTo ignores scale, so 10000 and
        // 10000.00 compare equal, and an amount equal to a bound passes.
        if ((minAmount != null && amount.compareTo(minAmount) < 0) || (maxAmount != null && amount.compareTo(maxAmount) > 0)) {
            logBuilder.append("amount=").append(amount).append(" not in [").append(minAmount).append(',').append(maxAmount).append("];");
            return new Result<>(ResultCode.InvalidInput, "Amount out of the bank's range");
        }
        // The inherited check of the card's daily counter answers 1 within limits, 2 over the
        // transaction count, 3 over the amount, and any other code when the counter cannot be
        // read.
        int limitCode = verifyPayment(card, order, logBuilder);
        logBuilder.append("verifyPayment=").append(limitCode).append(';');
        switch (limitCode) {
            case 1:
                return new Result<>(ResultCode.Success);
            case 2:
                return new Result<>(ResultCode.InvalidInput, "Daily transaction count exceeded");
            case 3:
                return new Result<>(ResultCode.InvalidInput, "Daily amount exceeded");
            default:
                return new Result<>(ResultCode.SystemError);
        }
    }

    @Override
    public Result<JSONObject> payByCard(Card card, Order order, StringBuilder logBuilder) {
        // The decision only chooses whether 3-D Secure is skipped. Any result other than ByPass3DS
        // goes through the enrollment check.
        DecisionResult decision = DecisionManager.Instance.validatePayment(card, order, logBuilder);
        logBuilder.append("validatePayment=").append(decision).append(';');
        if (DecisionResult.ByPass3DS == decision) {
            // Only InternationalCard is accepted here, and any other Card fails the cast.
            return paid(card, order, CybersourceClient.Instance.payByCardByPass3DS((InternationalCard) card, order, null, logBuilder), logBuilder);
        }
        return authenticatePayer(card, order, null, logBuilder);
    }

    /**
     * Without extraInfo, checks the card's 3-D Secure enrollment: an enrolled card gives
     * RedirectRequired with the gateway's data, a card not enrolled is paid at once. With the
     * payer's return from 3-D Secure (MD and PaRes) as extraInfo, verifies it and pays.
     */
    @Override
    public Result<JSONObject> authenticatePayer(Card card, Order order, JSONObject extraInfo, StringBuilder logBuilder) {
        InternationalCard internationalCard = (InternationalCard) card;
        // A non-null extraInfo means the payer is back from 3-D Secure, so enrollment is not
        // checked again.
        if (extraInfo != null) {
            return paid(card, order, CybersourceClient.Instance.verify3DSForCard(internationalCard, order, extraInfo, logBuilder), logBuilder);
        }
        Result<JSONObject> enrollment = toResult("checkEnrolled", CybersourceClient.Instance.checkEnrolled(internationalCard, order, logBuilder), logBuilder);
        if (ResultCode.Success != enrollment.getCode()) {
            return enrollment;
        }
        // The reference is null when the enrollment answer carries no data, and the payment is
        // still sent.
        String referenceId = enrollment.getData() == null ? null : enrollment.getData().getString("referenceId");
        return paid(card, order, CybersourceClient.Instance.payByCard(internationalCard, order, referenceId, logBuilder), logBuilder);
    }

    /**
     * Registers the card with the gateway under the token that the card store issues for the
     * merchant; the trace names no merchant user, so the token is the merchant's own.
     */
    @Override
    protected Result<JSONObject> mapCardAfterPaySuccess(String systemTraceOf123Pay, Merchant merchant, Card card, StringBuilder logBuilder) {
        // The card must first be found or created in the card store by its hash, so that it has an
        // id to issue a token against.
        if (ResultCode.Success != card.getByHashValue(logBuilder)) {
            return new Result<>(ResultCode.SystemError);
        }
        Result<String> tokenRet = card.generateToken(merchant.getCode(), null, TokenStatus.NEW, logBuilder);
        // Exists is accepted because a card already registered for this merchant gets its existing
        // token back in the data.
        if (ResultCode.Success != tokenRet.getCode() && ResultCode.Exists != tokenRet.getCode()) {
            return new Result<>(ResultCode.SystemError);
        }
        return toResult("mapCardWithoutCheckEnrolled",
                CybersourceClient.Instance.mapCardWithoutCheckEnrolled((InternationalCard) card, tokenRet.getData(), logBuilder), logBuilder);
    }

    /**
     * Only a Success counts toward the card's daily count and amount. A RedirectRequired counts
     * nothing until the 3-D Secure return is paid.
     */
    private Result<JSONObject> paid(Card card, Order order, JSONObject answer, StringBuilder logBuilder) {
        Result<JSONObject> result = toResult("payByCard", answer, logBuilder);
        if (ResultCode.Success == result.getCode()) {
            countSuccessTrans(card, order, logBuilder);
        }
        return result;
    }

    /**
     * A null answer gives SystemError. A missing retCode is passed on as the text "null", and any
     * other code, e.g. 7, as "7".
     */
    private static Result<JSONObject> toResult(String api, JSONObject answer, StringBuilder logBuilder) {
        if (answer == null) {
            logBuilder.append(api).append("=null;");
            return new Result<>(ResultCode.SystemError);
        }
        Integer retCode = answer.getInt("retCode");
        if (retCode != null && 1 == retCode) {
            return new Result<>(ResultCode.Success, answer.getObject("data"), null);
        }
        // Success is not logged. Every other answer logs its code and desc, e.g.
        // "payByCard=7-desc;".
        logBuilder.append(api).append('=').append(retCode).append('-').append(answer.getString("desc")).append(';');
        if (retCode != null && 3 == retCode) {
            return new Result<>(ResultCode.RedirectRequired, answer.getObject("data"), null);
        }
        return new Result<>(String.valueOf(retCode), answer.getObject("data"), null);
    }
}
