/*
 * Checks that BankProcessorFactory and BankFactory refuse to work before init. They also reject
 * class names that cannot be found, that are of the wrong type, or that cannot be instantiated.
 * Once given the nested configuration classes by name, they build a Cybersource bank for sub code
 * 123PCC. The nested classes are public with no-argument constructors, since the factories receive
 * only their class names.
 */
package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.Bank;
import vn.jalteno.payment.BankFactory;
import vn.jalteno.payment.BankProcessor;
import vn.jalteno.payment.BankProcessorFactory;
import vn.jalteno.payment.BankProcessorsConfiguration;
import vn.jalteno.payment.BanksConfiguration;

class FactoryTest {
    /**
     * Gives every bank code a processor configured with that code alone.
     */
    public static class Processors implements BankProcessorsConfiguration {
        @Override
        public BankProcessor get(String bankCode) {
            return new CybersourceProcessor(new JSONObject().addString("code", bankCode));
        }
    }

    public static class Banks implements BanksConfiguration {
        @Override
        public Bank get(String subBankCode, String bankCode) {
            // Only the Cybersource sub code yields a bank; any other gives null. The processor
            // comes from BankProcessorFactory, so that factory must be initialised first.
            return Cybersource.SUB_CODE.equals(subBankCode) ? new Cybersource(BankProcessorFactory.Instance.get(bankCode)) : null;
        }
    }

    @Test
    void factoriesAreInitialisedByClassName() {
        // Before init, both factories throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> BankProcessorFactory.Instance.get("CYBERSOURCE"));
        assertThrows(IllegalStateException.class, () -> BankFactory.Instance.get("123PCC", "CYBERSOURCE"));

        assertEquals("no.such.Class not found",
                assertThrows(IllegalArgumentException.class, () -> BankProcessorFactory.Instance.init("no.such.Class")).getMessage());
        assertEquals("java.lang.String is not vn.jalteno.payment.BanksConfiguration implementation",
                assertThrows(IllegalArgumentException.class, () -> BankFactory.Instance.init("java.lang.String")).getMessage());
        // An interface names the right type but cannot be instantiated, which gives its own
        // message.
        assertEquals("Cannot create vn.jalteno.payment.BankProcessorsConfiguration instance",
                assertThrows(IllegalArgumentException.class,
                        () -> BankProcessorFactory.Instance.init(BankProcessorsConfiguration.class.getName())).getMessage());

        // Processors is initialised before Banks because Banks.get asks the processor factory.
        BankProcessorFactory.Instance.init(Processors.class.getName());
        BankFactory.Instance.init(Banks.class.getName());
        Bank bank = BankFactory.Instance.get("123PCC", "CYBERSOURCE");
        assertInstanceOf(Cybersource.class, bank);
        assertEquals("CYBERSOURCE", bank.getCode());
    }
}
