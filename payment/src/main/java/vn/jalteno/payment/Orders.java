/*
 * Loads an order by its number from the Oracle pool through SP_MI_GET_ORDER, which returns a
 * status code, a message and a cursor. Only the cursor's first row is mapped to an Order, and
 * column 7 is parsed as a JSON extra-info object. Every failure is written to the caller's log and
 * yields null.
 */
package vn.jalteno.payment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;
import vn.jalteno.data.dbms.relational.RDbClient;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.util.ExceptionUtil;

public final class Orders {

    /**
     * Returns null when the Oracle client is missing, the return code is not 1, the cursor is
     * empty, or SQL throws.
     */
    public static Order getByOrderNo(String orderNo, StringBuilder log) {
        RDbClientName poolName = RDbClientName.Oracle;
        RDbClient client = RDbClientManager.Instance.get(poolName);
        if (client == null) {
            log.append(poolName.toString()).append("RDbClient=null;");
            return null;
        }
        String sql = "{call SP_MI_GET_ORDER(?,?,?,?)}";
        try (Connection connection = client.getConnection()) {
            try (CallableStatement sp = connection.prepareCall(sql)) {
                sp.setString(1, orderNo);
                sp.registerOutParameter(2, Types.NUMERIC);
                sp.registerOutParameter(3, Types.VARCHAR);
                // Oracle cursor type
                sp.registerOutParameter(4, OracleTypes.CURSOR);
                sp.executeQuery();
                int errno = sp.getInt(2);
                if (errno != 1) {
                    log.append("SP_MI_GET_ORDER return ").append(Integer.toString(errno)).append('-').append(sp.getString(3)).append(';');
                    return null;
                }
                // Cursor columns are read by position, so a change to the procedure's column order
                // silently mis-maps the order fields.
                try (ResultSet rSet = (ResultSet) sp.getObject(4)) {
                    if (rSet.next()) {
                        String exInfo = rSet.getString(7);
                        log.append("exInfo=").append(exInfo).append(';');
                        JSONObject jsExInfo;
                        if (exInfo == null) jsExInfo = null;
                        else {
                            try {
                                // JSON that fails to parse becomes null extra info instead of
                                // failing the whole lookup.
                                jsExInfo = JSONObject.fromString(exInfo);
                            } catch (IllegalArgumentException ex) {
                                jsExInfo = null;
                            }
                        }
                        return new Order(orderNo,
                                rSet.getString(2),
                                rSet.getString(3),
                                rSet.getBigDecimal(6),
                                rSet.getString(4),
                                rSet.getString(5),
                                rSet.getInt(1),
                                jsExInfo);
                    }
                    // Reached only when errno was 1 but the cursor had no rows.
                    log.append("SP_MI_GET_ORDER return ").append(Integer.toString(errno)).append(" but no data returned;");
                }
            }
        } catch (SQLException ex) {
            log.append(ExceptionUtil.Instance.getAsOneLineString(ex)).append(';');
        }
        return null;
    }
}
