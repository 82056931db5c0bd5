/*
 * Creates the BanksConfiguration implementation named at startup by reflection, then resolves Bank
 * objects through it. init must run before get. After one successful init, later calls are
 * ignored, even with a different class name.
 */
package vn.jalteno.payment;

public enum BankFactory {
    Instance;
    
    private boolean initialized = false;
    private BanksConfiguration configuration;
    
    public void init(String banksConfigurationClassName){
        if(initialized) return;

        try{
            Class configurationClazz =  Class.forName(banksConfigurationClassName);
            Class<? extends BanksConfiguration> impClazz = configurationClazz.asSubclass(BanksConfiguration.class);
            configuration = impClazz.newInstance();
        }catch(ClassNotFoundException ex){
            throw new IllegalArgumentException(banksConfigurationClassName + " not found");
        }catch(ClassCastException ex){
            throw new IllegalArgumentException(banksConfigurationClassName + " is not vn.jalteno.payment.BanksConfiguration implementation");
        }catch(IllegalAccessException | InstantiationException ex ){
            throw new IllegalArgumentException("Cannot create " + banksConfigurationClassName + " instance");
        }

        initialized = true;
    }
    
    /**
     * Sub-code and bank code are passed unchanged to the configured implementation.
     */
    public Bank get(String subBankCode, String bankCode){
        if(configuration == null) throw new IllegalStateException("Not initialized");
        return configuration.get(subBankCode, bankCode);
    }

}
