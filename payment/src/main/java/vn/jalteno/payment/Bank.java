/*
 * Wraps a BankProcessor with a sub-code. Code lookups and every pay, authorize and map call go
 * straight to the processor, while subclasses turn raw request data into a Card. Merchant pay
 * requests arrive encrypted, so getCardFromMerchantPayRequest decrypts them first and then hands
 * the resulting JSON to the subclass parser.
 */
package vn.jalteno.payment;

import java.util.Map;

import vn.jalteno.Result;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.security.CA;
import vn.jalteno.security.CipherBuilder;
import vn.jalteno.security.SecurityUtil;

public abstract class Bank {
    public static final String DEFAULT_SUB_CODE = "123PAY";
    private final String subCode;
    private final BankProcessor processor;

    public Bank(String subCode, BankProcessor bankprocessor) {
        this.subCode = subCode;
        this.processor = bankprocessor;
    }
    
    public final String getSubCode(){
        return subCode;
    }
    
    public final String getCode(){
        return this.processor.getCode();
    }
    
    /**
     * The literal 123PCC is checked first. Otherwise the processor's rc config value is used, and
     * only when that is absent is the sub-code cut after its fourth character, so 123PABC gives
     * ABC. A sub-code shorter than four characters makes substring throw.
     */
    public final String getRealCode(){
        if ("123PCC".equals(subCode)) return "CYBERSOURCE";
        String realBankCode = this.processor.getRealCode();
        if (realBankCode == null){
            return subCode.substring(4);
        }
        return realBankCode;
    }
    
    public abstract Card getCardFromInternalRequest(String cardInfo, String authenInfo, StringBuilder logBuilder);
    protected abstract Card getCardFromMerchantRequest(JSONObject requestInfo, StringBuilder logBuilder);
    /**
     * Decrypts with configKey's ek and eiv strings. An IllegalArgumentException from decryption is
     * logged and yields null, while other failures propagate to the caller.
     */
    public Card getCardFromMerchantPayRequest(JSONObject configKey, String encryptedCardInfo, StringBuilder logBuilder){
        String originalCardInfoData;
        try{
            originalCardInfoData = SecurityUtil.Instance.decrypt(encryptedCardInfo, new CipherBuilder(CA.AES), configKey.getString("ek"), configKey.getString("eiv"));
        } catch (IllegalArgumentException ex) {
            logBuilder.append("decryptCardInfoFromPayRequest=").append(ex.getMessage()).append(';');
            return null;
        }
        return getCardFromMerchantRequest(JSONObject.fromString(originalCardInfoData), logBuilder);
    }
    
    /**
     * Unlike the four-argument overload, this one uses the subclass's own payByCard rather than
     * the final payment-gateway path in BankProcessor.
     */
    public final Result<JSONObject> payByCard(Card card, Order order, StringBuilder logBuilder){
        return processor.payByCard(card, order, logBuilder);
    }
    
    public final Result<Integer> payByToken(Map<String, Object> tokenInfo, Order order, StringBuilder logBuilder){
        return processor.payByToken(tokenInfo, order, logBuilder);
    }
    
    public final Result<JSONObject> payByCard(Card card, Order order, int mapCardAfterPayOrVerifySuccess, StringBuilder logBuilder){
        return processor.payByCard(card, order, mapCardAfterPayOrVerifySuccess, logBuilder);
    }
    
    /**
     * Maps to the processor's authenticatePayer, so each BankProcessor subclass defines what
     * authorization means.
     */
    public final Result<JSONObject> authorizeCard(Card card, Order order, JSONObject extraInfo, StringBuilder logBuilder){
        return processor.authenticatePayer(card, order, extraInfo, logBuilder);
    }
    
    public final Result<JSONObject> mapCard(Merchant merchant, String systemTrace, Card card, StringBuilder logBuilder){
        return processor.mapCard(merchant, systemTrace, card, logBuilder);
    }
    
    public final Result<JSONObject> mapCard(Card card, Order order, StringBuilder logBuilder){
        return processor.mapCard(card, order, logBuilder);
    }
}
