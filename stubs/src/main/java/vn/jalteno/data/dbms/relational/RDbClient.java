// Stand-in for the framework's vn.jalteno.data.dbms.relational.RDbClient: a plain JDBC client.
package vn.jalteno.data.dbms.relational;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RDbClient {
    private final String url;
    private final String user;
    private final String password;

    public RDbClient(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
