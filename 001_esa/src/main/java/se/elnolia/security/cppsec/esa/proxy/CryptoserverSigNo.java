package se.elnolia.security.cppsec.esa.proxy;

/**
 * Signal numbers shared with the crypto server. Each one is the previous plus one, so the order of
 * declaration fixes the wire values, and a new signal must be added at the end.
 */
public class CryptoserverSigNo {

	/**
	 * Worked: DECRYPT_REQ is 100608 and DECRYPT_RSP is 100609, running up to GET_SSH_RSA_KEY_RSP
	 * at 100617.
	 */
	private static final int CRYPTOSERVER_SIGNAL_BASE_SIGNO = 100608;

	/**
	 * Decrypt signal number
	 */
	static final int CRYPTOSERVER_DECRYPT_REQ = CRYPTOSERVER_SIGNAL_BASE_SIGNO;

	/**
	 * Decrypt confirmation signal number
	 */
	static final int CRYPTOSERVER_DECRYPT_RSP = CRYPTOSERVER_DECRYPT_REQ + 1;

	/**
	 * Shutdown request signal number
	 */
	static final int CRYPTOSERVER_SHUTDOWN_REQ = CRYPTOSERVER_DECRYPT_RSP + 1;

	/**
	 * Shutdown confirmation signal number
	 */
	static final int CRYPTOSERVER_SHUTDOWN_CFM = CRYPTOSERVER_SHUTDOWN_REQ + 1;

	/**
	 * Calculate HMAC request signal number
	 */
	static final int CRYPTOSERVER_CALCULATE_HMAC_REQ = CRYPTOSERVER_SHUTDOWN_CFM + 1;
	
	/**
	 * Calculate HMAC response signal number
	 */
	static final int CRYPTOSERVER_CALCULATE_HMAC_RSP = CRYPTOSERVER_CALCULATE_HMAC_REQ + 1;
	
	/**
	 * Run command request signal number
	 */
	static final int CRYPTOSERVER_RUN_CMD_REQ = CRYPTOSERVER_CALCULATE_HMAC_RSP + 1;
	
	/**
	 * Run command response signal number
	 */
	static final int CRYPTOSERVER_RUN_CMD_RSP = CRYPTOSERVER_RUN_CMD_REQ + 1;
	

    /**
     * Get Ssh public key request signal number
     */
    static final int CRYPTOSERVER_GET_SSH_RSA_KEY_REQ  = CRYPTOSERVER_RUN_CMD_RSP + 1;
    
    /**
     * Get Ssh public key response signal number
     */
    static final int CRYPTOSERVER_GET_SSH_RSA_KEY_RSP  = CRYPTOSERVER_GET_SSH_RSA_KEY_REQ + 1;
	

}
