// Stand-in for the framework's vn.jalteno.data.dbms.nonRelational.NRDbClientManager.
package vn.jalteno.data.dbms.nonRelational;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum NRDbClientManager {
    Instance;

    private final Map<String, NRDbClient> clients = new ConcurrentHashMap<>();

    /**
     * The in-memory store of that name, made on first use.
     */
    public NRDbClient get(String name) {
        return clients.computeIfAbsent(name, n -> new NRDbClient());
    }
}
