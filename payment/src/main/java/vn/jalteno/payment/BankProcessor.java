/*
 * Base for bank-specific payment processors. It holds a processor's configuration map and lazily
 * parses its amount limits. verifyPayment checks today's card counter against the daily limits
 * before paying, and countSuccessTrans updates that counter after a success. payByCard and mapCard
 * call the payment gateway and card store clients and wrap their replies in Result objects.
 * Subclasses supply the bank-specific steps: payByCard without a flag, authenticatePayer and
 * mapCardAfterPaySuccess.
 */
package vn.jalteno.payment;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.service.cardstore.CardStoreClient;
import vn.jalteno.service.payment.PaymentGWClient;

public abstract class BankProcessor {
    private final String code;
    
    /**
     * Filled from the JSON given to the constructor; the limit getters below read and cast its
     * entries by their FieldName keys.
     */
    private final Map<String, Object> configuration;
    private BigDecimal minAmount;
    private BigDecimal maxAmount;
    private int maxTransPerDay;
    private BigDecimal maxAmountPerDay;
    
    /**
     * A null configuration, or one without a non-empty code value, is rejected, so getCode never
     * returns null or empty.
     */
    public BankProcessor(JSONObject configuration){
        if(configuration == null) throw  new IllegalArgumentException("configuration param can not be null;");

        this.configuration = configuration.toMap();
        
        this.code = (String) this.configuration.get(FieldName.CODE);
        if(this.code == null || this.code.isEmpty()) throw new IllegalArgumentException("configuration.code can not be null;");
        
    }
    
    
    
    public String getCode(){
        return this.code;
    }
    String getRealCode(){
        return (String) this.configuration.get("rc");
    }
    
    public String getConfig(String configName){
        return (String) this.configuration.get(configName);
    }
    
    /**
     * Parses mna once and caches it. When the key is absent the result stays null and the lookup
     * repeats on each call. A non-numeric string makes BigDecimal throw NumberFormatException.
     */
    public BigDecimal getMinAmount(){
        if(this.minAmount == null){
            String minValue = (String) this.configuration.get(FieldName.MIN_AMOUNT_SHORT);
            if(minValue != null) minAmount = new BigDecimal(minValue);
        }
        return this.minAmount;
    }
    
    public BigDecimal getMaxAmount(){
        if(this.maxAmount == null){
            String maxValue = (String) this.configuration.get(FieldName.MAX_AMOUNT_SHORT);
            if(maxValue != null) maxAmount = new BigDecimal(maxValue);
        }
        return this.maxAmount;
    }
    
    /**
     * Zero marks the value as not yet loaded, so a configured limit of zero is re-read on every
     * call. The stored value must be an Integer, and a missing key makes unboxing throw
     * NullPointerException.
     */
    private int getMaxTransPerDay(){
        if(this.maxTransPerDay == 0){
             this.maxTransPerDay = (Integer) this.configuration.get(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT);
        }
        return this.maxTransPerDay;
    }
    
    /**
     * The stored value must be a Long, the type BankConfiguration puts under apd; a missing key
     * throws NullPointerException on unboxing.
     */
    private BigDecimal getMaxAmountPerDay(){
        if(this.maxAmountPerDay == null){
            long value = (Long) this.configuration.get(FieldName.MAX_AMOUNT_PER_DAY_SHORT);
            this.maxAmountPerDay = new BigDecimal(value);
        }
        return this.maxAmountPerDay;
    }
    
    /**
     * The order number serves as the system trace for the card store. A retCode other than 1 is
     * logged with its desc and turned into SystemError; otherwise the data object is returned. A
     * null order is logged and throws.
     */
    public final Result<JSONObject> mapCard(Card card, Order order, StringBuilder logBuilder){
        if(order == null) {
            logBuilder.append("order=null;");
            throw new UnsupportedOperationException("Not support");
        }
        String systemTrace = order.getNumber();
        JSONObject mapCardRet = CardStoreClient.Instance.mapCard(card.getSubBankCode(), card.getAsEncryptedString("map"), order.getMerchantCode(), systemTrace, logBuilder);
        int mapCardRetCode = mapCardRet.getInt("retCode");
        if(1 != mapCardRetCode){
            logBuilder.append("CardStoreClient.mapCard=").append(Integer.toString(mapCardRetCode)).append('-').append(mapCardRet.getString("desc")).append(';');
            return new Result(ResultCode.SystemError);
        }
        return new Result(ResultCode.Success, mapCardRet.getObject("data"), null);
    }
    
    public Result<JSONObject> mapCard(Merchant merchant, String systemTrace, Card card, StringBuilder logBuilder){
        // Only traces starting with 123P are looked up as orders. Any other trace, a missing order
        // or an order in a non-qualifying status ends in SystemError.
        if(systemTrace.startsWith("123P")){
            Order order = Orders.getByOrderNo(systemTrace, logBuilder);
            if(order == null) return new Result(ResultCode.SystemError);
            int orderStatus = order.getStatus();
            logBuilder.append("isLocalCard=").append(card instanceof LocalCard).append(";").append(card.getClass().getName()).append(';');
            // SUCCESS maps any card; VERIFIED_CARD and BANK_PROCESSING map only non-international
            // cards, as && binds tighter than ||.
            if( (OrderStatus.SUCCESS == orderStatus)
                    ||
                    (OrderStatus.VERIFIED_CARD == orderStatus || OrderStatus.BANK_PROCESSING == orderStatus)
                        && !(card instanceof InternationalCard)   ) 
            {
                return mapCardAfterPaySuccess(systemTrace, merchant, card, logBuilder);
            }
            
            logBuilder.append("orderStatus=").append(Integer.toString(orderStatus)).append(';');
        }
        logBuilder.append("Not support yet;");
        return new Result(ResultCode.SystemError) ;
    }
    
