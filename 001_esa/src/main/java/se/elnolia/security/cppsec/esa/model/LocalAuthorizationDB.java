package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the LocalAuthorizationDB content in SecurityConfigurationFile.
 */
public interface LocalAuthorizationDB
{

    /**
     * Returns the encrypted local authorization DB data.
     * 
     * @return the local authorization DB data.
     */
    EncryptedContent getEncryptedContent();
}
