/*
 * Reads per-bank daily limits, the maximum amount and the maximum transaction count, from
 * SP_GET_BANK_CONFIG once in a static initializer. It keeps them in a static map keyed by bank
 * code. A failed load throws from the initializer, so the first use of the class fails with
 * ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
 */
package vn.jalteno.payment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;

public final class BankConfiguration {
    private static final Map<String, Object> DATA = new HashMap<>();
    
    static{
        final String sp = "{call SP_GET_BANK_CONFIG(?,?)}";
        try(Connection conn = RDbClientManager.Instance.get(RDbClientName.Oracle).getConnection();){
            conn.setAutoCommit(false);
            try(CallableStatement cs = conn.prepareCall(sp);){
                cs.registerOutParameter(1, Types.INTEGER);
                cs.registerOutParameter(2, OracleTypes.CURSOR);
                cs.executeQuery();
                int dbRetCode = cs.getInt(1);
                // Only status 1 counts as success; any other value aborts loading before any rows
                // are read.
                if(dbRetCode != 1) throw new RuntimeException(new StringBuilder("SP_GET_BANK_CONFIG return ").append(Integer.toString(dbRetCode)).toString());

                try(ResultSet rs = (ResultSet)cs.getObject(2);){
                    while (rs.next()) {
                        String bankCode = rs.getString(1);
                        Map<String, Object> bankConfig = new HashMap<>();
                        Long maxPerDay = rs.getLong(2);
                        // getLong reads a SQL NULL as 0, so wasNull tells it apart.
                        if (rs.wasNull()) throw new RuntimeException(bankCode + ".AMOUNT_PER_DAY = null;");
                        bankConfig.put(FieldName.MAX_AMOUNT_PER_DAY_SHORT, maxPerDay);
                         // A SQLException while reading column 3 is rethrown with the bank code in
                         // its message, so one bad row stops the whole load.
                         try {
                            int transPerDay = rs.getInt(3);
                            bankConfig.put(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT, transPerDay);
                        } catch (SQLException ex) {
                            throw new RuntimeException(bankCode + ".TRANS_PER_DAY = null;");
                        }
                        DATA.put(bankCode, bankConfig);
                    }
                }
            }
        } catch(SQLException ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Returns null for an unknown bank code. The returned map is the stored one, so changes a
     * caller makes to it are seen by every later caller.
     */
    public static Map<String, Object> get(String bankName){
        return (Map<String, Object>) DATA.get(bankName);
    }
}
