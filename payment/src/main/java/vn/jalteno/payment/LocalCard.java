/*
 * Models a card with no CVV that may carry an extra-info JSON object, built either from separate
 * values or from a JSON object that can also set the id and raw token. Its encrypted string form
 * includes only the fields that are present, with valid-from dates taking precedence over valid-to
 * dates.
 */
package vn.jalteno.payment;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.util.CardEncryptorFactory;

public class LocalCard extends Card {
    public static final String AUTHENICATION_MODE_FIELD_NAME = "authMode";
    public static final String OTP_TYPE_FIELD_NAME = "otpType";
    public static final String PASSWORD_FIELD_NAME = "pwd";
    public static final String EXTRA_INFO_FIELD_NAME = "eI";

    /**
     * Null when the card was built from a number alone or when the input JSON has no "eI" object.
     */
    private final JSONObject extraInfo;
    public LocalCard(String cardNo) {
        super(cardNo);
        this.extraInfo = null;
    }

    public LocalCard(Bank bank, String number, String firstSixNumbers, String lastFourNumbers, String holderName, String validFromMonth, String validFromYear, String validToMonth, String validToYear, JSONObject exInfo) {
        super(bank, number, holderName, validFromMonth, validFromYear, validToMonth, validToYear);
        this.extraInfo = exInfo;
    }

    public LocalCard(Bank bank, JSONObject info) {
        super(bank, info.getString("number"),
                info.getString("holderName"),
                info.getString("vFM"), info.getString("vFY"),
                info.getString("vTM"), info.getString("vTY"));
        this.extraInfo = info.getObject(EXTRA_INFO_FIELD_NAME);
        final String idValue = info.getString("id");
        // The id and token are set only when the input supplies them, so absent keys leave the
        // superclass values unchanged.
        if(idValue!=null) super.setId(idValue);
        final String rawBankToken=info.getString("token");
        if(rawBankToken!=null) super.setRawToken(rawBankToken);
    }

    /**
     * Returns null both when there is no extra info and when key is missing from it.
     */
    public String getExInfo(String key) {
        if (this.extraInfo == null) return null;
        return this.extraInfo.getString(key);
    }

    @Override
    public final String getToken() {
        return super.getToken();
    }

    /**
     * Builds the JSON by hand, and the comma is decided by whether anything follows the opening
     * brace (length > 1). For example, with an empty number and holderName "A" the output starts
     * {"holderName":"A".
     */
    @Override
    public String getAsEncryptedString(String encryptorName) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append('{');
        String value = super.getNumber();
        if (value != null && !value.isEmpty()) {
            sBuilder.append('"').append("number")
                    .append("\":\"").append(super.getNumber()).append('"');
        }
        value = super.getHolderName();
        if (value != null && !value.isEmpty()) {
            if (sBuilder.length() > 1) {
                sBuilder.append(",\"");
            } else {
                sBuilder.append('"');
            }
            sBuilder.append("holderName")
                    .append("\":\"").append(super.getHolderName()).append('"');
        }
        value = super.getId();
        if (value != null) {
            if (sBuilder.length() > 1) {
                sBuilder.append(",\"");
            } else {
                sBuilder.append('"');
            }
            sBuilder.append("id\":\"").append(value).append('"');
        }
        value = super.getToken();
        if (value != null) {
            if (sBuilder.length() > 1) {
                sBuilder.append(',');
            }
            sBuilder.append("\"token\":\"").append(value).append('"');
        }
        // The valid-from pair is written when the from-month is non-null and non-empty. The
        // valid-to pair is used only when the from-month is null, so an empty from-month writes
        // neither pair.
        value = super.getValidFromMonth();
        if (value == null) {
            value = super.getValidToMonth();
            if (value != null && !value.isEmpty()) {
                sBuilder.append(',').append('"').append("vTM")
                        .append("\":\"").append(value).append("\",\"")
                        .append("vTY")
                        .append("\":\"").append(super.getValidToYear()).append('"');
            }
        } else {
            if (!value.isEmpty()) {
                sBuilder.append(',').append('"').append("vFM")
                        .append("\":\"").append(value).append("\",\"")
                        .append("vFY")
                        .append("\":\"").append(super.getValidFromYear()).append('"');
            }
        }
        if (this.extraInfo != null && !this.extraInfo.isEmpty()) {
            // extraInfo is inserted as raw JSON from toString(), not as a quoted string.
            sBuilder.append(',').append('"').append(EXTRA_INFO_FIELD_NAME).append("\":").append(this.extraInfo.toString());
        }
        sBuilder.append('}');
        return CardEncryptorFactory.Instance.get(encryptorName).encrypt(sBuilder.toString());
    }
}
