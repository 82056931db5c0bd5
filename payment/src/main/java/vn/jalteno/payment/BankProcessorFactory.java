/*
 * Instantiates the BankProcessorsConfiguration implementation named by class name through
 * reflection, then resolves BankProcessor objects by bank code through it. init must come before
 * get, which otherwise throws IllegalStateException. Once init succeeds, further calls return at
 * once, even with another class name.
 */
package vn.jalteno.payment;

public enum BankProcessorFactory {
    Instance;

    private boolean initialized = false;
    private BankProcessorsConfiguration configuration;
    
    public void init(String bankProcessorsConfigurationClassName){
        if(initialized) return;

        try{
            Class configurationClazz =  Class.forName(bankProcessorsConfigurationClassName);
            Class<? extends BankProcessorsConfiguration> impClazz = configurationClazz.asSubclass(BankProcessorsConfiguration.class);
            configuration = impClazz.newInstance();
        }catch(ClassNotFoundException ex){
            throw new IllegalArgumentException(bankProcessorsConfigurationClassName + " not found");
        }catch(ClassCastException ex){
            throw new IllegalArgumentException(bankProcessorsConfigurationClassName + " is not vn.jalteno.payment.BankProcessorsConfiguration implementation");
        }catch(IllegalAccessException | InstantiationException ex ){
            throw new IllegalArgumentException("Cannot create " + bankProcessorsConfigurationClassName + " instance");
        }

        initialized = true;
    }
    
    public BankProcessor get(String bankCode){
        if(configuration == null) throw new IllegalStateException("Not initialized");
        return configuration.get(bankCode);
    }
    
}
