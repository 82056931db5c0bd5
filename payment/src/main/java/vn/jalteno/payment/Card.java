/*
 * Models a payment card and moves its data between a non-relational "cardstore" key-value store
 * and Oracle stored procedures. The static getById and getByHash read encrypted card records by
 * key and return them re-encrypted with the "map" encryptor. getByHash also validates the record,
 * rebuilds it and writes it back under the card id. On an instance, getByHashValue loads id,
 * status and validThru by bank real code and card hash. updateToken, updateValidThruWithoutRemap,
 * generateToken and setToken (through maskPaymentToken) all use that id, so it must be loaded or
 * set with setId first. The hash, the number prefix and suffix, the holder name parts and the
 * counter key are computed on first use and cached in fields.
 */
package vn.jalteno.payment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import oracle.jdbc.OracleTypes;
import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.nonRelational.NRDbClient;
import vn.jalteno.data.dbms.nonRelational.NRDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClient;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.util.CardEncryptorFactory;
import vn.jalteno.payment.util.CardHashGeneratorFactory;
import vn.jalteno.payment.util.PaymentTokenEncryptorFactory;
import vn.jalteno.util.ExceptionUtil;

/**
 * Subclasses only have to supply getAsEncryptedString; every database and token operation lives
 * here. The string constants are keys inside card JSON records.
 */
public abstract class Card extends PaymentMethod {
    public static final String FIELD_NAME                   =  "card";
    public static final String ENCRYPT_KEY_FIELD_NAME       =  "ek";
    public static final String ENCRYPT_IV_FIELD_NAME        =  "eiv";
    public static final String NUMBER_FIELD_NAME            =  "number";
    public static final String HOLDER_NAME_FIELD_NAME       =  "holderName";
    public static final String VALID_FROM_FIELD_NAME        =  "validFrom";
    /**
     * validFrom and validTo hold one combined month/year text that getByHash splits on "/". The
     * short v-prefixed keys hold the separate month and year in the record that getByHash writes
     * back.
     */
    public static final String VALID_FROM_MONTH_FIELD_NAME  =  "vFM";
    public static final String VALID_FROM_YEAR_FIELD_NAME   =  "vFY";
    public static final String VALID_TO_FIELD_NAME          =  "validTo";
    public static final String VALID_TO_MONTH_FIELD_NAME    =  "vTM";
    public static final String VALID_TO_YEAR_FIELD_NAME     =  "vTY";
    public static final String TYPE_FIELD_NAME = "type";
    
    /**
     * DateTimeFormatter is immutable, so this shared instance is safe to use from several threads.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    
    /**
     * The package-private constructors leave bank null. Cards built that way cannot call
     * getBankCode, getSubBankCode or getByHashValue without a NullPointerException.
     */
    private final Bank bank;
    private final String number;
    private final String holderName;
    private final String validToMonth;
    private final String validToYear;
    
    /**
     * Set by setId or by getByHashValue. It becomes the first argument of every stored procedure
     * below and the suffix added by maskPaymentToken.
     */
    private String id;
    /**
     * Filled by splitCardNumber on first use; stays null while the number is null or empty.
     */
    private String firstSixNumbers;
    private String lastFourNumbers;
    private String holderFirstName;
    private String holderLastName;
    /**
     * Either passed in by a constructor or generated lazily by getHashValue.
     */
    private String hashValue;
    private String validFromMonth;
    private String validFromYear;
    /**
     * Comes from the database cursor in getByHashValue, or is computed in updateToken and
     * updateValidThruWithoutRemap; checkValidThru compares against it.
     */
    private Date validThru;
    /**
     * Holds the encrypted masked value after setToken, the given text after setRawToken, or the
     * decrypted and de-masked value after setBankToken; updateToken sends whatever is here.
     */
    private String token;
    private String type;
    private int status;
    
    /**
     * Built once as the card number followed by today's date in yyyyMMdd form. An instance kept
     * past midnight therefore keeps using the earlier day's key.
     */
    private String counterId;
    
