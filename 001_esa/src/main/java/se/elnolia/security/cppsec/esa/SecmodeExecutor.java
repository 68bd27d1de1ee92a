package se.elnolia.security.cppsec.esa;

import se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory;

/**
 * This class encapsulates the secmode commands
 * 
 */

public class SecmodeExecutor {

	/**
	 * secmode command for setting the security level
	 */
	final static String SECMODE_LEVEL = "secmode -l ";

	/**
	 * secmode command for shutting down the ftp and telnet
	 */
	final static String SECMODE_SHUTDOWN_TELNET_FTP = "secmode -t s";

	/**
	 * secmode command for starting the ftp and telnet
	 */
	private final static String SECMODE_START_TELNET_FTP = "secmode -t u";

	/**
	 * secmode command for starting the target monitor
	 */
	private final static String SECMODE_START_TARGET_MONITOR = "secmode -m u";

	/**
	 * secmode command for starting the debug and udp
	 */
	private final static String SECMODE_START_DEBUG_AND_UDP = "secmode -d u";

	/**
	 * secmode command for file transfer
	 */
	private final static String SECMODE_FILE_TRANSFER = "secmode -f ";

	/**
	 * secmode command for secure transfer
	 */
	private final static String FILE_TRANSFER_SECURE = "s";

	/**
	 * secmode command for unsecure transfer
	 */
	private final static String FILE_TRANSFER_UNSECURE = "u";


	/**
	 * Executes the secmode -l a command
	 * 
	 * @throws SecurityActivationException
	 */
	protected static void adaptSecurityLevel() throws SecurityActivationException {

		// Every secmode call below follows the same rule: any result other than 0 from runCommand
		// becomes a SecurityActivationException carrying the command and the result.
		int result = EsaProxyFactory.getEsaProxy().runCommand(SECMODE_LEVEL + "a");

		if (result != 0) {
			// The message parts are joined with no separator, e.g. "...command!Command: secmode -l
			// aResult: 1".
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + SECMODE_LEVEL + "a" + "Result: " + result);
		}
	}

	/**
	 * Executes the secmode -l n command
	 * @param secLevel
	 * 
	 * @throws SecurityActivationException
	 */
	protected static void executeLevel(int secLevel) throws SecurityActivationException {
		// Builds the command from the decimal level, e.g. 2 gives "secmode -l 2". The value is not
		// range checked here.
		String cmd = SECMODE_LEVEL + String.valueOf(secLevel);

		int result = EsaProxyFactory.getEsaProxy().runCommand(cmd);

		if (result != 0) {
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + cmd + "Result: " + result);
		}
	}

	/**
	 * Executes the secmode -f u/s command
	 * @param transferClientMode
	 * 
	 * @throws SecurityActivationException
	 */
	protected static void executeFileTransferClient(String transferClientMode) throws SecurityActivationException {
		// Only "secure", in any letter case, selects "s". Any other value, including null, selects
		// "u", since equalsIgnoreCase(null) is false.
		String cmd = SECMODE_FILE_TRANSFER + ("secure".equalsIgnoreCase(transferClientMode) ? FILE_TRANSFER_SECURE : FILE_TRANSFER_UNSECURE);

		int result = EsaProxyFactory.getEsaProxy().runCommand(cmd);

		if (result != 0) {
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + cmd + "Result: " + result);
		}
	}


	/** Executes the secmode -t s command
	 * @throws SecurityActivationException
	 * 
	 */
	protected static void executeShutdownFtpAndTelnet() throws SecurityActivationException {

		int result = EsaProxyFactory.getEsaProxy().runCommand(SECMODE_SHUTDOWN_TELNET_FTP);
		if (result != 0) {
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + SECMODE_SHUTDOWN_TELNET_FTP + "Result: " + result);
		}
	}


	/** Executes the secmode -t u command
	 * @throws SecurityActivationException
	 * 
	 */
	protected static void executeStartFtpAndTelnet() throws SecurityActivationException {

		int result = EsaProxyFactory.getEsaProxy().runCommand(SECMODE_START_TELNET_FTP);

		if (result != 0) {
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + SECMODE_START_TELNET_FTP + "Result: " + result);
		}
	}

	/** Executes command secmode -m u
	 * 
	 * @throws SecurityActivationException
	 */
	protected static void executeStartTargetMonitor() throws SecurityActivationException {

		int result = EsaProxyFactory.getEsaProxy().runCommand(SECMODE_START_TARGET_MONITOR);

		if (result != 0) {
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + SECMODE_START_TARGET_MONITOR + "Result: " + result);
		}
	}

	/**
	 * Executes the command secmode -d u
	 * 
	 * @throws SecurityActivationException
	 */
	protected static void executeStartDebugAndUDP() throws SecurityActivationException {

		int result = EsaProxyFactory.getEsaProxy().runCommand(SECMODE_START_DEBUG_AND_UDP);

		if (result != 0) {
			throw new SecurityActivationException("Failed to execute the secmode command!" + "Command: " + SECMODE_START_DEBUG_AND_UDP + "Result: " + result);
		}
	}

}
