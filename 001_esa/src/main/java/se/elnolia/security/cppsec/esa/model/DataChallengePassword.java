package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the dataChallengePassword e.g. in Level2 enrollmentData in SecurityConfigurationFile.
 */
public interface DataChallengePassword
{
    /**
     * Returns the encrypted data challenge password.
     * 
     * @return The encrypted data challenge password.
     */
	EncryptedContent getEncryptedContent();
}
