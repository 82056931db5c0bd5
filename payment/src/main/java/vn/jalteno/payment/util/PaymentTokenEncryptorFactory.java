/*
 * Registry of token encryptors keyed by version string, holding CardEncryptor instances.
 * Registration is synchronized and throws IllegalArgumentException on a repeated version. Lookup
 * is not synchronized and returns null for an unknown version.
 */
package vn.jalteno.payment.util;

import java.util.HashMap;
import java.util.Map;

public enum PaymentTokenEncryptorFactory {

    Instance;
    /**
     * Version key under which the default token encryptor is meant to be registered.
     */
    public static final String DEFAULT_ENCRYPTOR = "def";

    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final Map<String, CardEncryptor> encryptors = new HashMap<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="public API">
    public CardEncryptor get(String version) {
        return encryptors.get(version);
    }

    public synchronized void register(String version, CardEncryptor encryptor) {
        if (encryptors.containsKey(version)) {
            throw new IllegalArgumentException("version " + version + " exist");
        }

        encryptors.put(version, encryptor);
    }
    //</editor-fold>

}
