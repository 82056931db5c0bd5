/*
 * Represents a payment token by its number, optionally tied to a merchant, and activates it
 * through an Oracle stored procedure. The active method needs the merchant, which only the
 * two-argument constructor sets. Each failure path returns SystemError and appends a reason to the
 * caller's log builder.
 */
package vn.jalteno.payment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.relational.RDbClient;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.util.ExceptionUtil;

public class Token {

    /**
     * JSON key read by the JSONObject constructor to get the token number.
     */
    public static final String FIELD_NAME = "token";
    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final String number;
    private Merchant merchant;

    //</editor-fold>
    Token(String _123payToken) {
        this.number = _123payToken;
    }

    Token(JSONObject tokenInfo) {
        this.number = tokenInfo.getString(FIELD_NAME);
    }

    public Token(String _123payToken, Merchant merchant) {
        this.number = _123payToken;
        this.merchant = merchant;
    }

    public ResultCode active(StringBuilder logBuilder) {
        // Without a registered Oracle client, active returns SystemError before opening any
        // connection.
        RDbClient dbClient = RDbClientManager.Instance.get(RDbClientName.Oracle);
        if (dbClient == null) {
            logBuilder.append(RDbClientName.Oracle.toString()).append("RDbClient=null;");
            return ResultCode.SystemError;
        }

        final String sp = "{call SP_CARD_ACTIVE_TOKEN(?,?,?,?)}";
        // Try-with-resources closes both the statement and the connection on every exit path.
        try (Connection conn = dbClient.getConnection();
                CallableStatement cs = conn.prepareCall(sp)) {
            cs.setString(1, number);
            cs.setString(2, merchant.getCode());
            // Out parameter 3 carries the procedure's integer result code and parameter 4 its
            // message text.
            cs.registerOutParameter(3, java.sql.Types.INTEGER);
            cs.registerOutParameter(4, java.sql.Types.VARCHAR);
            cs.executeUpdate();
            // Out parameters are only read after executeUpdate has run the call.
            int dbRetCode = cs.getInt(3);
            // 1 is the stored procedure's success code
            if (dbRetCode != 1) {
                logBuilder.append("SP_CARDSTORE_UP_PUBLIC_TOKEN")
                        .append(" return ").append(Integer.toString(dbRetCode)).append('-')
                        .append(cs.getString(4)).append(';');
                return ResultCode.SystemError;
            }

            return ResultCode.Success;
        } catch (SQLException ex) {
            // The SQL error is logged as one line and control falls through to the SystemError
            // return below.
            logBuilder.append("SP_CARDSTORE_UP_PUBLIC_TOKEN=").append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
        }

        return ResultCode.SystemError;
    }
}
