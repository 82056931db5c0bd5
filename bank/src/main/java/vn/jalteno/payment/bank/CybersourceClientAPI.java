/*
 * Maps each gateway operation to the endpoint name that CybersourceClient.call appends to the
 * configured baseURL.
 */
package vn.jalteno.payment.bank;

enum CybersourceClientAPI {

    CheckEnrolled("checkEnrolledNotPay"),
    MapCardWithoutCheckEnrolled("registerTokenization"),
    PayByCard("payByCardNotEnrolled"),
    PayByCardByPass3DS("payByCardByPass3Ds"),
    Verify3DSForCard("authorizeCardAndPay");

    private final String value;

    CybersourceClientAPI(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
