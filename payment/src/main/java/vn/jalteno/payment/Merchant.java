/*
 * Holds one merchant's code, amount limits, map from sub-bank code to bank code, and
 * per-sub-merchant settings. A static registry, replaced whole by setValues, serves lookups by
 * code through get.
 */
package vn.jalteno.payment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import vn.jalteno.data.json.JSONObject;

public final class Merchant {
    /**
     * Null until setValues is called, so get throws NullPointerException before that; the map
     * passed in is kept by reference, not copied.
     */
    private static Map<String, Merchant> VALUES;

    private final String code;
    private final BigDecimal minAmount;
    private final BigDecimal maxAmount;
    private final Map<String, String> bankMappings;
    private final Map<String, Object> subMerchantsSetting;
    private JSONObject cardSecureConfig;

    Merchant(String mCode, BigDecimal mMinAmount, BigDecimal mMaxAmount) {
        this.code = mCode;
        this.maxAmount = mMaxAmount;
        this.minAmount = mMinAmount;
        this.bankMappings = new HashMap<>();
        this.subMerchantsSetting = new HashMap<>();
    }

    public String getCode() {
        return this.code;
    }

    public BigDecimal getMinAmount() {
        return minAmount;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    /**
     * Returns false for every input, including null.
     */
    public boolean isByPassPayerAuthentication(Map<String, Object> clientAccessInfo) {
        return false;
    }

    public static final Merchant get(String merchantCode) {
        return VALUES.get(merchantCode);
    }

    public Merchant setCardSecureConfig(JSONObject config) {
        cardSecureConfig = config;
        return this;
    }

    /**
     * Returns null for null info, the merchant's own code when "userId" is missing or empty, and
     * otherwise the userId. For example, {"userId":""} gives code.
     */
    public String getUserId(JSONObject orderExtraInfo) {
        if (orderExtraInfo == null) return null;
        String userId = orderExtraInfo.getString("userId");
        if (userId == null || userId.isEmpty()) {
            return code;
        }
        return userId;
    }

    static void setValues(Map<String, Merchant> values) {
        VALUES = values;
    }

    void addBankMapping(String subBankCode, String bankCode) {
        this.bankMappings.put(subBankCode, bankCode);
    }

    /**
     * Unchecked cast of the stored value; it returns null for an unknown sub-merchant code.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> getSubMerchantSetting(String subMerchantCode) {
        return (Map<String, Object>) this.subMerchantsSetting.get(subMerchantCode);
    }

    void addSubMerchantSetting(String subMerchantCode, Map<String, Object> setting) {
        this.subMerchantsSetting.put(subMerchantCode, setting);
    }

    /**
     * Returns null when subBankCode has no mapping.
     */
    public String getBankCode(String subBankCode) {
        return bankMappings.get(subBankCode);
    }

}
