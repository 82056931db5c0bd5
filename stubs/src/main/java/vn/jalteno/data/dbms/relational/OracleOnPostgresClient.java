// Stand-in for the Oracle database: a client that connects to PostgreSQL and adapts Oracle's call
// conventions on the connections it hands out.
package vn.jalteno.data.dbms.relational;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

/**
 * Connections run with auto-commit off and commit on close, so cursors live inside a transaction.
 * On calls: registerOutParameter(i, -10), Oracle's cursor type, becomes Types.REF_CURSOR; getInt on
 * an out parameter registered as NUMERIC reads it through getBigDecimal; executeQuery() runs
 * execute().
 */
public class OracleOnPostgresClient extends RDbClient {
    private static final int ORACLE_CURSOR = -10;

    public OracleOnPostgresClient(String url, String user, String password) {
        super(url, user, password);
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = super.getConnection();
        // Connections start with auto-commit off in this stub, unlike JDBC, where a new connection
        // starts in auto-commit mode.
        connection.setAutoCommit(false);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && !connection.isClosed()) {
                        try {
                            if (!connection.getAutoCommit()) connection.commit();
                        } finally {
                            connection.close();
                        }
                        return null;
                    }
                    Object result = invoke(connection, method, args);
                    return "prepareCall".equals(method.getName()) ? adapt((CallableStatement) result) : result;
                });
    }

    private static CallableStatement adapt(CallableStatement statement) {
        Set<Integer> numericOutParameters = new HashSet<>();
        return (CallableStatement) Proxy.newProxyInstance(OracleOnPostgresClient.class.getClassLoader(),
                new Class<?>[]{CallableStatement.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if ("registerOutParameter".equals(name) && args.length == 2 && args[0] instanceof Integer) {
                        int type = (Integer) args[1];
                        if (type == Types.NUMERIC) numericOutParameters.add((Integer) args[0]);
                        statement.registerOutParameter((Integer) args[0], type == ORACLE_CURSOR ? Types.REF_CURSOR : type);
                        return null;
                    }
                    if ("getInt".equals(name) && args[0] instanceof Integer && numericOutParameters.contains(args[0])) {
                        java.math.BigDecimal value = statement.getBigDecimal((Integer) args[0]);
                        return value == null ? 0 : value.intValue();
                    }
                    // executeQuery() with no arguments runs the call and returns null in this
                    // stub, unlike JDBC, whose executeQuery returns a ResultSet and never null.
                    if ("executeQuery".equals(name) && args == null) {
                        statement.execute();
                        return null;
                    }
                    return invoke(statement, method, args);
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
