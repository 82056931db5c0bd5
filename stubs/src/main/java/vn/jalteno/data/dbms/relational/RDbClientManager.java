// Stand-in for the framework's vn.jalteno.data.dbms.relational.RDbClientManager.
package vn.jalteno.data.dbms.relational;

import java.util.EnumMap;
import java.util.Map;

public enum RDbClientManager {
    Instance;

    private final Map<RDbClientName, RDbClient> clients = new EnumMap<>(RDbClientName.class);

    /**
     * Returns null when no client is registered under the name.
     */
    public synchronized RDbClient get(RDbClientName name) {
        return clients.get(name);
    }

    public synchronized void register(RDbClientName name, RDbClient client) {
        clients.put(name, client);
    }
}
