/*
 * init is synchronized and returns early once the server is set. The registrations and inserts
 * therefore run on the first call only, and every test class shares one server. The inserts either
 * upsert or skip on conflict, so repeated runs against one database keep a single row per code. If
 * a step throws, server stays null and the next call starts again at the registrations, which the
 * factories then refuse as duplicates. update and queryOne each run one parameterized statement on
 * their own connection from the client registered under RDbClientName.Oracle.
 */
package vn.jalteno.payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ThreadLocalRandom;

import vn.jalteno.Result;
import vn.jalteno.data.dbms.nonRelational.NRDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientManager;
import vn.jalteno.data.dbms.relational.RDbClientName;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.util.CardEncryptorFactory;
import vn.jalteno.payment.util.CardHashGeneratorFactory;
import vn.jalteno.payment.util.DefaultCardEncryptor;
import vn.jalteno.payment.util.DefaultCardHashGenerator;
import vn.jalteno.payment.util.DefaultPaymentTokenEncryptor;
import vn.jalteno.payment.util.PaymentTokenEncryptorFactory;
import vn.jalteno.payment.util.RC4CardEncryptor;
import vn.jalteno.standin.HttpStandInServer;
import vn.jalteno.standin.Settings;

/**
 * What the library's caller registers, done once per test JVM: encryptors, hash generator, token
 * encryptor, a daily counter, the database clients, the test merchant and bank rows, and the HTTP
 * stand-in server.
 */
public final class TestSupport {
    /**
     * The merchant code used in the seeded rows and by the order tests.
     */
    public static final String MERCHANT = "TESTM";
    /**
     * KEY and IV are shared by every encryptor registered here and by the tests that decrypt
     * independently; changing either one breaks those round trips.
     */
    public static final String KEY = "0123456789abcdef";
    public static final String IV = "fedcba9876543210";
    public static final String SALT = "salt";
    /**
     * Passed to the HTTP server as well; OrderTest shows that a verifyPayment call with any other
     * key is rejected.
     */
    public static final String INTERNAL_KEY = "internal-secret";
    public static final String COUNTER_STORE = "counter";
    /**
     * Keeps the counter in the "counter" store: getCurrentValue reads the record for a key, and
     * increase overwrites that record with the counterInfo it is given, so the caller computes the
     * new value.
     */
    public static final CardPaymentCounter COUNTER = new CardPaymentCounter() {
        @Override
        public Result<JSONObject> getCurrentValue(String key) {
            return NRDbClientManager.Instance.get(COUNTER_STORE).get(key);
        }

        @Override
        public void increase(String key, JSONObject counterInfo) {
            NRDbClientManager.Instance.get(COUNTER_STORE).put(key, counterInfo);
        }
    };
    /**
     * Assigned last in init, so a non-null value means setup finished.
     */
    private static HttpStandInServer server;

    private TestSupport() {
    }

    public static synchronized HttpStandInServer init() throws Exception {
        // The early return also prevents a second round of registrations, which the factories
        // would refuse.
        if (server != null) return server;
        // Five names each get their own instance with the same key and IV, so text encrypted under
        // one name decrypts under any other.
        for (String name : new String[]{"def", "map", "store", "pay", "hide"}) {
            CardEncryptorFactory.Instance.register(name, new DefaultCardEncryptor(KEY, IV));
        }
        CardEncryptorFactory.Instance.register("RC4", new RC4CardEncryptor(KEY));
        CardHashGeneratorFactory.Instance.register("def", new DefaultCardHashGenerator(SALT));
        PaymentTokenEncryptorFactory.Instance.register("def", new DefaultPaymentTokenEncryptor(KEY, IV));
        CardPaymentCounterFactory.init(COUNTER);
        RDbClientManager.Instance.register(RDbClientName.Oracle, Settings.oracleClient());
        RDbClientManager.Instance.register(RDbClientName.MySQL, Settings.mysqlClient());
        // The upsert resets CYBERSOURCE's limits on every run to the values that ConfigurationTest
        // expects.
        update("INSERT INTO bank (code, min_amount, max_amount, amount_per_day, trans_per_day) VALUES (?, ?, ?, ?, ?)"
                + " ON CONFLICT (code) DO UPDATE SET min_amount = EXCLUDED.min_amount, max_amount = EXCLUDED.max_amount,"
                + " amount_per_day = EXCLUDED.amount_per_day, trans_per_day = EXCLUDED.trans_per_day",
                "CYBERSOURCE", 10000, 50000000, 100000000L, 5);
        // Both sub-banks belong to CYBERSOURCE, with 123PCC active and 123PINA inactive; on
        // conflict, existing rows are left as they are.
        update("INSERT INTO sub_bank (code, bank_code, active) VALUES (?, ?, ?), (?, ?, ?) ON CONFLICT (code) DO NOTHING",
                "123PCC", "CYBERSOURCE", true, "123PINA", "CYBERSOURCE", false);
        update("INSERT INTO merchant (code, min_amount, max_amount) VALUES (?, ?, ?) ON CONFLICT (code) DO NOTHING",
                MERCHANT, 1000, 100000000);
        // Only 123PCC is linked to the merchant, which is why Merchant.getBankCode("123PINA")
        // returns null.
        update("INSERT INTO merchant_bank (merchant_code, sub_bank_code) VALUES (?, ?) ON CONFLICT DO NOTHING",
                MERCHANT, "123PCC");
        // Started last, once the rows it relies on exist; the port comes from Settings.
        server = new HttpStandInServer(Settings.standInPort(), INTERNAL_KEY);
        server.start();
        return server;
    }

    /** A value unique to this run, for order trans ids, card numbers and ids. */
    public static String unique(int length) {
        // nanoTime padded to 19 digits plus a random number padded to 9 digits gives 28 digits.
        // For a length of 12, the result is the last 3 digits of nanoTime followed by the 9 random
        // digits; a length of 9 or less uses only random digits, and any length over 28 throws.
        String digits = String.format("%019d%09d", Math.abs(System.nanoTime()), ThreadLocalRandom.current().nextInt(1_000_000_000));
        return digits.substring(digits.length() - length);
    }

    public static int update(String sql, Object... params) throws SQLException {
        try (Connection conn = RDbClientManager.Instance.get(RDbClientName.Oracle).getConnection();
             PreparedStatement ps = prepare(conn, sql, params)) {
            // Returns the number of rows affected; the connection and statement are closed on
            // return.
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static Object queryOne(String sql, Object... params) throws SQLException {
        try (Connection conn = RDbClientManager.Instance.get(RDbClientName.Oracle).getConnection();
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            // Reads only the first column of the first row and ignores everything else.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        // JDBC parameters are numbered from 1, so params[i] goes to placeholder i + 1; the number
        // of params must match the number of placeholders.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
