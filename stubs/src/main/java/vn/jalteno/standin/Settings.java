// Stand-in settings: where the stand-in databases and HTTP server are, from environment variables
// with localhost defaults (named in the README).
package vn.jalteno.standin;

import vn.jalteno.data.dbms.relational.OracleOnPostgresClient;
import vn.jalteno.data.dbms.relational.RDbClient;

public final class Settings {
    private Settings() {
    }

    private static String get(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** The client for the Oracle name: PostgreSQL. */
    public static RDbClient oracleClient() {
        return new OracleOnPostgresClient(get("PAYMENT_PG_URL", "jdbc:postgresql://localhost:5432/payment"),
                get("PAYMENT_PG_USER", "payment"), get("PAYMENT_PG_PASSWORD", "payment"));
    }

    /** The client for the MySQL name: MariaDB. */
    public static RDbClient mysqlClient() {
        return new RDbClient(get("PAYMENT_MARIADB_URL", "jdbc:mariadb://localhost:3306/payment"),
                get("PAYMENT_MARIADB_USER", "payment"), get("PAYMENT_MARIADB_PASSWORD", "payment"));
    }

    public static int standInPort() {
        return Integer.parseInt(get("PAYMENT_STANDIN_PORT", "18080"));
    }
}
