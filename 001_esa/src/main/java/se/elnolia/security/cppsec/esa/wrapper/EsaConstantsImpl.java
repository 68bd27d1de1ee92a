/*
 * Supplies fixed path strings rooted at /c/security/, one log file path elsewhere, and constant
 * sleep and retry defaults. Every other path is built by string concatenation from securityPath,
 * and the three certificate subdirectories are built from trustedCertsFilePath. As a result each
 * directory value ends in a slash, and file names can be appended directly.
 */
package se.elnolia.security.cppsec.esa.wrapper;

public class EsaConstantsImpl implements EsaConstants {

	/**
	 * Not final, so a subclass or other code in this package may reassign it. The final fields
	 * below copy its value when the class is initialised, so a later change alters only what
	 * getSecurityPath returns.
	 */
	protected static String securityPath = "/c/security/";
	
	private static final String securityEsaPath = securityPath + "esa/";
	private static final String securityIpSecPath = securityPath + "ipsec/";
	
	private static final String securityFilePath = securityPath + "security.cfg";

	private static final String esaStateFilePath = securityPath + "esa.state";
	
	private static final String esaIpsecStateFilePath = securityPath + "esa_ipsec.state";

	private static final String esaResetFilePath = securityPath + "esa.reset";

	private static final String esaInstallFilePath = securityPath + "esa.install";

	/**
	 * The only path not rooted at securityPath.
	 */
	private static final String esaResultFilePath = "/c/logfiles/security/ESA_LOG.log";

	private static final String localUserDbFilePath = securityPath + "userdb.xml.p7";

	private static final String localAuthorizationFilePath = securityPath + "authorizations.xml.p7";
	
	private static final String sshHostRsaKeyFilePath = securityPath + "ssh_host_rsa_key.pub";

	private static final String trustedCertsFilePath = securityPath + "trustedCerts/";
	
	/**
	 * Example: trustedCertsFilePath is /c/security/trustedCerts/, so this resolves to
	 * /c/security/trustedCerts/local_aa_db_file_signers/.
	 */
	private static final String localAaDbFileSignersPath = trustedCertsFilePath + "local_aa_db_file_signers/";
	
	private static final String corbaPeersPath = trustedCertsFilePath + "corba_peers/";

	private static final String aAServersPath = trustedCertsFilePath + "aa_servers/";

	@Override
	public String getAAServersPath() {
		return aAServersPath;
	}

	@Override
	public String getCorbaPeersPath() {
		return corbaPeersPath;
	}

	@Override
	public String getEsaResetFilePath() {
		return esaResetFilePath;
	}

	@Override
	public String getEsaInstallFilePath() {
		return esaInstallFilePath;
	}

	@Override
	public String getEsaResultFilePath() {
		return esaResultFilePath;
	}

	@Override
	public String getEsaStateFilePath() {
		return esaStateFilePath;
	}

	@Override
	public String getEsaIpsecStateFilePath() {
		return esaIpsecStateFilePath;
	}
	
	@Override
	public String getLocalAaDbFileSignersPath() {
		return localAaDbFileSignersPath;
	}

	@Override
	public String getLocalAuthorizationFilePath() {
		return localAuthorizationFilePath;
	}

	@Override
	public String getLocalUserDbFilePath() {
		return localUserDbFilePath;
	}

	@Override
	public String getSecurityFilePath() {
		return securityFilePath;
	}

	@Override
	public String getSecurityPath() {
		return securityPath;
	}

	@Override
	public String getSecurityEsaPath() {
		return securityEsaPath;
	}
	
	@Override
	public String getSecurityIpSecPath() {
		return securityIpSecPath;
	}
	
	@Override
	public String getTrustedCertsFilePath() {
		return trustedCertsFilePath;
	}

	@Override
	public String getSshHostRsaKeyFilePath() {
		return sshHostRsaKeyFilePath;
	}

	@Override
	public int getDefaultSleepTime() {
		// Constant returned on every call; no configuration is read.
		return 1000;
	}

	@Override
	public int getDefaultRetryCount() {
		return 120;
	}
}
