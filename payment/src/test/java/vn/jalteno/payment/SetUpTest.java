/*
 * Checks that each factory serves what TestSupport.init registered under each name, and refuses a
 * second registration under a name already taken with IllegalArgumentException. Also checks that
 * CardPaymentCounterFactory keeps the counter it was given first.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.payment.util.CardEncryptorFactory;
import vn.jalteno.payment.util.CardHashGeneratorFactory;
import vn.jalteno.payment.util.DefaultCardEncryptor;
import vn.jalteno.payment.util.DefaultCardHashGenerator;
import vn.jalteno.payment.util.DefaultPaymentTokenEncryptor;
import vn.jalteno.payment.util.PaymentTokenEncryptorFactory;

class SetUpTest {
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.init();
    }

    @Test
    void factoriesServeWhatWasRegisteredAndRefuseASecondRegistration() {
        // "store" encrypts with TestSupport's key and IV, so a new encryptor built with the same
        // pair can decrypt it.
        String encrypted = CardEncryptorFactory.Instance.get("store").encrypt("4111222233334444");
        assertEquals("4111222233334444", new DefaultCardEncryptor(TestSupport.KEY, TestSupport.IV).decrypt(encrypted));
        // The same input gives the same hash, which ties the "def" generator to SALT.
        assertEquals(new DefaultCardHashGenerator(TestSupport.SALT).generate("x"),
                CardHashGeneratorFactory.Instance.get("def").generate("x"));
        assertEquals("t", PaymentTokenEncryptorFactory.Instance.get("def").decrypt(
                new DefaultPaymentTokenEncryptor(TestSupport.KEY, TestSupport.IV).encrypt("t")));

        // Refused even for an equivalent encryptor, because the name alone decides.
        assertThrows(IllegalArgumentException.class,
                () -> CardEncryptorFactory.Instance.register("map", new DefaultCardEncryptor(TestSupport.KEY, TestSupport.IV)));
        assertThrows(IllegalArgumentException.class,
                () -> CardHashGeneratorFactory.Instance.register("def", new DefaultCardHashGenerator("other")));
        assertThrows(IllegalArgumentException.class,
                () -> PaymentTokenEncryptorFactory.Instance.register("def", new DefaultPaymentTokenEncryptor(TestSupport.KEY, TestSupport.IV)));
    }

    @Test
    void onlyTheFirstCounterIsKept() {
        // A later init, even with null, leaves the first counter in place.
        CardPaymentCounterFactory.init(null);
        assertSame(TestSupport.COUNTER, CardPaymentCounterFactory.get());
    }
}