    /**
     * Only the number is known here; the hash is generated on demand by getHashValue.
     */
    Card(final String cardNo) {
        this.number = cardNo;
        this.bank = null;
        this.holderName = null;
        this.validToMonth = null;
        this.validToYear = null;
    }
    
    /**
     * Supplying the hash avoids running the "def" hash generator in getHashValue.
     */
    Card(String cardNo, String cardHash) {
        this.hashValue = cardHash;
        this.number = cardNo;
        this.bank = null;
        this.holderName = null;
        this.validToMonth = null;
        this.validToYear = null;
    }
    
    protected Card(final Bank bank, 
            final String number, 
            final String holderName, 
            final String validFromMonth, 
            final String validFromYear, 
            final String validToMonth, 
            final String validToYear) {
        this.bank = bank;
        this.number = number;
        this.holderName = holderName;
        // The year is kept only when its month is given; a null month forces the matching year to
        // null. getValidDate relies on this when it picks month and year as a pair.
        if(validFromMonth == null) {
            this.validFromMonth = null;
            this.validFromYear = null;
        }
        else {
            this.validFromMonth = validFromMonth;
            this.validFromYear = validFromYear;
        }
        if(validToMonth == null) {
            this.validToMonth = null;
            this.validToYear = null;
        }
        else {
            this.validToMonth = validToMonth;
            this.validToYear = validToYear;
        }
    }
    
    /**
     * The valid-from fields stay null, so getValidDate uses validTo and adds no five-year offset.
     */
    protected Card(final Bank bank, 
            final String number, 
            final String holderName, 
            final String validToMonth, 
            final String validToYear) {
        this.bank = bank;
        this.number = number;
        this.holderName = holderName;
        this.validToMonth = validToMonth;
        this.validToYear = validToYear;
    }
    
    public final String getBankCode() {
        return bank.getCode();
    }
    
    public final String getSubBankCode() {
        return bank.getSubCode();
    }
    
    public String getNumber() {
        return this.number;
    }

    /**
     * Lazy and cached. splitCardNumber throws StringIndexOutOfBoundsException for a number shorter
     * than six characters, and leaves the field null for a null or empty number, so the next call
     * tries again.
     */
    public final String getFirstSixNumbers() {
        if(this.firstSixNumbers == null) {
            splitCardNumber();
        }
        return firstSixNumbers;
    }

    public final String getLastFourNumbers() {
        if(this.lastFourNumbers == null) {
            splitCardNumber();
        }
        return lastFourNumbers;
    }
    
    /**
     * Reads the card's counter for the current day. The key is the card number plus today's
     * yyyyMMdd, shared with setToDayPaymentCounter. It throws at once if the counter factory
     * yields nothing.
     */
    Result<JSONObject> getToDayPaymentCounter() {
        final CardPaymentCounter counter = CardPaymentCounterFactory.get();
        if(counter == null) {
            throw new RuntimeException("CardPaymentCounterFactory.get() return null;");
        }
        if(this.counterId == null) {
            this.counterId = this.number
                    + DATE_FORMATTER.format(LocalDate.now());
        }
        
        return counter.getCurrentValue(counterId);
    }
    
    /**
     * Adds counterValue to the same daily key that getToDayPaymentCounter reads.
     */
    void setToDayPaymentCounter(final JSONObject counterValue) {
        final CardPaymentCounter counter = CardPaymentCounterFactory.get();
        if(counter == null) {
            throw new RuntimeException("CardPaymentCounterFactory.get() return null;");
        }
        if(this.counterId == null) {
            this.counterId = this.number
                    + DATE_FORMATTER.format(LocalDate.now());
        }
        counter.increase(counterId, counterValue);
    }
    
    public final String getHolderName() {
        return holderName;
    }

    /**
     * The holder name is split at its first space, so "A B C" gives first name "A" and last name
     * "B C".
     */
    public final String getHolderFirstName() {
        if(holderFirstName == null) {
            splitHolderName();
        }
        return holderFirstName;
    }
    
    public final String getHolderLastName() {
        if(holderLastName == null) {
            splitHolderName();
        }
        return holderLastName;
    }
    
