/*
 * Models a card that carries a CVV and hands out its number and CVV only after encryption with the
 * encryptor named "RC4", caching each result after the first call. It can also save the card
 * number under the card id through the MySQL procedure SP_CREATE_NUMBER and read it back with
 * SP_GET_NUMBER, passing the bytes through the "hide" encryptor on both trips. Daily payment
 * totals are kept by an external counter, keyed by the card hash plus today's formatted date. The
 * card can also be written out as a JSON string encrypted with an encryptor the caller names.
 */
package vn.jalteno.payment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.util.CardEncryptorFactory;
import vn.jalteno.util.ExceptionUtil;

public class InternationalCard extends Card {
    public static final String CVV_FIELD_NAME = "cvv";

    private final String cvv;
    /**
     * Both caches start null and are filled on first use; because cvv is final and the number does
     * not change, a cached value never goes stale.
     */
    private String encryptedCVV;
    private String encryptedNumber;

    public InternationalCard(String cardNo) {
        super(cardNo);
        this.cvv = null;
    }

    public InternationalCard(String cardNo, String cardHash) {
        super(cardNo, cardHash);
        this.cvv = null;
    }

    public InternationalCard(Bank bank, String number, String holderName, String month, String year, String cvv) {
        super(bank, number, holderName, month, year);
        this.cvv = cvv;
    }

    public InternationalCard(Bank bank, JSONObject info) {
        super(bank, info.getString("number"), info.getString("holderName"),
                info.getString("vTM"), info.getString("vTY"));
        this.cvv = info.getString(CVV_FIELD_NAME);
    }

    public final String getCVV() {
        if (this.encryptedCVV == null) {
            this.encryptedCVV = CardEncryptorFactory.Instance.get("RC4").encrypt(this.cvv);
        }
        return this.encryptedCVV;
    }

    @Override
    public final String getNumber() {
        // Callers of getNumber on this type receive ciphertext, so code here that needs the plain
        // number calls super.getNumber() instead.
        if (this.encryptedNumber == null) {
            this.encryptedNumber = CardEncryptorFactory.Instance.get("RC4").encrypt(super.getNumber());
        }
        return this.encryptedNumber;
    }

    /**
     * Returns Success only when the procedure's third (out) parameter is 1, and SystemError
     * otherwise; an SQLException is appended to log instead of being thrown.
     */
    public final ResultCode setCN(StringBuilder log) {
        // Uses super.getNumber() so that the plain number is encrypted, not the RC4 text from the
        // override.
        byte[] cn = CardEncryptorFactory.Instance.get("hide").encrypt(super.getNumber().getBytes());
        String NUM_CREATE_SQL = "{call SP_CREATE_NUMBER(?,?,?)}";
        // The nested try-with-resources closes the statement first and then the connection, on
        // both success and exception.
        try (Connection connection = RDbClientManager.Instance.get(RDbClientName.MySQL).getConnection()) {
            try (CallableStatement callableStatement = connection.prepareCall(NUM_CREATE_SQL)) {
                callableStatement.setBytes(1, super.getId().getBytes());
                callableStatement.setBytes(2, cn);
                callableStatement.registerOutParameter(3, Types.INTEGER);
                callableStatement.executeUpdate();
                int DbReturnCode = callableStatement.getInt(3);
                System.err.println(new StringBuilder("SP_CREATE_NUMBER return ").append(Integer.toString(DbReturnCode)).toString());
                if (DbReturnCode != 1) return ResultCode.SystemError;
                return ResultCode.Success;
            }
        } catch (SQLException ex) {
            log.append("SP_CREATE_NUMBER=").append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return ResultCode.SystemError;
        }
    }

    /**
     * Reverses setCN: it fetches the stored bytes for cardId and decrypts them with "hide". It
     * returns null when the return code is not 1 or when SQL fails, and only the failure case
     * writes to log.
     */
    public final String getCN(String cardId, StringBuilder log) {
        String NUM_GET_SQL = "{call SP_GET_NUMBER(?,?,?)}";
        try (Connection connection = RDbClientManager.Instance.get(RDbClientName.MySQL).getConnection()) {
            try (CallableStatement callableStatement = connection.prepareCall(NUM_GET_SQL)) {
                callableStatement.setBytes(1, cardId.getBytes());
                callableStatement.registerOutParameter(2, Types.VARBINARY);
                callableStatement.registerOutParameter(3, Types.INTEGER);
                callableStatement.executeQuery();
                int DbReturnCode = callableStatement.getInt(3);
                System.err.println(new StringBuilder("SP_GET_NUMBER return ").append(Integer.toString(DbReturnCode)).toString());
                if (DbReturnCode != 1) return null;
                byte[] cn = callableStatement.getBytes(2);
                // new String and the getBytes() call in setCN both use the platform default
                // charset, so the round trip holds only if both run with the same default.
                return new String(CardEncryptorFactory.Instance.get("hide").decrypt(cn));
            }
        } catch (SQLException ex) {
            log.append("SP_GET_NUMBER=").append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return null;
        }
    }

    /**
     * The key changes when the date changes, so each card gets a new counter every day. For
     * example, hash "H" and formatted date "D" give key "HD".
     */
    @Override
    Result<JSONObject> getToDayPaymentCounter() {
        CardPaymentCounter counter = CardPaymentCounterFactory.get();
        if (counter != null) {
            return counter.getCurrentValue(
                    new StringBuilder(super.getHashValue()).append(DATE_FORMATTER.format(LocalDate.now())).toString());
        }
        // Throws an unchecked exception when no counter is available, rather than returning an
        // empty result.
        throw new RuntimeException("CardPaymentCounterFactory.get() return null;");
    }

    /**
     * Must build its key exactly as getToDayPaymentCounter does, or increases would land under a
     * key that reads never see.
     */
    @Override
    void setToDayPaymentCounter(JSONObject value) {
        CardPaymentCounter counter = CardPaymentCounterFactory.get();
        if (counter != null) {
            counter.increase(
                    new StringBuilder(super.getHashValue()).append(DATE_FORMATTER.format(LocalDate.now())).toString(),
                    value);
        } else {
            throw new RuntimeException("CardPaymentCounterFactory.get() return null;");
        }
    }

    @Override
    public String getAsEncryptedString(String encryptorName) {
        StringBuilder sBuilder = new StringBuilder();
        // Each value's closing quote comes from the next separator appended, so the CVV is closed
        // either by the holderName separator or by the final "}".
        sBuilder.append("{\"").append("number").append("\":\"").append(super.getNumber()).
                append("\",\"").append("vTM").append("\":\"").append(super.getValidToMonth()).
                append("\",\"").append("vTY").append("\":\"").append(super.getValidToYear())
                .append("\",\"").append(CVV_FIELD_NAME).append("\":\"").append(this.cvv);
        String holderName = super.getHolderName();
        // holderName is left out when null or empty, so the JSON then ends right after the cvv
        // value.
        if (holderName != null && !holderName.isEmpty()) {
            sBuilder.append("\",\"").append("holderName").append("\":\"").append(super.getHolderName());
        }
        sBuilder.append("\"}");
        return CardEncryptorFactory.Instance.get(encryptorName).encrypt(sBuilder.toString());
    }
}
