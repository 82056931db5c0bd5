/*
 * Holds the base URL, caller code and secret key given at construction; the shown code only stores
 * them.
 */
package vn.jalteno.payment;

public class BIClient {
    private final String baseURL;
    private final String callerCode;
    private final String secretKey;
    
    public BIClient(String baseURL, String callerCode, String secretKey){
        this.baseURL = baseURL;
        this.callerCode = callerCode;
        this.secretKey = secretKey;
        
    }
}
