/*
 * Checks the configuration lookups against the bank, sub_bank, merchant and merchant_bank rows
 * written by TestSupport.init. BankConfig returns per-bank amount limits. Merchant returns its
 * maximum amount and the bank behind a sub-bank code. BankConfiguration returns the daily limits.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;

class ConfigurationTest {
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.init();
    }

    @Test
    void bankConfigLoadsMerchantsMappingsAndBankLimits() {
        Result<Map<String, Object>> bank = BankConfig.Instance.get("CYBERSOURCE");
        assertEquals(ResultCode.Success, bank.getCode());
        // The limits come back as strings; compareTo ignores scale, so a returned "10000.00" would
        // still match 10000.
        assertEquals(0, new BigDecimal("10000").compareTo(new BigDecimal((String) bank.getData().get(FieldName.MIN_AMOUNT_SHORT))));
        assertEquals(0, new BigDecimal("50000000").compareTo(new BigDecimal((String) bank.getData().get(FieldName.MAX_AMOUNT_SHORT))));
        // An unknown bank gives InvalidInput, not Success with empty data.
        assertEquals(ResultCode.InvalidInput, BankConfig.Instance.get("NOBANK").getCode());

        Merchant merchant = Merchant.get(TestSupport.MERCHANT);
        assertEquals(0, new BigDecimal("100000000").compareTo(merchant.getMaxAmount()));
        assertEquals("CYBERSOURCE", merchant.getBankCode("123PCC"));
        // 123PINA exists in sub_bank, but merchant_bank does not link it to TESTM, and null is
        // expected.
        assertNull(merchant.getBankCode("123PINA"));
    }

    @Test
    void bankConfigurationLoadsDailyLimits() {
        Map<String, Object> limits = BankConfiguration.get("CYBERSOURCE");
        // The daily amount comes back as a Long and the count as an Integer; assertEquals compares
        // the boxed values, so dropping the L would make the first check fail.
        assertEquals(100000000L, limits.get(FieldName.MAX_AMOUNT_PER_DAY_SHORT));
        assertEquals(5, limits.get(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT));
        assertNull(BankConfiguration.get("NOBANK"));
    }
}
