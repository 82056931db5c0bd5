/*
 * Turns card data into InternationalCard objects for this bank in one of two ways. For internal
 * requests, it decrypts the card blob with the session's encryptor and parses the result as JSON.
 * For merchant requests, it validates the JSON card fields in order (number, expiry, then CVV). At
 * the first failure it appends the offending field to logBuilder and returns null.
 */
package vn.jalteno.payment.bank;

import java.util.Calendar;
import java.util.GregorianCalendar;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.Bank;
import vn.jalteno.payment.BankProcessor;
import vn.jalteno.payment.InternationalCard;
import vn.jalteno.payment.util.CardEncryptorFactory;

public final class Cybersource extends Bank {

    public static final String CODE
        = "CYBERSOURCE";

    public static final String SUB_CODE
        = "123PCC";

    public Cybersource(BankProcessor processor) {
        // The base Bank is given SUB_CODE; CODE is not passed here.
        super(SUB_CODE, processor);
    }

    @Override
    public InternationalCard getCardFromInternalRequest(
        String internalSessionId, String cardInfo,
        StringBuilder logBuilder
    ) {
        // The encryptor is looked up by internalSessionId, so cardInfo must have been encrypted
        // under that same session, and the decrypted text must be JSON.
        String cardInfoAsString = CardEncryptorFactory.Instance.get(
            internalSessionId
        ).decrypt(cardInfo);

        return new InternationalCard(
            this,
            JSONObject.fromString(cardInfoAsString)
        );
    }

    @Override
    protected final InternationalCard getCardFromMerchantRequest(
        JSONObject jCard, StringBuilder logBuilder
    ) {
        // Number
        String cardNo = jCard.getString("number");
        if(cardNo == null || cardNo.isEmpty()) {
            logBuilder.append("number").append('=').append(cardNo)
                .append(';');

            return null;
        }

        int cardNoLength = cardNo.length();
        // Only a length of exactly 16 passes; for example, a 15-character number is logged as
        // length(15) and rejected.
        if(cardNoLength != 16) {
            logBuilder
                .append("Invalid cardNumber length(")
                .append(Integer.toString(cardNoLength)).append(");");

            return null;
        }
        // Expiry(validTo)
        String cardEx = jCard.getString("validTo");
        if(cardEx == null || cardEx.isEmpty()) {
            logBuilder.append("validTo").append('=').append(cardEx)
                .append(';');

            return null;
        }

        // validTo must be month/year with exactly one slash, such as "3/27" or "03/2027";
        // "03-2027" or "03/20/27" is rejected.
        String[] strExs = cardEx.split("/");
        if(strExs.length != 2) {
            logBuilder.append("validTo").append('=').append(cardEx)
                .append(';');

            return null;
        }

        String strExM = strExs[0];
        // A one-digit month is left-padded, so "3" becomes "03"; this padded string is what the
        // card stores.
        if(strExM.length() == 1) {
            strExM = '0' + strExM;
        }
        else if(strExM.length() != 2) {
            logBuilder.append("validTo").append('=').append(cardEx)
                .append(';');

            return null;
        }

        String strExY = strExs[1];
        if(strExY.length() != 4) {
            // Two-digit years are read as 20xx, so "27" becomes "2027"; any length other than 2 or
            // 4 is rejected.
            if(strExY.length() == 2) {
                strExY = "20" + strExY;
            }
            else {
                logBuilder.append("validTo").append('=').append(cardEx)
                    .append(';');

                return null;
            }
        }

        try {
            // Parsing comes after the length checks, so text like "ab/27" gets past them and is
            // caught by the NumberFormatException handler below.
            int exM = Integer.parseInt(strExM);
            if(exM < 1 || exM > 12) {
                logBuilder.append("validTo").append('=').append(cardEx)
                    .append(';');

                return null;
            }

            int exY = Integer.parseInt(strExY);

            Calendar now = new GregorianCalendar();
            int nowY = now.get(Calendar.YEAR);
            // A card stays valid through its expiry month: in month 5 of the current year, an
            // expiry in month 5 passes and one in month 4 fails.
            if(exY < nowY) {
                logBuilder.append("validTo").append('=').append(cardEx)
                    .append(';');

                return null;
            }

            if(exY == nowY) {
                // Calendar.MONTH là tháng hiện tại - 1 nên phải cộng thêm 1
                // vào
                int nowM = now.get(Calendar.MONTH) + 1;
                if(exM < nowM) {
                    logBuilder.append("validTo").append('=').append(cardEx)
                        .append(';');

                    return null;
                }
            }
        }
        catch(NumberFormatException ex) {
            logBuilder.append("validTo").append('=').append(cardEx)
                .append(';');

            return null;
        }
        // CVV
        String cvv = jCard.getString("cvv");
        if(cvv == null || cvv.isEmpty()) {
            logBuilder.append("cvv").append('=').append(cvv)
                .append(';');

            return null;
        }

        // The holder name is the fixed text "null null", and the padded month and four-digit year
        // strings are stored rather than the parsed ints.
        return new InternationalCard(
            this,
            cardNo,
            "null null",
            strExM, strExY,
            cvv
        );
    }
}
