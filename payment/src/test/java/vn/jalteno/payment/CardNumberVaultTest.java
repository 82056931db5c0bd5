/*
 * Checks that setCN stores a card's number under its id, that getCN reads it back by id, and that
 * getCN returns null for an id with nothing stored.
 */
package vn.jalteno.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.ResultCode;

class CardNumberVaultTest {
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.init();
    }

    @Test
    void numberIsStoredUnderTheCardIdAndReadBack() {
        InternationalCard card = new InternationalCard("4111222233334444");
        // A fresh id on each run, so the read-back cannot hit a number stored by an earlier run.
        String id = "vault" + TestSupport.unique(12);
        card.setId(id);
        StringBuilder log = new StringBuilder();
        assertEquals(ResultCode.Success, card.setCN(log), log::toString);
        assertEquals("4111222233334444", card.getCN(id, log), log::toString);
        assertNull(card.getCN("no" + id, log));
    }
}
