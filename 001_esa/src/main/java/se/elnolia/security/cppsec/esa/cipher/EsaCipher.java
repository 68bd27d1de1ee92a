package se.elnolia.security.cppsec.esa.cipher;

import se.elnolia.security.cppsec.esa.SecurityActivationException;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;
import se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory;

/**
 * Single shared entry point for deciphering. The algorithm identifiers are fixed here, so callers
 * supply only the ciphertext, password, iteration count and salt.
 */
public class EsaCipher {

	private static EsaCipher instance;
	
    /**
     * Passed unchanged to the proxy as the key derivation identifier on every decipher call.
     * Changing it changes the key derived from the same password and salt.
     */
    private static String keyDerivationFunction = "1.2.840.113549.2.7";
    private static String encryptionScheme = "2.16.840.1.101.3.4.1.2"; // AES-128-CBC
    
    /**
     * Gets an instance of the Cipher class
     * 
     * @return the instance of this class
     */
	public static EsaCipher getInstance()
	{
		// Locking on the class makes the null check and the creation one step, so concurrent first
		// calls all get the same instance.
		synchronized (EsaCipher.class) {
			if (instance==null)
			{
				instance = new EsaCipher();
			}
			return instance;
		}
	}
	
    /**
     * Protected so a subclass can exist, but getInstance itself only ever creates the base class.
     */
    protected EsaCipher() {}

    /**
     * Returns an un-ciphered array of bytes. This method perform the same operation as
     * <code>decipherData(EncryptedContent, String)</code> but allows
     * specify all parameter as plain data-types. The algorithms used for
     * decryption is PBKDF2 (Password-Based Key Derivation Function 2) for key
     * derive and AES-128-CBC (advanced encryption standard in Cipher-Block
     * Chaining mode with 128bits in key length) for the decipher method.
     *
     * @param cipherText
     *            The cipher text. This may or may not be encoded, depending on
     *            the specification.
     * @param password
     *            A human being memorable password to derive the symmetric key
     *            from.
     * @param iterationCounter
     *            The number of iterations the PBKDF2 algorithm should apply.
     * @param salt
     *            The salt for the PBKDF2 algorithm.
     * @return This methods returns an un-cipher array of bytes. The array of
     *         bytes is kept as it is in order to be handled by other security
     *         methods.
     */
    public byte[] decipherData(final String cipherText, final String password, final int iterationCounter,
        final String salt) throws SecurityActivationException {
        // The proxy is fetched from the factory on each call, so whatever proxy the factory
        // currently returns is the one used.
        return EsaProxyFactory.getEsaProxy().decipher(cipherText, password, iterationCounter, salt, keyDerivationFunction,
        	encryptionScheme);
    }

    /**
     * Returns an un-ciphered array of bytes from the input
     * <code>EncryptedContent</code>. The information needed for the
     * decipher function (like salt, iteration count, etc) is obtained from the
     * EncryptedContent object. The algorithms used for decryption is PBKDF2
     * (Password-Based Key Derivation Function 2) for key derive and
     * AES-128-CBC (advanced encryption standard in Cipher-Block Chaining mode
     * with 128bits in key length) for the decipher method.
     *
     * @param encryptedContent
     *            The object containing the content that will be un-ciphered
     * @param password
     *            A human being memorable password to derive the symmetric key
     *            from.
     * @return This methods returns an un-cipher array of bytes. The array of
     *         bytes is kept as it is in order to be handled by other security
     *         methods.
     */
    public byte[] decipherData(final EncryptedContent encryptedContent, final String password)
        throws SecurityActivationException {
        // The iteration count is unboxed with intValue(), so a content without a count throws
        // NullPointerException rather than SecurityActivationException.
        return decipherData(encryptedContent.getContent(), password,
            encryptedContent.getPBKDF2_iterationCount().intValue(), encryptedContent.getPBKDF2_salt());
    }
}
