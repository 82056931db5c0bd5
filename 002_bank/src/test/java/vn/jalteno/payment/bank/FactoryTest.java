package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.Bank;
import vn.jalteno.payment.BankConfig;
import vn.jalteno.payment.BankConfiguration;
import vn.jalteno.payment.BankFactory;
import vn.jalteno.payment.BankProcessor;
import vn.jalteno.payment.BankProcessorFactory;
import vn.jalteno.payment.BankProcessorsConfiguration;
import vn.jalteno.payment.BanksConfiguration;
import vn.jalteno.payment.FieldName;
import vn.jalteno.payment.TestSupport;

class FactoryTest {
    /** The caller's processors: built from the bank's database configuration. */
    public static class Processors implements BankProcessorsConfiguration {
        @Override
        public BankProcessor get(String bankCode) {
            Map<String, Object> amounts = BankConfig.Instance.get(bankCode).getData();
            Map<String, Object> daily = BankConfiguration.get(bankCode);
            return new CybersourceProcessor(new JSONObject().addString(FieldName.CODE, bankCode)
                    .addString(FieldName.MIN_AMOUNT_SHORT, (String) amounts.get(FieldName.MIN_AMOUNT_SHORT))
                    .addString(FieldName.MAX_AMOUNT_SHORT, (String) amounts.get(FieldName.MAX_AMOUNT_SHORT))
                    .addLong(FieldName.MAX_AMOUNT_PER_DAY_SHORT, (Long) daily.get(FieldName.MAX_AMOUNT_PER_DAY_SHORT))
                    .addInt(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT, (Integer) daily.get(FieldName.MAX_TRANSACTIONS_PER_DAY_SHORT)));
        }
    }

    public static class Banks implements BanksConfiguration {
        @Override
        public Bank get(String subBankCode, String bankCode) {
            return Cybersource.SUB_CODE.equals(subBankCode) ? new Cybersource(BankProcessorFactory.Instance.get(bankCode)) : null;
        }
    }

    @Test
    void factoriesAreInitialisedByClassName() throws Exception {
        TestSupport.init();
        assertThrows(IllegalStateException.class, () -> BankProcessorFactory.Instance.get("CYBERSOURCE"));
        assertThrows(IllegalStateException.class, () -> BankFactory.Instance.get("123PCC", "CYBERSOURCE"));

        assertEquals("no.such.Class not found",
                assertThrows(IllegalArgumentException.class, () -> BankProcessorFactory.Instance.init("no.such.Class")).getMessage());
        assertEquals("java.lang.String is not vn.jalteno.payment.BanksConfiguration implementation",
                assertThrows(IllegalArgumentException.class, () -> BankFactory.Instance.init("java.lang.String")).getMessage());
        assertEquals("Cannot create vn.jalteno.payment.BankProcessorsConfiguration instance",
                assertThrows(IllegalArgumentException.class,
                        () -> BankProcessorFactory.Instance.init(BankProcessorsConfiguration.class.getName())).getMessage());

        BankProcessorFactory.Instance.init(Processors.class.getName());
        BankFactory.Instance.init(Banks.class.getName());
        Bank bank = BankFactory.Instance.get("123PCC", "CYBERSOURCE");
        assertInstanceOf(Cybersource.class, bank);
        assertEquals("CYBERSOURCE", bank.getCode());
    }
}