    public abstract Result<JSONObject> verifyPayment(Order order, Card card, StringBuilder logBuilder);
    public abstract Result<JSONObject> payByCard(Card card, Order order, StringBuilder logBuilder); 
    
    public Result<Integer> payByToken(Map<String, Object> tokenInfo, Order order, StringBuilder logBuilder){
        throw new UnsupportedOperationException("Not supported.");
    }
    
    /**
     * Returns 1 when the payment fits today's limits, 2 when it would exceed the transaction
     * count, 3 when it would exceed the amount, and 0 when the counter lookup fails. For example,
     * take txpd 5, a counter of c=4 and m=800, an order of 300 and apd 1000. The count becomes 5,
     * which is not above 5, so the amount check runs: 300+800=1100 exceeds 1000, giving 3.
     */
    protected final int verifyPayment(Card card, Order order, StringBuilder logBuilder){
        //check transaction limit
        
        logBuilder.append("getToDayPaymentCounter=");
        Result<JSONObject> getCounterInfoRet =  card.getToDayPaymentCounter();
        ResultCode getCounterInfoRetCode = getCounterInfoRet.getCode();
        logBuilder.append(getCounterInfoRetCode.toString()).append(';');
        
        int verifyRetCode = 1; //success
        int configTransPerDay = this.getMaxTransPerDay();
        BigDecimal configAmountPerDay = this.getMaxAmountPerDay();
        
                
        switch(getCounterInfoRetCode){
            case Success:
                JSONObject getCounterInfoRetData = getCounterInfoRet.getData();
                logBuilder.append("counter=")
                                    .append(getCounterInfoRetData)
                                    .append(';');
                                            
                int transPerDay = getCounterInfoRetData.getInt("c");
                transPerDay++;
                // The amount check runs only when the count check passes, so 2 takes precedence
                // over 3.
                if(transPerDay > configTransPerDay){
                    verifyRetCode = 2;
                }else{
                    long amountPerDay = getCounterInfoRetData.getLong("m");
                    if(order.getAmount().add(new BigDecimal(amountPerDay)).compareTo(configAmountPerDay) > 0){
                        verifyRetCode = 3;
                    }
                }
                break;
            // No counter yet means today's first payment: only the order's own amount counts.
            case NotFound:
                //curent date is first trans
                if(order.getAmount().compareTo(configAmountPerDay) > 0){
                    verifyRetCode = 3;
                }
            break;
            default:
                verifyRetCode = 0;
        }
        
        return verifyRetCode;
    }
    
    /**
     * Adds one transaction and the order amount to today's counter, creating the counter when none
     * exists. If the lookup fails with any other code, nothing is written. Every path returns 1.
     * For example, c=2, m=500 and an order of 120.75 become c=3, m=620, because longValue drops
     * the fraction.
     */
    protected final int countSuccessTrans(Card card, Order order, StringBuilder logBuilder){
        //update today's payment counter
        logBuilder.append("getToDayPaymentCounter=");
        Result<JSONObject> getCounterInfoRet =  card.getToDayPaymentCounter();
        ResultCode getCounterInfoRetCode = getCounterInfoRet.getCode();
        logBuilder.append(getCounterInfoRetCode.toString()).append(';');
        
        JSONObject counterInfo;

        switch(getCounterInfoRetCode){
            case Success:
                counterInfo = getCounterInfoRet.getData();
                counterInfo
                        .addInt("c", counterInfo.getInt("c")+1)
                        .addLong("m", counterInfo.getLong("m") + order.getAmount().longValue());
            break;
            case NotFound:
                counterInfo = new JSONObject()
                                .addInt("c", 1)
                                .addLong("m", order.getAmount().longValue());
            break;
            default:
                return 1;
        }
        logBuilder.append("counterInfo=").append(counterInfo).append(";updateCounterInfo=");
        card.setToDayPaymentCounter(counterInfo);
        return 1;
    }
    
    /**
     * Sends the order number and the card string encrypted with the pay argument to the payment
     * gateway; the map flag is true only when the int equals 1. retCode 1 gives Success and 3
     * gives RedirectRequired with the returned data. Any other code becomes the Result code as a
     * string, and a gateway timeout gives Timeout.
     */
    public final Result<JSONObject> payByCard(Card card, Order order, int mapCardAfterPayOrVerifySuccess, StringBuilder logBuilder){
        
        try {
            JSONObject payRet = PaymentGWClient.Instance.payByCard(order.getNumber(),card.getAsEncryptedString("pay"), (1 == mapCardAfterPayOrVerifySuccess), logBuilder) ;
            int payRetCode = payRet.getInt("retCode");
            if(1 != payRetCode){
                logBuilder.append("payByCard=").append(Integer.toString(payRetCode)).append(';');
                if(3 == payRetCode) return new Result(ResultCode.RedirectRequired, payRet.getObject("data"), null);
               
                return new Result(Integer.toString(payRetCode), payRet.getObject("data"), null);
            }
            return new Result(ResultCode.Success, payRet.getObject("data"), null);
        } catch (TimeoutException ex) {
            logBuilder.append("payByCard timeout;");
            return new Result(ResultCode.Timeout);
        }
    }
    
    public abstract Result<JSONObject> authenticatePayer(Card card, Order order, JSONObject extraInfo, StringBuilder logBuilder);
    protected abstract Result<JSONObject> mapCardAfterPaySuccess(String systemTraceOf123Pay, Merchant merchant, Card card, StringBuilder logBuilder);
   
}
