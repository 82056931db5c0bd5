/*
 * Exercises the card store against the database that TestSupport.init prepares. A card is looked
 * up and given an id by its hash, and its type, token and expiry are written back. An older stored
 * expiry is reported as NeedUpdate and then refreshed. Merchant tokens are issued once per
 * merchant and user and can be switched to ACTIVE. Card numbers are "4" plus fifteen unique
 * digits, so each test works on a fresh record.
 */
package vn.jalteno.payment.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.json.JSONObject;
import vn.jalteno.payment.BankConfig;
import vn.jalteno.payment.InternationalCard;
import vn.jalteno.payment.Merchant;
import vn.jalteno.payment.TestSupport;
import vn.jalteno.payment.Token;
import vn.jalteno.payment.TokenStatus;

class CardStoreTest {
    private static Cybersource bank;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.init();
        // The processor needs only a code here, because these tests call card and token methods,
        // not payments.
        bank = new Cybersource(new CybersourceProcessor(new JSONObject().addString("code", "CYBERSOURCE")));
    }

    private static InternationalCard card(String number) {
        // Expiry month 12 and year 35 are expected to be stored as 2035-12-31, the last day of
        // that month.
        return new InternationalCard(bank, number, "AN", "12", "35", "123");
    }

    @Test
    void cardRecordIsFoundUpdatedAndExtended() throws Exception {
        String number = "4" + TestSupport.unique(15);
        InternationalCard card = card(number);
        StringBuilder log = new StringBuilder();
        assertEquals(ResultCode.Success, card.getByHashValue(log), log::toString);
        assertNotNull(card.getId());
        // A freshly found card has no stored expiry yet, so checkValidThru reports NotFound until
        // updateToken writes one.
        assertEquals(ResultCode.NotFound, card.checkValidThru());

        card.setType("VISA");
        card.setToken("tok");
        assertEquals(ResultCode.Success, card.updateToken(log), log::toString);
        // The stored last_four column holds the final four digits of the number, substring(12) of
        // the sixteen.
        assertEquals(number.substring(12), TestSupport.queryOne("SELECT last_four FROM card WHERE id = ?", card.getId()));
        assertEquals(Date.valueOf("2035-12-31"), TestSupport.queryOne("SELECT valid_thru FROM card WHERE id = ?", card.getId()));
        assertEquals(ResultCode.Success, card.checkValidThru());

        // Moving the stored expiry back makes a second lookup of the same number find the same id
        // and report NeedUpdate. updateValidThruWithoutRemap then writes the card's own expiry
        // again.
        TestSupport.update("UPDATE card SET valid_thru = ? WHERE id = ?", Date.valueOf("2030-01-31"), card.getId());
        InternationalCard again = card(number);
        assertEquals(ResultCode.Success, again.getByHashValue(log));
        assertEquals(card.getId(), again.getId());
        assertEquals(ResultCode.NeedUpdate, again.checkValidThru());
        again.updateValidThruWithoutRemap(log);
        assertEquals(Date.valueOf("2035-12-31"), TestSupport.queryOne("SELECT valid_thru FROM card WHERE id = ?", card.getId()));
        assertEquals(ResultCode.Success, again.checkValidThru());

        InternationalCard unknown = card(number);
        // An id with no row makes updateToken fail with SystemError.
        unknown.setId("none");
        assertEquals(ResultCode.SystemError, unknown.updateToken(log));
    }

    @Test
    void merchantTokenIsIssuedOnceAndMadeActive() throws Exception {
        InternationalCard card = card("4" + TestSupport.unique(15));
        StringBuilder log = new StringBuilder();
        card.getByHashValue(log);
        Result<String> token = card.generateToken(TestSupport.MERCHANT, "u1", TokenStatus.NEW, log);
        assertEquals(ResultCode.Success, token.getCode(), log::toString);
        // Asking again for the same merchant and user gives Exists with the token issued the first
        // time, not a new one.
        Result<String> again = card.generateToken(TestSupport.MERCHANT, "u1", TokenStatus.NEW, log);
        assertEquals(ResultCode.Exists, again.getCode());
        assertEquals(token.getData(), again.getData());

        // Loads the bank configuration before Merchant.get, in the same order Example uses.
        BankConfig.Instance.get("CYBERSOURCE");
        Merchant merchant = Merchant.get(TestSupport.MERCHANT);
        assertEquals(ResultCode.Success, new Token(token.getData(), merchant).active(log));
        assertEquals(TokenStatus.ACTIVE, TestSupport.queryOne("SELECT status FROM mi_token WHERE token = ?", token.getData()));
        // Activating an unknown token gives SystemError.
        assertEquals(ResultCode.SystemError, new Token("none", merchant).active(log));
    }
}
