/*
 * Forwards each EsaProxy operation as an OSE request signal to the process registered under
 * CIPHER_PROCESS_NAME and waits for its response signal. Each public method first calls
 * findCipherProcess, then builds the request, calls SignalHelper.sendAndReceive with the expected
 * response class and a wait value, and checks the reply. A null reply is reported as a timeout and
 * a failing result or status as a SecurityActivationException. The response classes are resolved
 * once by classForName and kept in static fields shared by all instances.
 */
package se.elnolia.security.cppsec.esa.proxy;

import enea.ose.system.OseProcess;

import se.elnolia.cello.support.sigutil.OseNameServer;
import se.elnolia.cello.support.sigutil.SignalHelper;
import se.elnolia.security.cppsec.esa.EsaDataVerification;
import se.elnolia.security.cppsec.esa.SecurityActivationException;

public class EsaProxyImpl implements EsaProxy {
	/**
	 * Stays null until the first successful lookup; once set, every later call on this instance
	 * reuses it without a new lookup.
	 */
	private OseProcess cipherProcess = null;

	private static final String CIPHER_PROCESS_NAME = "IPOM_CRYPTOSERVER_SERVICE_NAME";

	protected EsaProxyImpl() {
		super();
	}

	/**
	 * Runs before every operation, because cipherProcess is the destination of each request. A
	 * failed lookup throws and leaves the field null, so the next call tries the lookup again.
	 */
	protected void findCipherProcess() throws SecurityActivationException {
		if (cipherProcess == null) {
			cipherProcess = OseNameServer.lookup(CIPHER_PROCESS_NAME);

			if (cipherProcess == null) {
				throw new SecurityActivationException("Service for deciphering not available!");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.elnolia.security.cppsec.esa.proxy.EsaProxy#decipher(java.lang.String, java.lang.String,
	 * int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public byte[] decipher(String encryptedData, String password, int iterationCount, String salt, String prf, String encs)
			throws SecurityActivationException {
		// Must come first: the send below needs a non-null cipherProcess.
		findCipherProcess();

		// Create and send a signal requesting decryption.
		IpomCryptoserverDecryptReq ipomCryptoserverDecryptReq = new IpomCryptoserverDecryptReq(encryptedData, password, iterationCount,
				salt, prf, encs);

        // Wait for response signal 
        IpomCryptoserverDecryptRsp ipomCryptoserverDecryptRspSignal = (IpomCryptoserverDecryptRsp) SignalHelper.sendAndReceive(cipherProcess,
        		ipomCryptoserverDecryptReq,(decryptRspClass == null ? (decryptRspClass = classForName("se.elnolia.security.cppsec.esa.proxy.IpomCryptoserverDecryptRsp")) : decryptRspClass)
                , 30000);         

		// A null reply from sendAndReceive is treated as a timeout after the 30000 wait.
		if (ipomCryptoserverDecryptRspSignal != null) {
			// Only result 0 is success. Any other value goes into the message, including the -1
			// the response sets when reading fails.
			if (ipomCryptoserverDecryptRspSignal.getResult() != 0L) {
				throw new SecurityActivationException("Deciphering operation failed! Result = " + ipomCryptoserverDecryptRspSignal.getResult());
			}
		} else {
			throw new SecurityActivationException("Deciphering operation failed! Result =  Timeout.");
		}
		// Reached only when both checks pass. getData returns a copy of the decrypted bytes.
		return ipomCryptoserverDecryptRspSignal.getData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.elnolia.security.cppsec.esa.proxy.EsaProxy#calculateHmacSha1(java.lang.String, java.lang.String)
	 */
	@Override
	public byte[] calculateHmacSha1(String text,String password)throws SecurityActivationException{
	    findCipherProcess();
	    
	    // The key sent is the SHA-1 digest of the password, not the password itself. The request
	    // copies it into a fixed 64-byte field.
	    byte [] key = EsaDataVerification.calculateSha1(password);
	    
	    // Create and send a signal requesting HMAC
		IpomCryptoserverCalculateHmacReq ipomCryptoserverCalculateHmacReq = new IpomCryptoserverCalculateHmacReq(key,text);

        // Wait for response signal 
        IpomCryptoserverCalculateHmacRsp ipomCryptoserverCalculateHmacRspSignal = (IpomCryptoserverCalculateHmacRsp) SignalHelper.sendAndReceive(cipherProcess,
        		ipomCryptoserverCalculateHmacReq,(calculateHmacRspClass == null ? (calculateHmacRspClass = classForName("se.elnolia.security.cppsec.esa.proxy.IpomCryptoserverCalculateHmacRsp")) : calculateHmacRspClass)
                , 30000);         


		// Same checks as decipher: null means timeout, and any nonzero result fails.
		if (ipomCryptoserverCalculateHmacRspSignal != null) {
			if (ipomCryptoserverCalculateHmacRspSignal.getResult() != 0L) {
				throw new SecurityActivationException("Could not calculate HMAC-SHA1. Result = " + ipomCryptoserverCalculateHmacRspSignal.getResult());
			}
		} else {
			throw new SecurityActivationException("Could not calculate HMAC-SHA1. Result =  Timeout.");
		}
		// Returns a copy of the HMAC bytes from the reply.
		return ipomCryptoserverCalculateHmacRspSignal.getData();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see se.elnolia.security.cppsec.esa.proxy.EsaProxy#runCommand(String)
	 */
	@Override
	public int runCommand(String cmd)throws SecurityActivationException{

		// Commands get a longer wait (100000) than the other operations (30000).
		findCipherProcess();
		// Create and send a signal requesting command execution
		IpomCryptoserverRunCmdReq ipomCryptoserverRunCmdReq = new IpomCryptoserverRunCmdReq(cmd);

		// Wait for response signal
		IpomCryptoserverRunCmdRsp ipomCryptoserverRunCmdRspSignal = (IpomCryptoserverRunCmdRsp) SignalHelper.sendAndReceive(cipherProcess,
				ipomCryptoserverRunCmdReq,(runCmdRspClass == null ? (runCmdRspClass = classForName("se.elnolia.security.cppsec.esa.proxy.IpomCryptoserverRunCmdRsp")) : runCmdRspClass)
				, 100000);


		// A null reply means no response arrived within the wait.
		if (ipomCryptoserverRunCmdRspSignal == null) {
			throw new SecurityActivationException("Failed to execute command! Timeout.");		
		}
		
		// Evaluate command status
		if (ipomCryptoserverRunCmdRspSignal.getStatus() != IpomCryptoserverRunCmdRsp.SHELL_SUCCESS && ipomCryptoserverRunCmdRspSignal.getStatus() != IpomCryptoserverRunCmdRsp.SHELL_ETERMINATED) {

			// Only SHELL_SUCCESS and SHELL_ETERMINATED count as completed. Any other status throws
			// with its name, for example 4 gives "SHELL_EUNKNOWN_CMD".
			throw new SecurityActivationException("Failed to execute command!" + "Command Status: "
					+ ipomCryptoserverRunCmdRspSignal.getStatusMessage(ipomCryptoserverRunCmdRspSignal.getStatus()));		
		}


		// The result arrives as an unsigned 32-bit value held in a long, and the cast keeps its
		// low 32 bits, so 4294967295 is returned as -1.
		return (int)ipomCryptoserverRunCmdRspSignal.getResult();
	}
	
	
	/**
	 * Follows the same lookup, send and check steps as decipher, but the request carries no data
	 * and the reply holds the key as a string.
	 */
	@Override
	public String getSshRsaKey() throws SecurityActivationException {

		findCipherProcess();
		// Create and send a signal requesting public Ssh Rsa key
		IpomCryptoserverGetSshRsaKeyReq ipomCryptoserverGetSshRsaKeyReq = new IpomCryptoserverGetSshRsaKeyReq();

		// Wait for response signal
		IpomCryptoserverGetSshRsaKeyRsp ipomCryptoserverGetSshRsaKeyRspSignal = (IpomCryptoserverGetSshRsaKeyRsp) SignalHelper.sendAndReceive(cipherProcess,
				ipomCryptoserverGetSshRsaKeyReq,(getSshRsaKeyRspClass == null ? (getSshRsaKeyRspClass = classForName("se.elnolia.security.cppsec.esa.proxy.IpomCryptoserverGetSshRsaKeyRsp")) : getSshRsaKeyRspClass)
				, 30000);


		// A null reply is a timeout, and any nonzero result fails.
		if (ipomCryptoserverGetSshRsaKeyRspSignal != null) {
			if (ipomCryptoserverGetSshRsaKeyRspSignal.getResult() != 0L) {
				throw new SecurityActivationException("The get operation for the public ssh/rsa key failed! Result = "
						+ ipomCryptoserverGetSshRsaKeyRspSignal.getResult());
			}
		} else {
			throw new SecurityActivationException("The get operation for the public ssh/rsa key failed! Result =  Timeout.");
		}
		// Returns the key string as read from the reply.
		return ipomCryptoserverGetSshRsaKeyRspSignal.getSshRsaKey();
	}
	
	/**
	 * Each of these four fields holds a response class used by sendAndReceive. Each is filled on
	 * first use in its method and reused afterwards.
	 */
	static Class decryptRspClass;
	
	static Class calculateHmacRspClass;
	
	static Class runCmdRspClass;
	
	static Class getSshRsaKeyRspClass;
	
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError with the original as its cause,
	 * so callers need not handle a checked exception for class names fixed in this file.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}

}
