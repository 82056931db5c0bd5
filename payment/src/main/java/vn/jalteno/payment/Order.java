/*
 * Models one payment order and moves it through Oracle stored procedures, an HTTP verification
 * call and a named key-value cache. A new order carries merchant, transaction id, amount,
 * description and optional redirect URL, and create fills in the order number and redirect URL the
 * database assigns. updateBankCode, updateToken, verifyPayment and the cache methods then work on
 * that number, and several of them overwrite the shared redirectURL field. The static queryStatus
 * overloads look an order up either by merchant and transaction id or by order number and return a
 * JSON summary. SQL and I/O exceptions are caught, appended to the caller's log builder and turned
 * into ResultCode.SystemError.
 */
package vn.jalteno.payment;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.xml.bind.DatatypeConverter;

import oracle.jdbc.OracleTypes;
import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.nonRelational.NRDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClient;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.io.Charset;
import vn.jalteno.net.MediaType;
import vn.jalteno.net.http.HttpRequest;
import vn.jalteno.net.http.HttpRequestBuilder;
import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;
import vn.jalteno.util.ExceptionUtil;

/**
 * Mutable holder whose fields are filled either by a constructor or by the database calls below.
 * Instances are not synchronized, so one order object should be used by one thread at a time.
 */
public final class Order {

    /**
     * Public key names for order data; the JSON built in this class uses string literals with the
     * same text, such as orderNo and redirectURL, rather than these constants, so renaming a
     * constant does not change those keys.
     */
    public final static String MERCHANT_FIELD_NAME = "merchant";
    public final static String TRANS_ID_FIELD_NAME = "transId";
    public final static String MONEY_AMOUNT_FIELD_NAME = "amount";
    public final static String EXTRA_INFO_FIELD_NAME = "exInfo";
    public final static String STATUS_FIELD_NAME = "status";
    public final static String NUMBER_FIELD_NAME = "orderNo";
    public final static String EXPIRE_FIELD_NAME = "exp";
    public final static String REDIRECT_URL_FIELD_NAME = "redirectURL";
    public final static String DESCRIPTION_FIELD_NAME = "desc";
    public final static String SUB_MERCHANT_CODE_FIELD_NAME = "subMerchant";
    public final static String SERVICE_CODE_FIELD_NAME = "service";
    public final static String MERCHANT_USER_LEVEL_FIELD_NAME = "mULv";
    public final static String MERCHANT_USER_ID_FIELD_NAME = "mUId";
    /**
     * Passed unchanged as the timeout argument of insertCache when saveRedirectURLForIB stores an
     * entry; its unit is whatever the cache client uses.
     */
    private final static int TIMEOUT_VALUE = 86400;   // lifetime of the cached redirect URL

    private String merchantCode;
    private String transId;
    private BigDecimal moneyAmount;
    private String bankCode;
    private String subBankCode;
    private String desc;
    private String redirectURL;
    private JSONObject exInfo;
    /**
     * Database-assigned order number; null for an order built from merchant data until create
     * succeeds.
     */
    private String number;
    /**
     * Only the package-private full constructor sets this; every other constructor leaves it at 0.
     */
    private int status;

    /**
     * Builds an order known only by number, for calls that need nothing else, such as
     * getRedirectURLForIB or the two-argument verifyPayment once redirectURL is set.
     */
    public Order(String orderNo) {
        this.number = orderNo;
    }

    public Order(String orderNo, String merchantCode, BigDecimal payAmount) {
        this.number = orderNo;
        this.merchantCode = merchantCode;
        this.moneyAmount = payAmount;
    }

    /**
     * Package-private full constructor carrying the stored status, bank codes and extra info, for
     * code in this package that already has a complete order row.
     */
    Order(String orderNo, String merchantCode, String transId, BigDecimal moneyAmount, String subBankCode, String bankCode, int status, JSONObject exInfo) {
        this.number = orderNo;
        this.merchantCode = merchantCode;
        this.transId = transId;
        this.moneyAmount = moneyAmount;
        this.subBankCode = subBankCode;
        this.bankCode = bankCode;
        this.status = status;
        this.exInfo = exInfo;
    }

