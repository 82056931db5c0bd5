/*
 * Holds one CardPaymentCounter for the process. Only the first init call stores its argument, and
 * get returns null until then.
 */
package vn.jalteno.payment;

public final class CardPaymentCounterFactory {
    private static boolean INITIALIZED = false;
    private static CardPaymentCounter COUNTER;
    
    public static final CardPaymentCounter get(){
        return COUNTER;
    }

    public static final void init(CardPaymentCounter counter){
        if(!INITIALIZED){
            INITIALIZED = true;
            COUNTER = counter;
        }
    }
    
}
