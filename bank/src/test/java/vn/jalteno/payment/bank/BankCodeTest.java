/*
 * Checks how a bank's codes are derived. A Cybersource bank keeps its own sub code and reports
 * CYBERSOURCE as both code and real code, even when the processor configuration carries another
 * "rc". For other banks the real code comes from the processor's "rc" when it is present;
 * otherwise the test expects a value taken from the sub code.
 */
package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.Bank;
import vn.jalteno.payment.Card;

class BankCodeTest {
    /**
     * Builds a processor whose configuration holds "code", and "rc" only when realCode is not
     * null.
     */
    private static CybersourceProcessor processor(String code, String realCode) {
        JSONObject configuration = new JSONObject().addString("code", code);
        return new CybersourceProcessor(realCode == null ? configuration : configuration.addString("rc", realCode));
    }

    private static Bank bank(String subCode, CybersourceProcessor processor) {
        // Anonymous Bank whose card readers return null, so only the code logic is exercised.
        return new Bank(subCode, processor) {
            @Override
            public Card getCardFromInternalRequest(String cardInfo, String authenInfo, StringBuilder logBuilder) {
                return null;
            }

            @Override
            protected Card getCardFromMerchantRequest(JSONObject requestInfo, StringBuilder logBuilder) {
                return null;
            }
        };
    }

    @Test
    void internationalCardBankCodes() {
        Cybersource bank = new Cybersource(processor("CYBERSOURCE", "OTHER"));
        assertEquals("123PCC", bank.getSubCode());
        assertEquals("CYBERSOURCE", bank.getCode());
        assertEquals("CYBERSOURCE", bank.getRealCode());
    }

    @Test
    void realCodeComesFromTheProcessorOrTheSubCode() {
        assertEquals("VIETCOMBANK", bank("123PVCB", processor("VCB", "VIETCOMBANK")).getRealCode());
        // Without "rc", sub code "123PVCB" gives "VCB". A sub code of only "123" makes getRealCode
        // throw StringIndexOutOfBoundsException, and an empty processor code is refused when the
        // processor is built.
        assertEquals("VCB", bank("123PVCB", processor("VCB", null)).getRealCode());
        assertThrows(StringIndexOutOfBoundsException.class, () -> bank("123", processor("VCB", null)).getRealCode());
        assertThrows(IllegalArgumentException.class, () -> processor("", null));
    }
}