    /**
     * Shape for a brand-new order: no number yet, so create must run before any method that passes
     * this.number.
     */
    public Order(String merchantCode, String transId, BigDecimal moneyAmount, String desc, String redirectURL, JSONObject exInfo) {
        this.merchantCode = merchantCode;
        this.transId = transId;
        this.moneyAmount = moneyAmount;
        this.desc = desc;
        this.redirectURL = redirectURL;
        this.exInfo = exInfo;
    }

    public String getNumber() {
        return number;
    }

    public String getTransId() {
        return transId;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public BigDecimal getAmount() {
        return moneyAmount;
    }

    public final String getBankCode() {
        return bankCode;
    }

    public final String getSubBankCode() {
        return subBankCode;
    }

    /**
     * Returns null when no extra info was supplied; otherwise the result is whatever
     * JSONObject.getString gives for the field.
     */
    public String getStringExInfo(String fieldName) {
        if (exInfo == null) {
            return null;
        }
        return exInfo.getString(fieldName);
    }

    /**
     * Same null rule as getStringExInfo, so callers must handle null before unboxing.
     */
    public Integer getIntExInfo(String fieldName) {
        if (exInfo == null) {
            return null;
        }
        return exInfo.getInt(fieldName);
    }

    public int getStatus() {
        return status;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    /**
     * Binds the token to this order's number and maps the procedure's return code: 1 becomes
     * Success, -1 or -3 InvalidInput, any other value SystemError. The procedure's message from
     * out parameter 4 is always logged, even on success.
     */
    public ResultCode updateToken(String token, StringBuilder logBuilder) {
        final String sp = "{call SP_TOKEN_PAY_GET_ORDER(?,?,?,?)}";
        try (Connection conn = RDbClientManager.Instance.get(RDbClientName.Oracle).getConnection();
             CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, this.number);
            cs.setString(2, token);
            cs.registerOutParameter(3, Types.NUMERIC);
            cs.registerOutParameter(4, Types.VARCHAR);
            cs.executeUpdate();
            // get return code
            int dbRetCode = cs.getInt(3);
            // log
            logBuilder.append("SP_TOKEN_PAY_GET_ORDER return ").append(Integer.toString(dbRetCode)).append('-').append(cs.getString(4)).append(';');
            switch (dbRetCode) {
                case 1:
                    return ResultCode.Success;
                case -1:
                case -3:
                    return ResultCode.InvalidInput;
                default:
                    return ResultCode.SystemError;
            }
        } catch (SQLException ex) {
            // Any SQL failure, including a failed connection, ends as SystemError after the
            // exception text is logged.
            logBuilder.append("SP_TOKEN_PAY_GET_ORDER=").append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return ResultCode.SystemError;
        }
    }

    /**
     * Looks an order up by merchant and merchant transaction id and returns only the first cursor
     * row as JSON. A procedure return of -10 gives NotFound; any other value except 1 gives
     * SystemError.
     */
    public static Result<JSONObject> queryStatus(String merchantCode, String transId, StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient dbClient = RDbClientManager.Instance.get(dbClientName);
        // A missing client for the Oracle name is reported as SystemError instead of reaching
        // getConnection.
        if (dbClient == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return new Result<>(ResultCode.SystemError);
        }
        final String sp = "{call SP_MI_TOKEN_GET_ORDER_BY_M_ID(?,?,?,?,?)}";
        try (Connection conn = dbClient.getConnection();
             CallableStatement cs = conn.prepareCall(sp)) {
            // The procedure takes the transaction id first and the merchant second, the reverse of
            // this method's parameter order.
            cs.setString(1, transId);
            cs.setString(2, merchantCode);
            cs.registerOutParameter(3, Types.NUMERIC);
            cs.registerOutParameter(4, Types.VARCHAR);
            // The fifth parameter comes back as a ResultSet read below with getObject.
            cs.registerOutParameter(5, OracleTypes.CURSOR);
            cs.executeQuery();
            // get return code
            int dbRetCode = cs.getInt(3);
            // The cursor is read only after a return of 1, so a failed call never touches out
            // parameter 5.
            if (dbRetCode != 1) {
                // log
                logBuilder.append("SP_MI_TOKEN_GET_ORDER_BY_M_ID return ").append(Integer.toString(dbRetCode)).append('-').append(cs.getString(4)).append(';');
                // return
                if (-10 == dbRetCode) {
                    return new Result<>(ResultCode.NotFound);
                }
                return new Result<>(ResultCode.SystemError);
            }
            // get returned result set from cursor
            try (ResultSet rs = (ResultSet) cs.getObject(5)) {
                // set cursor to the first row
                if (rs.next()) {
                    // Cursor columns used: 8 order number, 1 status, 7 amount as its BigDecimal
                    // text (for example 150000.00 stays "150000.00"), 5 token, 2 bank code, 3 and
                    // 4 the card fields; column 6 is not read.
                    final JSONObject orderData = new JSONObject()
                            .addString("orderNo", rs.getString(8))
                            .addInt("status", rs.getInt(1))
                            .addString("amount", rs.getBigDecimal(7).toString());
                    // Bank and card fields are added only when a token is mapped, so an order with
                    // no token returns just orderNo, status and amount.
                    final String token = rs.getString(5);
                    if (token != null) {
                        orderData.addString("mappedToken", token);
                        final String bankCode = rs.getString(2);
                        if (bankCode != null) {
                            orderData.addString("bankCode", bankCode);
                        }
                        // l4No is added whenever f6No is present, even if column 4 is null.
                        final String f6No = rs.getString(3);
                        if (f6No != null) {
                            orderData.addString("f6No", f6No).addString("l4No", rs.getString(4));
                        }
                    }
                    return new Result<>(ResultCode.Success, orderData, null);
                } else {
                    // A return of 1 with an empty cursor is treated as an inconsistency and
                    // reported as SystemError, not NotFound.
                    logBuilder.append("SP_MI_TOKEN_GET_ORDER_BY_M_ID return ").append(Integer.toString(dbRetCode)).append(" but no data returned;").append(';');
                    return new Result<>(ResultCode.SystemError);
                }
            }
        } catch (SQLException ex) {
            logBuilder.append("SP_MI_TOKEN_GET_ORDER_BY_M_ID=").append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return new Result<>(ResultCode.SystemError);
        }
    }

    /**
     * Looks an order up by its own number; same return-code rules as the merchant lookup, -10
     * gives NotFound and anything but 1 gives SystemError.
     */
    public static Result<JSONObject> queryStatus(String orderNo, StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient dbClient = RDbClientManager.Instance.get(dbClientName);
        if (dbClient == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return new Result<>(ResultCode.SystemError);
        }
        final String sp = "{call SP_MI_GET_ORDER(?,?,?,?)}";
        try (Connection conn = dbClient.getConnection();
             CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, orderNo);
            cs.registerOutParameter(2, Types.NUMERIC);
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.registerOutParameter(4, OracleTypes.CURSOR);
            cs.executeUpdate();
            // get return code
            int dbRetCode = cs.getInt(2);
            if (dbRetCode != 1) {
                // log
                logBuilder.append("SP_MI_GET_ORDER return ").append(Integer.toString(dbRetCode)).append('-').append(cs.getString(3)).append(';');
                // return
                if (dbRetCode == -10) {
                    return new Result<>(ResultCode.NotFound);
                }
                return new Result<>(ResultCode.SystemError);
            }
            // get returned result set from cursor
            try (ResultSet rs = (ResultSet) cs.getObject(4)) {
                // set cursor to the first row
                if (rs.next()) {
                    // Cursor columns used: 1 status, 2 merchant, 3 transaction id, 5 bank, 6
                    // amount; column 4 is not read.
                    final int orderStatus = rs.getInt(1);
                    final String merchant = rs.getString(2);
                    final String transId = rs.getString(3);
                    final JSONObject orderData = new JSONObject()
                            .addString("transId", transId)
                            .addInt("status", orderStatus)
                            .addString("bank", rs.getString(5))
                            .addString("amount", rs.getBigDecimal(6).toString())
                            .addString("merchant", merchant);
                    return new Result<>(ResultCode.Success, orderData, null);
                } else {
                    logBuilder.append("SP_MI_GET_ORDER return ").append(Integer.toString(dbRetCode)).append(" but no data returned;");
                    return new Result<>(ResultCode.SystemError);
                }
            }
        } catch (SQLException ex) {
            logBuilder.append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return new Result<>(ResultCode.SystemError);
        }
    }