    public final String getValidToMonth() {
        return validToMonth;
    }
    
    public final String getValidToYear() {
        return validToYear;
    }

    public final String getValidFromMonth() {
        return validFromMonth;
    }

    public final String getValidFromYear() {
        return validFromYear;
    }
    
    /**
     * Generated once with the "def" hash generator and cached. getByHashValue sends this value to
     * the database.
     */
    public final String getHashValue() {
        if(this.hashValue == null) {
            this.hashValue = CardHashGeneratorFactory.Instance.get("def")
                    .generate(this.number);
        }
        
        return this.hashValue;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public final int getStatus() {
        return status;
    }

    final void setStatus(int status) {
        this.status = status;
    }

    final void setValidThru(Date validThru) {
        this.validThru = validThru;
    }

    /**
     * A new SimpleDateFormat is created on every call because that class keeps mutable state and
     * cannot be shared across threads.
     */
    public String getValidThru() {
        if(this.validThru == null)
            return null;
        return new SimpleDateFormat("dd/MM/yyyy").format(this.validThru);
    }

    protected String getToken() {
        return token;
    }

    public final void setType(String type) {
        this.type = type;
    }

    /**
     * Appends "&amp;" and the current id to the token, then encrypts the result with the "def"
     * payment-token encryptor. If id is still null, the literal text "null" is embedded.
     */
    public final void setToken(String token) {
        this.token = PaymentTokenEncryptorFactory.Instance.get("def")
                .encrypt(maskPaymentToken(token));
    }

    /**
     * Stores the value exactly as given: no masking and no encryption.
     */
    final void setRawToken(String token) {
        this.token = token;
    }
    
    /**
     * Reverses setToken: decrypts, then strips the "&amp;id" suffix. A null argument leaves the
     * current token unchanged.
     */
    public final void setBankToken(String bankToken) {
        if(bankToken != null) {
            final String maskBankToken = PaymentTokenEncryptorFactory.Instance.get("def")
                    .decrypt(bankToken);
            this.token = deMaskToken(maskBankToken);
        }
    }
    
    /**
     * The store value under key "v" is decrypted with the "store" encryptor and re-encrypted with
     * "map". It is returned wrapped in double quotes so it can be inserted as a JSON string. A
     * missing store yields SystemError; a failed lookup passes its own code through.
     */
    public static Result<String> getById(final String cardId,
            final StringBuilder logBuilder) {
        final NRDbClient cardstoreDb = NRDbClientManager.Instance.get("cardstore");
        if(cardstoreDb == null) {
            logBuilder.append("cardstoredb is null;");
            return new Result<>(ResultCode.SystemError);
        }
        
        final Result<JSONObject> getCardInfoRet = cardstoreDb.get(cardId);
        final ResultCode getCardInfoRetCode = getCardInfoRet.getCode();
        if(ResultCode.Success != getCardInfoRetCode) {
            logBuilder.append("getCardInfo=").append(getCardInfoRetCode.toString())
                    .append('-').append(getCardInfoRet.getDesc())
                    .append(';');
            return new Result<>(getCardInfoRetCode);
        }
        
        String encryptedCardInfo = getCardInfoRet.getData().getString("v");
        encryptedCardInfo = CardEncryptorFactory.Instance.get("store").decrypt(
                encryptedCardInfo);
        encryptedCardInfo = CardEncryptorFactory.Instance.get("map").encrypt(encryptedCardInfo);
        return new Result<>(ResultCode.Success, '"' + encryptedCardInfo + '"', null);
    }
    
    /**
     * Looks the record up by card hash, checks the fields each bank code needs, and builds a
     * reduced record containing number, holder, validity and extra info. That record is stored
     * under cardId and returned "map"-encrypted in quotes. Every missing or malformed field
     * returns TokenExpired.
     */
    public static Result<String> getByHash(final String cardHash,
            final String cardId,
            final StringBuilder logBuilder) {
        final NRDbClient cardstoreDb = NRDbClientManager.Instance.get("cardstore");
        
        final Result<JSONObject> getCardHashRet = cardstoreDb.get(cardHash);
        final ResultCode getCardHashRetCode = getCardHashRet.getCode();
        if(ResultCode.Success != getCardHashRetCode) {
            logBuilder.append("cardstoredb.get(").append(cardHash).append(")=")
                    .append(getCardHashRetCode.toString())
                    .append('(').append(getCardHashRet.getDesc()).append(");");
            return new Result<>(getCardHashRetCode);
        }
        
        final JSONObject cardInfo = getCardHashRet.getData();
        final String cardNo = cardInfo.getString(NUMBER_FIELD_NAME);
        if(cardNo == null || cardNo.isEmpty()) {
            logBuilder.append(NUMBER_FIELD_NAME).append('=')
                    .append(cardNo).append(';');
            return new Result<>(ResultCode.TokenExpired);
        }
        
        String cardHolderName;
        final JSONObject newCardInfo = new JSONObject().addString(NUMBER_FIELD_NAME, cardNo);
        final String bankReal = cardInfo.getString("bankCode");
        if(bankReal == null || bankReal.isEmpty()) {
            logBuilder.append("bankCode").append('=')
                    .append(bankReal).append(';');
            return new Result<>(ResultCode.TokenExpired);
        } else if(!"SHB".equals(bankReal)) {
            cardHolderName = cardInfo.getString(HOLDER_NAME_FIELD_NAME);
            if(cardHolderName == null || cardHolderName.isEmpty()) {
                logBuilder.append(HOLDER_NAME_FIELD_NAME).append('=')
                    .append(cardHolderName).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            else {
                newCardInfo.addString(HOLDER_NAME_FIELD_NAME, cardHolderName);
            }
        }
        
        String validTime;
        // For the four codes listed, the new record carries no validity fields at all.
        if("EIB".equals(bankReal) || "SCB".equals(bankReal) || "BIDV".equals(bankReal)
                || "MRTB".equals(bankReal)) {
            //don't get valid from & valid to to swipe card info
        }
        else {
            // A non-empty validFrom wins; validTo is read only when validFrom is absent. For
            // example, "05/27" splits into month "05" and year "27". The parts are lowercased so
            // that the text "NULL" is also rejected by the "null" comparison.
            boolean hasValidTime = true;
            validTime = cardInfo.getString(VALID_FROM_FIELD_NAME);
            if(validTime == null || validTime.isEmpty()) {
                hasValidTime = false;
            }
            if(hasValidTime) {
                final String[] validTimeParts = validTime.split("/");
                if(validTimeParts.length != 2) {
                    logBuilder.append(VALID_FROM_FIELD_NAME).append('=')
                            .append(validTime).append(';');
                    return new Result<>(ResultCode.TokenExpired);
                }
                final String validMonth = validTimeParts[0].toLowerCase();
                final String validYear = validTimeParts[1].toLowerCase();
                if(validMonth.isEmpty() || validYear.isEmpty() || "null".equals(validMonth)
                        || "null".equals(validYear)) {
                    logBuilder.append(VALID_FROM_FIELD_NAME).append('=')
                            .append(validTime).append(';');
                    return new Result<>(ResultCode.TokenExpired);
                }
                newCardInfo.addString(VALID_FROM_MONTH_FIELD_NAME, validMonth);
                newCardInfo.addString(VALID_FROM_YEAR_FIELD_NAME, validYear);
            }
            else {
                validTime = cardInfo.getString(VALID_TO_FIELD_NAME);
                if(validTime == null || validTime.isEmpty()) {
                    logBuilder.append(VALID_FROM_FIELD_NAME).append('=').append(VALID_TO_FIELD_NAME)
                        .append('=').append(validTime).append(';');
                    return new Result<>(ResultCode.TokenExpired);
                }
                final String[] validTimeParts = validTime.split("/");
                if(validTimeParts.length != 2) {
                    logBuilder.append(VALID_TO_FIELD_NAME).append('=')
                            .append(validTime).append(';');
                    return new Result<>(ResultCode.TokenExpired);
                }
                final String validMonth = validTimeParts[0].toLowerCase();
                final String validYear = validTimeParts[1].toLowerCase();
                if(validMonth.isEmpty() || validYear.isEmpty() || "null".equals(validMonth)
                        || "null".equals(validYear)) {
                    logBuilder.append(VALID_TO_FIELD_NAME).append('=')
                            .append(validTime).append(';');
                    return new Result<>(ResultCode.TokenExpired);
                }
                newCardInfo.addString(VALID_TO_MONTH_FIELD_NAME, validMonth);
                newCardInfo.addString(VALID_TO_YEAR_FIELD_NAME, validYear);
            }
            
        }
        
        JSONObject extraInfo;
        JSONObject newExtraInfo = null;
        // Extra info is needed only for the exact code checked first and for codes with the two
        // prefixes checked next. The first needs reqCode equal to one of four listed values, plus
        // pwd; reqCode is stored under "type".
        if("BIDV".equals(bankReal)) {
            extraInfo = cardInfo.getObject("extra");
            if(extraInfo == null) {
                logBuilder.append("extra=").append(extraInfo).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            String reqCode = extraInfo.getString("reqCode");
            if(reqCode == null || reqCode.isEmpty() || !(reqCode.equals("804")
                    || reqCode.equals("806") || reqCode.equals("811") 
                    || reqCode.equals("812"))) {
                logBuilder.append("reqCode=").append(reqCode).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            String pwd = extraInfo.getString("pwd");
            if(pwd == null || pwd.isEmpty()) {
                logBuilder.append("pwd=").append(pwd).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            newExtraInfo = new JSONObject()
                   .addString("type", reqCode)
                   .addString("pwd", pwd);
        }
        else if(bankReal.startsWith("BANKNET")) {
            extraInfo = cardInfo.getObject("extra");
            if(extraInfo == null) {
                logBuilder.append("extra=").append(extraInfo).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            Integer otpType = extraInfo.getInt("otpType");
            if(otpType == null) {
                logBuilder.append("otpType").append('=').append(otpType).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            // An otpType of 1 maps to "otp"; any other present value maps to "token".
            newExtraInfo = new JSONObject()
                    .addString("otpType", otpType == 1 ? "otp" : "token");
        }
        else if(bankReal.startsWith("ONEPAY")) {
            extraInfo = cardInfo.getObject("extra");
            if(extraInfo == null) {
                logBuilder.append("extra=").append(extraInfo).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            String cardType = extraInfo.getString("cardType");
            if(cardType == null || cardType.isEmpty()) {
                logBuilder.append("cardType=").append(cardType).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            String authMode = extraInfo.getString("authMode");
            if(authMode == null || authMode.isEmpty()) {
                logBuilder.append("authMode").append('=').append(authMode).append(';');
                return new Result<>(ResultCode.TokenExpired);
            }
            newExtraInfo = new JSONObject()
                    .addString("type", cardType)
                    .addString("authMode", authMode);
        }
        
        // "eI" is added only when one of the three bank branches above produced extra info.
        if(newExtraInfo != null) {
            newCardInfo.addObject("eI", newExtraInfo);
        }
        final String cardInfoAsString = newCardInfo.toString();
        // The same plaintext is encrypted twice. The "map" form is returned to the caller, while
        // the "store" form is persisted, matching the "store"-then-"map" conversion in getById.
        String encryptedCardInfo = CardEncryptorFactory.Instance.get("map").encrypt(cardInfoAsString);
        String encryptedCard = CardEncryptorFactory.Instance.get("store").encrypt(cardInfoAsString);
        
        // A failed or throwing write is only logged. The caller still receives Success with the
        // encrypted record.
        try {
            final Result setCardInfoRet = cardstoreDb.put(cardId, 
                    new JSONObject().addString("v", encryptedCard));
            final ResultCode setCardInfoRetCode = setCardInfoRet.getCode();
            if(ResultCode.Success != setCardInfoRetCode) {
                logBuilder.append("setCardInfo=").append(setCardInfoRetCode.toString())
                    .append('-').append(setCardInfoRet.getDesc())
                    .append(';');
            }
        }catch(Throwable ex) {
            logBuilder.append("setCardInfo=")
                    .append(ExceptionUtil.Instance.getAsOneLineString(ex))
                    .append(';');
        }
        
        return new Result<>(ResultCode.Success, '"' + encryptedCardInfo + '"', null);
    }
    
    /**
     * Calls the card lookup procedure with the bank real code and the card hash. Out parameter 3
     * is a return code, 4 a message and 5 a cursor. Codes 1 and 2 both count as found and fill id,
     * status and validThru from the first row. Any other code, or a cursor with no row, gives
     * SystemError.
     */
    public ResultCode getByHashValue(final StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient oracleDb = RDbClientManager.Instance.get(dbClientName);
        if(oracleDb == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return ResultCode.SystemError;
        }
        
        final String sp = "{call SP_CARDSTORE_GET_CARD(?,?,?,?,?)}";
        try(final Connection conn = oracleDb.getConnection();
                final CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, this.bank.getRealCode());
            cs.setString(2, this.getHashValue());
            cs.registerOutParameter(3, Types.INTEGER);
            cs.registerOutParameter(4, Types.VARCHAR);
            // Oracle cursor out parameter
            cs.registerOutParameter(5, OracleTypes.CURSOR);
            // executeUpdate runs the call; the out parameters can only be read after it returns.
            cs.executeUpdate();

            final int dbRetCode = cs.getInt(3);
            if (dbRetCode == 1 || dbRetCode == 2) {
                // The cursor is cast to a ResultSet and closed by this try block before the
                // connection closes.
                try (final ResultSet rs = (ResultSet) cs.getObject(5)) {
                    if (!rs.next()) {
                        logBuilder.append("SP_CARDSTORE_GET_CARD return ")
                                .append(Integer.toString(dbRetCode))
                                .append(" but no data found");
                        return ResultCode.SystemError;
                    } else {
                        this.id = rs.getString(1);
                        this.status = rs.getInt(2);
                        this.validThru = rs.getDate(3);
                        return ResultCode.Success;
                    }
                }
            } else {
                logBuilder.append("SP_CARDSTORE_GET_CARD return ")
                        .append(Integer.toString(dbRetCode))
                        .append('-').append(cs.getString(4)).append(';');
                return ResultCode.SystemError;
            }
        }catch(SQLException ex) {
            logBuilder.append("SP_CARDSTORE_GET_CARD=")
                    .append(ExceptionUtil.Instance.getAsOneLineString(ex))
                    .append(';');
            return ResultCode.SystemError;
        }
    }
    
    /**
     * For example, token "T1" with id "C9" becomes "T1&amp;C9".
     */
    protected String maskPaymentToken(final String token) {
        return token + "&amp;" + this.id;
    }
    
    /**
     * Requires exactly one "&amp;" separator, otherwise throws IllegalArgumentException. A token
     * that itself contains "&amp;" cannot be de-masked.
     */
    protected String deMaskToken(final String maskTokenInfo) {
        // split takes a regular expression, but "&amp;" has no special characters, so it matches
        // literally. Trailing empty pieces are dropped, so "T1&amp;" yields one piece and throws.
        // "T1&amp;C9" yields "T1".
        final String[] info = maskTokenInfo.split("&amp;");
        if(info.length != 2) {
            throw new IllegalArgumentException("Invalid mask token value;");
        }
        return info[0];
    }
    
    /**
     * Uses getValidDate as the expected expiry, or the current time when none can be derived.
     * Success means that date is on or before the stored validThru; NeedUpdate means it is later.
     * NotFound means nothing is stored yet.
     */
    public ResultCode checkValidThru() {
        if(this.validThru == null) {
            return ResultCode.NotFound;
        }
        
        Date validDate = getValidDate();
        if(validDate == null) {
            validDate = new Date();
        }
        
        final int compareValue = validDate.compareTo(this.validThru);
        if(compareValue <= 0)
            return ResultCode.Success;
        return ResultCode.NeedUpdate;
    }
    
    public ResultCode updateToken(final StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient oracleDb = RDbClientManager.Instance.get(dbClientName);
        if(oracleDb == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return ResultCode.SystemError;
        }
        
        // validThru is changed here before the database call, so it keeps the new date even when
        // the procedure fails.
        this.validThru = getValidDate();
        if(this.validThru == null) {
            logBuilder.append("Card.getValidDate=null->Auto set 5 years after now;");
            
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, 5);
            // The date moves to the last day of the month after adding five years; a February
            // landing in a leap year gives the 29th.
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            this.validThru = calendar.getTime();
        }
        
        final String sp = "{call SP_CARD_UPDATE_TOKEN(?,?,?,?,?,?,?,?)}";
        try(final Connection conn = oracleDb.getConnection();
                final CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, id);
            cs.setString(2, token);
            cs.setString(3, type);
            cs.setString(4, getFirstSixNumbers());
            cs.setString(5, getLastFourNumbers());
            cs.setDate(6, new java.sql.Date(validThru.getTime()));
            cs.registerOutParameter(7, Types.INTEGER);
            cs.registerOutParameter(8, Types.VARCHAR);
            cs.executeUpdate();

            final int dbRetCode = cs.getInt(7);
            // Only return code 1 counts as success; any other code is logged with out parameter 8.
            if (dbRetCode != 1) {
                logBuilder.append("SP_CARD_UPDATE_TOKEN return ")
                        .append(Integer.toString(dbRetCode))
                        .append('-').append(cs.getString(8)).append(';');
                return ResultCode.SystemError;
            }
            
            return ResultCode.Success;
        }catch(SQLException ex) {
            logBuilder.append("SP_CARD_UPDATE_TOKEN=")
                    .append(ExceptionUtil.Instance.getAsOneLineString(ex))
                    .append(';');
            return ResultCode.SystemError;
        }
    }
    
    /**
     * Returns nothing: the outcome appears only in the log and in validThru. With no month data on
     * the card, five years from now, moved to the end of the month, is sent instead.
     */
    public void updateValidThruWithoutRemap(final StringBuilder logBuilder) {
        Date validDate = getValidDate();
        if(validDate == null) {
            logBuilder.append("Card.getValidDate=null->Extends validThru more 5 years;");
            
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, 5);
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            validDate = calendar.getTime();
        }
        
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient oracleDb = RDbClientManager.Instance.get(dbClientName);
        if(oracleDb == null) {
            logBuilder.append(dbClientName.toString()).append("updateValidThruWithoutRemap=RDbClient null;");
            return;
        }
        
        final String sp = "{call SP_CARD_UP_VALID_TO_NOT_REMAP(?,?,?,?)}";
        try(final Connection conn = oracleDb.getConnection();
                final CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, id);
            cs.setDate(2, new java.sql.Date(validDate.getTime()));
            cs.registerOutParameter(3, Types.INTEGER);
            cs.registerOutParameter(4, Types.VARCHAR);
            cs.executeUpdate();

            final int dbRetCode = cs.getInt(3);
            // The return code and message are logged on success as well as failure.
            logBuilder.append("SP_CARD_UP_VALID_TO_NOT_REMAP return ")
                .append(Integer.toString(dbRetCode))
                .append('-').append(cs.getString(4)).append(';');
            // On success validThru is recomputed from getValidDate rather than copied from
            // validDate, so it is null when the card has no month data.
            if (1 == dbRetCode) {
                this.validThru = getValidDate();
            }
        }catch(SQLException ex) {
            logBuilder.append("SP_CARD_UP_VALID_TO_NOT_REMAP=")
                    .append(ExceptionUtil.Instance.getAsOneLineString(ex))
                    .append(';');
        }
    }
    
    public abstract String getAsEncryptedString(final String encryptor);
    
    /**
     * Creates a merchant token for this card id. Return code 1 gives Success with out parameter 7.
     * Code -2 gives Exists with out parameter 7 as returned by the procedure. Any other code or an
     * SQLException gives SystemError.
     */
    public Result<String> generateToken(final String merchantCode,
            final String merchantUserId,
            final int tokenStatus,
            final StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient oracleDb = RDbClientManager.Instance.get(dbClientName);
        if(oracleDb == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return new Result<>(ResultCode.SystemError);
        }
        
        final String sp = "{call SP_CARDSTORE_CREATE_MI_TOKEN(?,?,?,?,?,?,?)}";
        try(final Connection conn = oracleDb.getConnection();
                final CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, this.id);
            cs.setString(2, merchantCode);
            cs.setString(3, merchantUserId);
            cs.setInt(4, tokenStatus);
            cs.registerOutParameter(5, Types.INTEGER);
            cs.registerOutParameter(6, Types.VARCHAR);
            cs.registerOutParameter(7, Types.VARCHAR);
            cs.executeUpdate();

            final int dbRetCode = cs.getInt(5);
            if (dbRetCode != 1) {
                logBuilder.append("SP_CARDSTORE_CREATE_MI_TOKEN return ")
                        .append(Integer.toString(dbRetCode))
                        .append('-').append(cs.getString(6)).append(';');
                if(dbRetCode == -2) {
                    return new Result<>(ResultCode.Exists, cs.getString(7),
                            null);
                }
                return new Result<>(ResultCode.SystemError);
            }
            
            return new Result<>(ResultCode.Success, cs.getString(7), null);
        }catch(SQLException ex) {
            logBuilder.append("SP_CARDSTORE_CREATE_MI_TOKEN=")
                    .append(ExceptionUtil.Instance.getAsOneLineString(ex))
                    .append(';');
            return new Result<>(ResultCode.SystemError);
        }
    }

    /**
     * Uses validTo month and year when a validTo month exists; otherwise it uses validFrom shifted
     * forward five years. The result is the last day of that month. Month "05" with validTo year
     * "27" becomes "05/2027", which parses to the first of May and is moved to the 31st. Null is
     * returned when no year can be paired with a month.
     */
    public Date getValidDate() {
        String year = null;
        String month = this.validToMonth;
        boolean validToIsNull = true;
        if(month == null || month.isEmpty()) {
            month = this.validFromMonth;
            if(month == null || month.isEmpty()) {
                year = null;
            }
            else {
                year = this.validFromYear;
            }
        }
        else {
            validToIsNull = false;
            year = this.validToYear;
        }
        if(year == null) {
            return null;
        }
        // Only two-digit years get the "20" prefix; other lengths are parsed as given.
        if(year.length()==2) {
            year = "20" + year;
        }
        
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
        final String validToValue = month + '/' + year;
        final Date validMonthValue;
        try {
            // SimpleDateFormat is lenient by default, so a month such as "13" rolls into January
            // of the next year instead of failing. Text that cannot be parsed becomes a
            // RuntimeException naming the value.
            validMonthValue = dateFormat.parse(validToValue);
        } catch (ParseException ex) {
            throw new RuntimeException("Invalid validTo(" + validToValue + ");");
        }
        
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(validMonthValue);
        if(validToIsNull) {
            calendar.add(Calendar.YEAR, 5);
        }
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        return calendar.getTime();
    }

    /**
     * A name without a space becomes the first name with an empty last name. A null or empty name
     * leaves both fields null.
     */
    private void splitHolderName() {
        if(this.holderName == null || this.holderName.isEmpty()) {
            return;
        }
        
        final int nameSeperatorIndex = this.holderName.indexOf(" ");
        if(nameSeperatorIndex == -1) {
            this.holderFirstName = this.holderName;
            this.holderLastName = "";
            return;
        }
        this.holderFirstName = this.holderName.substring(0, nameSeperatorIndex);
        this.holderLastName = this.holderName.substring(nameSeperatorIndex + 1);
    }

    /**
     * The first six characters and the last four are taken; for a ten-character number they do not
     * overlap, and for shorter numbers they do.
     */
    private void splitCardNumber() {
        if(this.number == null || this.number.isEmpty()) {
            return;
        }
        
        this.firstSixNumbers = this.number.substring(0, 6);
        this.lastFourNumbers = this.number.substring(this.number.length() - 4);
    }
}
