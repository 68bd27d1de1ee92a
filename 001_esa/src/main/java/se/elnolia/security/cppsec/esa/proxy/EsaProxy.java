package se.elnolia.security.cppsec.esa.proxy;

import se.elnolia.security.cppsec.esa.SecurityActivationException;

/**
 * Each call is a blocking request to the crypto server, and failures arrive as
 * SecurityActivationException. In EsaProxyImpl the int returned by runCommand is the command's own
 * result and is not checked, so the caller decides what a non-zero value means.
 */
public interface EsaProxy {
	/**
	 * Deciphers a ciphertext.
	 * 
	 * @param encryptedData
	 *            Encrypted data.
	 * @param password
	 *            The password that was used to encrypt the data.
	 * @param iterationCount
	 *            The number of iterations.
	 * @param salt
	 *            The salt that was used to encrypt the data.
	 * @param prf
	 *            The pseudorandom function used to calculate digests.
	 * @param encs
	 *            The encryption scheme used.
	 * @return Decrypted data.
	 * @throws SecurityActivationException
	 *             If decrypt operation fails.
	 */
	byte[] decipher(String encryptedData, String password, int iterationCount, String salt, String prf, String encs)
			throws SecurityActivationException;
	
	/**
	 * Calculates the HMAC-SHA1 of a text using a password
	 * 
	 * @param text The function will calculate the HMAC of this text
	 * @param password Used to get the HMAC-SHA1 of the text
	 * 
	 * @return HMAC-SHA1 of the text
	 * @throws SecurityActivationException
	 *          If the operation fails.
	 */
	public byte [] calculateHmacSha1(String text,String password) throws SecurityActivationException;

	
	/**
	 * Run the given command on Crypto Server
	 * 
	 * @param cmd The command to run on the Crypto Server shell.
	 * @return The result value reported by the Crypto Server for the command.
	 * @throws SecurityActivationException
	 *          If the operation fails.
	 */
	public int runCommand(String cmd) throws SecurityActivationException;
	
	
	/**
	 *  Get the public ssh/rsa key from Crypto Server
	 * @return  Public ssh/rsa key
	 * @throws SecurityActivationException If the operation fails
	 */
	public String getSshRsaKey() throws SecurityActivationException;


}