    /**
     * Inserts this order through the create procedure with the given sub-bank and, on return 1,
     * stores the database-assigned order number and redirect URL in this object. Return 6206 maps
     * to Exists, 6203 to SpecifiedBankIsInactive, anything else to SystemError.
     */
    public ResultCode create(String subBank, StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient dbClient = RDbClientManager.Instance.get(dbClientName);
        if (dbClient == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return ResultCode.SystemError;
        }
        final String sp = "{call SP_MI_TOKEN_CREATE_SOPORDER(?,?,?,?,?,?,?,?,?,?,?,?)}";
        try (Connection conn = dbClient.getConnection();
             CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, this.transId);
            cs.setString(2, this.merchantCode);
            cs.setString(3, subBank);
            cs.setString(4, this.desc);
            cs.setBigDecimal(5, this.moneyAmount);
            // Absent extra info is bound as SQL NULL; otherwise the whole JSON text goes into one
            // VARCHAR parameter.
            if (exInfo == null) {
                cs.setNull(6, Types.VARCHAR);
            } else {
                cs.setString(6, exInfo.toString());
            }
            // An empty redirect URL is sent as NULL too, so the procedure never sees an empty
            // string.
            if (this.redirectURL == null || this.redirectURL.isEmpty()) {
                cs.setNull(7, Types.VARCHAR);
            } else {
                cs.setString(7, this.redirectURL);
            }
            // Parameter 8 is always bound to 0 by this method.
            cs.setInt(8, 0);
            cs.registerOutParameter(9, Types.VARCHAR);  // orderNo
            cs.registerOutParameter(10, Types.VARCHAR); // redirectURL
            cs.registerOutParameter(11, Types.NUMERIC); // return
            cs.registerOutParameter(12, Types.VARCHAR); // desc
            cs.executeUpdate();
            // get return code
            int dbRetCode = cs.getInt(11);
            // On failure number and redirectURL keep their previous values, so a new order still
            // has a null number.
            if (dbRetCode != 1) {
                // log
                logBuilder.append("SP_MI_TOKEN_CREATE_SOPORDER return ").append(Integer.toString(dbRetCode)).append('-').append(cs.getString(12)).append(';');
                // return
                if (6206 == dbRetCode) {
                    return ResultCode.Exists;
                } else if (6203 == dbRetCode) {
                    return ResultCode.SpecifiedBankIsInactive;
                } else {
                    return ResultCode.SystemError;
                }
            }
            // Both out values overwrite the fields, so a caller-supplied redirectURL is replaced
            // by what the procedure returns.
            this.number = cs.getString(9);
            this.redirectURL = cs.getString(10);
            return ResultCode.Success;
        } catch (SQLException ex) {
            logBuilder.append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return ResultCode.SystemError;
        }
    }

    /**
     * Changes the sub-bank of this existing order, matched by number and merchant code, so both
     * must be set. On return 1 the redirect URL from out parameter 5 replaces the field and out
     * parameter 6 is returned as the result data.
     */
    public Result<String> updateBankCode(String subBank, StringBuilder logBuilder) {
        final RDbClientName dbClientName = RDbClientName.Oracle;
        final RDbClient dbClient = RDbClientManager.Instance.get(dbClientName);
        if (dbClient == null) {
            logBuilder.append(dbClientName.toString()).append("RDbClient=null;");
            return new Result<>(ResultCode.SystemError);
        }
        final String sp = "{call SP_MI_UPDATE_BANK_CODE(?,?,?,?,?,?)}";
        try (Connection conn = dbClient.getConnection();
             CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, this.number);
            cs.setString(2, this.merchantCode);
            cs.setString(3, subBank);
            cs.registerOutParameter(4, Types.NUMERIC); // return
            cs.registerOutParameter(5, Types.VARCHAR); // redirectURL
            cs.registerOutParameter(6, Types.VARCHAR);
            cs.executeUpdate();
            // get return code
            int dbRetCode = cs.getInt(4);
            if (dbRetCode != 1) {
                // log
                logBuilder.append("SP_MI_UPDATE_BANK_CODE return ").append(Integer.toString(dbRetCode)).append(';');
                // return
                if (6200 == dbRetCode) {
                    // Return 6200 is the only failure mapped to InvalidInput; every other non-1
                    // code is SystemError.
                    logBuilder.append("Merchant-Bank permission not found;");
                    return new Result<>(ResultCode.InvalidInput);
                }
                return new Result<>(ResultCode.SystemError);
            }
            this.redirectURL = cs.getString(5);
            return new Result<>(ResultCode.Success, cs.getString(6), null);
        } catch (SQLException ex) {
            logBuilder.append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return new Result<>(ResultCode.SystemError);
        }
    }

    /**
     * Produces the URL the payer should go to next. With no redirect URL yet it builds a signed
     * bank-selection URL locally; otherwise it asks the service at redirectURL and returns the URL
     * it answers with, without storing it.
     */
    public Result<JSONObject> verifyPayment(String feSecretKey, String selectBankBaseURL, String internalSecretKey, StringBuilder logBuilder) {
        // No HTTP call is made on this branch, so it cannot fail with IOException.
        if (this.redirectURL == null) {
            final String time = Long.toString(System.currentTimeMillis());
            // Example: number A1, merchant M, amount 10.50, time 123 give "A1|M|10.50|123", and
            // the front-end secret is appended before SHA-256 hashing.
            final String rawData = this.number + '|' + this.merchantCode + '|' + this.moneyAmount + '|' + time;
            final String checksum = SecurityUtil.Instance.generateChecksum(rawData + feSecretKey, MDA.SHA256);
            // The base URL is concatenated directly before orderNo=, so it must already end with
            // the query separator. The description is Base64-encoded from its UTF-8 bytes and then
            // URL-encoded, because Base64 output can contain + and / characters.
            final String selectBankURL = selectBankBaseURL
                    + "orderNo=" + this.number
                    + "&merchantCode=" + URLEncoder.encode(this.merchantCode, Charset.UTF8.getValue())
                    + "&amount=" + this.moneyAmount
                    + "&description=" + URLEncoder.encode(DatatypeConverter.printBase64Binary(this.desc.getBytes(Charset.UTF8.getValue())), Charset.UTF8.getValue())
                    + "&time=" + time
                    + "&checksum=" + checksum;
            // The same time value goes into the checksum and the time query parameter, so the
            // receiver can rebuild rawData and compare.
            return new Result<>(ResultCode.Success, new JSONObject().addString("orderNo", this.number).addString("redirectURL", selectBankURL), null);
        }
        final String orderNo = this.number;
        // The service checksum is SHA-1 over the order number followed by the internal secret,
        // with no separator.
        final String checksum = SecurityUtil.Instance.generateChecksum(orderNo + internalSecretKey, MDA.SHA1);
        try {
            HttpRequest httpRequest = HttpRequestBuilder.get(this.redirectURL, logBuilder).setContentType(MediaType.Json).build();
            // The JSON body is built by string concatenation, so the order number is sent as-is
            // without JSON escaping.
            final String data = httpRequest.send("{\"orderNo\":\"" + orderNo + "\",\"checksum\":\"" + checksum + "\"}");
            // A null reply returns without logging the HTTP status, while an empty reply also logs
            // the URL and status code before failing.
            if (data == null) {
                return new Result<>(ResultCode.SystemError);
            } else if (data.isEmpty()) {
                logBuilder.append(this.redirectURL).append(" return ").append(Integer.toString(httpRequest.getHttpReturnCode())).append(';');
                return new Result<>(ResultCode.SystemError);
            }
            // Only groupResponseCode "1" counts as success; any other value, including a missing
            // one, logs both response groups and gives SystemError.
            final JSONObject dataObject = JSONObject.fromString(data);
            final String verifyPaymentRetCode = dataObject.getString("groupResponseCode");
            if (!"1".equals(verifyPaymentRetCode)) {
                logBuilder.append("verifyPayment=").append(verifyPaymentRetCode).append('-').append(dataObject.getString("groupDescription"))
                        .append("->").append(dataObject.getString("detailResponseCode")).append('-').append(dataObject.getString("detailDescription")).append(';');
                return new Result<>(ResultCode.SystemError);
            }
            // The service's redirectUrl key, with a lowercase rl, is returned under redirectURL
            // without updating this object.
            return new Result<>(ResultCode.Success, new JSONObject().addString("orderNo", this.number).addString("redirectURL", dataObject.getString("redirectUrl")), null);
        } catch (IOException ex) {
            logBuilder.append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return new Result<>(ResultCode.SystemError);
        }
    }

    /**
     * Same verification call as the longer overload, but it needs redirectURL set, for example by
     * create, updateBankCode or getRedirectURLForIB, and it has no local fallback.
     */
    public Result<JSONObject> verifyPayment(String internalSecretKey, StringBuilder logBuilder) {
        final String orderNo = this.number;
        final String checksum = SecurityUtil.Instance.generateChecksum(orderNo + internalSecretKey, MDA.SHA1);
        try {
            HttpRequest httpRequest = HttpRequestBuilder.get(this.redirectURL, logBuilder).setContentType(MediaType.Json).build();
            final String data = httpRequest.send("{\"orderNo\":\"" + orderNo + "\",\"checksum\":\"" + checksum + "\"}");
            if (data == null) {
                return new Result<>(ResultCode.SystemError);
            } else if (data.isEmpty()) {
                logBuilder.append(this.redirectURL).append(" return ").append(Integer.toString(httpRequest.getHttpReturnCode())).append(';');
                return new Result<>(ResultCode.SystemError);
            }
            final JSONObject dataObject = JSONObject.fromString(data);
            final String verifyPaymentRetCode = dataObject.getString("groupResponseCode");
            if (!"1".equals(verifyPaymentRetCode)) {
                logBuilder.append("verifyPayment=").append(verifyPaymentRetCode).append('-').append(dataObject.getString("groupDescription"))
                        .append("->").append(dataObject.getString("detailResponseCode")).append('-').append(dataObject.getString("detailDescription")).append(';');
                return new Result<>(ResultCode.SystemError);
            }
            // Unlike the other overload, the returned URL replaces the field, so a second call
            // would send its request to the new URL.
            this.redirectURL = dataObject.getString("redirectUrl");
            return new Result<>(ResultCode.Success, new JSONObject().addString("orderNo", this.number).addString("redirectURL", this.redirectURL), null);
        } catch (IOException ex) {
            logBuilder.append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
            return new Result<>(ResultCode.SystemError);
        }
    }

    /**
     * Caches the given redirect URL under this order's number in the ordercache store, so
     * getRedirectURLForIB can restore it later from a number-only order. The subBankCode argument
     * is not used.
     */
    public ResultCode saveRedirectURLForIB(String subBankCode, String redirectURL, StringBuilder logBuilder) {
        final Result insertCacheRet = NRDbClientManager.Instance
                .get("ordercache")
                .insertCache(this.number, new JSONObject().addString("redirectURL", redirectURL), TIMEOUT_VALUE);
        final ResultCode insertCacheRetCode = insertCacheRet.getCode();
        // A failed insert returns the cache's own code unchanged instead of mapping it to
        // SystemError.
        if (ResultCode.Success != insertCacheRetCode) {
            logBuilder.append("saveRedirectURL=").append(insertCacheRetCode.toString()).append(' ').append(insertCacheRet.getDesc()).append(';');
            return insertCacheRetCode;
        }
        logBuilder.append("saveRedirectURLForIB=").append(insertCacheRetCode.toString()).append(';');
        return ResultCode.Success;
    }

    /**
     * Reads the ordercache entry keyed by this order's number, logs the outcome every time and,
     * only on Success, loads the cached redirectURL into this object.
     */
    public ResultCode getRedirectURLForIB(StringBuilder logBuilder) {
        final Result<JSONObject> getCacheRet = NRDbClientManager.Instance
                .get("ordercache")
                .get(this.number);
        final ResultCode getCacheRetCode = getCacheRet.getCode();
        logBuilder.append("getRedirectURLForIB(").append(this.number).append(")=").append(getCacheRetCode.toString()).append(' ').append(getCacheRet.getDesc()).append(';');
        // Any non-success code, such as the cache reporting no entry, is returned unchanged and
        // leaves redirectURL as it was.
        if (ResultCode.Success != getCacheRetCode) {
            return getCacheRetCode;
        }
        // The cached JSON uses the key redirectURL, the same key saveRedirectURLForIB writes.
        this.redirectURL = getCacheRet.getData().getString("redirectURL");
        return getCacheRetCode;
    }
}
