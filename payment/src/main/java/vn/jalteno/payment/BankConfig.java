/*
 * Loads merchants, their bank mappings and per-bank amount limits from one Oracle stored procedure
 * when the enum constant is first used, and serves the limits by bank code. The constructor also
 * publishes the merchants through Merchant.setValues, so touching BankConfig.Instance refreshes
 * that table as well. Any SQL error or a status other than 1 aborts class initialization.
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
import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.dbms.relational.RDbClient;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;

public enum BankConfig {
    Instance;
    
    private final Map<String, Map<String, Object>> configs;
    BankConfig(){
        final RDbClientName dbClientName = RDbClientName.Oracle;
        RDbClient dbClient = RDbClientManager.Instance.get(dbClientName);
        if(dbClient == null) throw new RuntimeException("RDbClient=null;");
        
        // Out parameter 1 is the status, 2 the merchant cursor, 3 the merchant-to-bank mapping
        // cursor and 4 the bank limit cursor. The code below reads them in that order.
        final String sp = "{call SP_MI_GET_CONFIG(?,?,?,?)}";
        try( Connection conn = dbClient.getConnection(); 
                CallableStatement cs = conn.prepareCall(sp); ){
            cs.registerOutParameter(1, Types.INTEGER);
            cs.registerOutParameter(2, OracleTypes.CURSOR);
            cs.registerOutParameter(3, OracleTypes.CURSOR);
            cs.registerOutParameter(4, OracleTypes.CURSOR);
            cs.executeQuery();
            int dbRetCode = cs.getInt(1);
            if(dbRetCode != 1) throw new RuntimeException("SP_MI_GET_CONFIG return " + Integer.toString(dbRetCode));
            
            Map<String, Merchant> merchants = new HashMap<>();
            ResultSet mrs = (ResultSet) cs.getObject(2);
            while(mrs.next()){
                String merchantCode = mrs.getString(1);
                merchants.put( merchantCode, 
                        new Merchant(merchantCode, mrs.getBigDecimal(2), mrs.getBigDecimal(3))  );
            }
            
            ResultSet mbmrs = (ResultSet) cs.getObject(3);
            // Mapping rows whose merchant code did not appear in the first cursor are skipped
            // rather than failing the load.
            while(mbmrs.next()){
                Merchant merchant = merchants.get(mbmrs.getString(1));
                if(merchant == null) continue;
                merchant.addBankMapping(mbmrs.getString(2), mbmrs.getString(3));
            }
            Merchant.setValues(merchants);
            
            Map<String, Map<String, Object>> tmpBanksConfig = new HashMap<>();
            ResultSet brs = (ResultSet)cs.getObject(4);
            // Min and max amounts are kept as strings under mna and mxa, which
            // BankProcessor.getMinAmount and getMaxAmount later parse into BigDecimal. When a bank
            // code repeats, the last row wins.
            while(brs.next()){
                Map<String, Object> bankConfig = new HashMap<>();
                bankConfig.put(FieldName.MIN_AMOUNT_SHORT, brs.getString(2));
                bankConfig.put(FieldName.MAX_AMOUNT_SHORT, brs.getString(3));
                tmpBanksConfig.put(brs.getString(1), bankConfig);
            }
            configs = tmpBanksConfig;
            mrs.close();
            mbmrs.close();
            brs.close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        
    }
    /**
     * An unknown code returns InvalidInput with a message instead of throwing, so callers must
     * check the result code before reading the data.
     */
    public Result<Map<String, Object>> get(String bankCode){
        Map<String, Object> bankConfig = this.configs.get(bankCode);
        if(bankConfig == null) return new Result(ResultCode.InvalidInput, "Bank " + bankCode + " config not found;");
        return new Result(ResultCode.Success, bankConfig, null);
    }
}
