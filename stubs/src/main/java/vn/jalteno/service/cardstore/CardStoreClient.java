// Stand-in for the framework's vn.jalteno.service.cardstore.CardStoreClient: an in-process card
// store that gives each mapped card a new card id.
package vn.jalteno.service.cardstore;

import java.util.UUID;

import vn.jalteno.data.json.JSONObject;

/**
 * Answers {retCode, desc, data}: 1 with the new card id, -1 when an input is empty.
 */
public enum CardStoreClient {
    Instance;

    public JSONObject mapCard(String subBankCode, String encryptedCard, String merchantCode, String systemTrace, StringBuilder logBuilder) {
        if (isEmpty(subBankCode) || isEmpty(encryptedCard) || isEmpty(merchantCode) || isEmpty(systemTrace)) {
            return new JSONObject().addInt("retCode", -1).addString("desc", "subBank, card, merchant and trace are required");
        }
        String cardId = UUID.randomUUID().toString();
        return new JSONObject().addInt("retCode", 1).addString("desc", "Success")
                .addObject("data", new JSONObject().addString("cardId", cardId)
                        .addString("subBank", subBankCode).addString("merchant", merchantCode)
                        .addString("systemTrace", systemTrace));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
