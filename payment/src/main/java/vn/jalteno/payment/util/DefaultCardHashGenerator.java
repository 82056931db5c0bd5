/*
 * Hashes card information with SHA-1 after appending a fixed salt. The same input and salt always
 * give the same hash, so hashes can be compared; for example, "4111" with salt "s" hashes the text
 * "4111s".
 */
package vn.jalteno.payment.util;

import vn.jalteno.security.MDA;
import vn.jalteno.security.SecurityUtil;

public class DefaultCardHashGenerator implements CardHashGenerator {

    //<editor-fold defaultstate="collapsed" desc="Properties">
    private final String salt;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="public API">
    public DefaultCardHashGenerator(String salt) {
        this.salt = salt;
    }

    @Override
    public String generate(String cardInfo) {
        return SecurityUtil.Instance.generateChecksum(cardInfo + this.salt, MDA.SHA1);
    }
    //</editor-fold>
}
