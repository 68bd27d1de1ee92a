package se.elnolia.security.cppsec.esa.model;

/**
 * Defines the categories of the Certificate files in the SecurityConfigurationFile
 */
public final class CertCategory
{
    /**
     * Category of certificate.
     */
    public static final String CORBAPEER = "corbaPeer";
    
    /**
     * Category of certificate.
     */
    public static final String AASERVER = "aaServer";
   
    /**
     * Category of certificate.
     */
    public static final String LOCALAADBFILESIGNER = "localAaDbFileSigner";
    
    /**
     * Category of certificate.
     */
    public static final String IPSECPEER = "ipsecPeer";

    /**
     * Private constructor: this class only holds the category string constants and is never
     * instantiated.
     */
    private CertCategory()    	{}
}
