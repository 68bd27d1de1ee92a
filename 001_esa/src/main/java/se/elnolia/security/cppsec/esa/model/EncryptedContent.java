package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates any encrypted content e.g. data challenge password or certificate private key. 
 */
public interface EncryptedContent
{
    /**
     * Gets the PBKDF2 salt.
     *
     * @return The PBKDF2_salt.
     */
	String getPBKDF2_salt();

	/**
	 * Gets the PBKDF2 iterationCount.
	 *
	 * @return The iterationCount.
	 */
	Integer getPBKDF2_iterationCount();
	
	/**
	 * Gets the actual Encrypted content e.g. data challenge password or key.
	 *
	 * @return The content.
	 */
	String getContent();
}
