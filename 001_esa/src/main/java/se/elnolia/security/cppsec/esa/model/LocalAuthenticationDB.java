package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the LocalAuthenticationDB content in SecurityConfigurationFile.
 */
public interface LocalAuthenticationDB
{
    /**
     * Returns the encrypted local authentication DB data.
     * 
     * @return the local authentication DB data.
     */
    EncryptedContent getEncryptedContent();
}
