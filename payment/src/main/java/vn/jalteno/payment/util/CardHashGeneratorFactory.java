/*
 * Registry of card hash generators keyed by a version string. Registration is synchronized and
 * throws IllegalArgumentException if the version is already registered. Lookup is not synchronized
 * and returns null for any version never registered.
 */
package vn.jalteno.payment.util;

import java.util.HashMap;
import java.util.Map;

public enum CardHashGeneratorFactory {

    Instance;
    /**
     * Version key under which the default hash generator is meant to be registered.
     */
    public static final String DEFAULT_GENERATOR = "def";

    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final Map<String, CardHashGenerator> generators = new HashMap<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="public API">
    public CardHashGenerator get(String version) {
        return generators.get(version);
    }

    public synchronized void register(String version, CardHashGenerator generator) {
        if (generators.containsKey(version)) {
            throw new IllegalArgumentException("version " + version + " exist");
        }

        generators.put(version, generator);
    }
    //</editor-fold>
}
