package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the validators content in SecurityConfigurationFile.
 */
public interface Validators
{
    /**
     * Gets the hash.
     * @return The hash.
     */
	String getHash();

    /**
     * Gets the HMAC value.
     * @return The HMAC.
     */
	String getHmac();

}
