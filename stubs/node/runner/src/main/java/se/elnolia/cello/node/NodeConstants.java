/*
 * Every path hangs off two absolute prefixes ending in a slash, the folder's security/ and
 * logfiles/security/; the sleep time and retry count are fixed at 1000 and 120.
 */
package se.elnolia.cello.node;

import java.io.File;

import se.elnolia.security.cppsec.esa.wrapper.EsaConstants;

/**
 * The node's file locations for 001_esa, laid out as on the node (/c/security/..., /c/logfiles/...)
 * but under a folder of this machine.
 */
class NodeConstants implements EsaConstants {

	private final String securityPath;
	private final String logPath;

	NodeConstants(File nodeFolder) {
		securityPath = new File(nodeFolder, "security").getAbsolutePath() + "/";
		logPath = new File(nodeFolder, "logfiles/security").getAbsolutePath() + "/";
	}

	public String getSecurityPath() {
		return securityPath;
	}

	public String getSecurityEsaPath() {
		return securityPath + "esa/";
	}

	public String getSecurityIpSecPath() {
		return securityPath + "ipsec/";
	}

	public String getSecurityFilePath() {
		return securityPath + "security.cfg";
	}

	public String getEsaStateFilePath() {
		return securityPath + "esa.state";
	}

	public String getEsaIpsecStateFilePath() {
		return securityPath + "esa_ipsec.state";
	}

	public String getEsaResetFilePath() {
		return securityPath + "esa.reset";
	}

	public String getEsaInstallFilePath() {
		return securityPath + "esa.install";
	}

	public String getEsaResultFilePath() {
		return logPath + "ESA_LOG.log";
	}

	public String getLocalUserDbFilePath() {
		return securityPath + "userdb.xml.p7";
	}

	public String getLocalAuthorizationFilePath() {
		return securityPath + "authorizations.xml.p7";
	}

	public String getSshHostRsaKeyFilePath() {
		return securityPath + "ssh_host_rsa_key.pub";
	}

	public String getTrustedCertsFilePath() {
		return securityPath + "trustedCerts/";
	}

	public String getLocalAaDbFileSignersPath() {
		return getTrustedCertsFilePath() + "local_aa_db_file_signers/";
	}

	public String getCorbaPeersPath() {
		return getTrustedCertsFilePath() + "corba_peers/";
	}

	public String getAAServersPath() {
		return getTrustedCertsFilePath() + "aa_servers/";
	}

	public int getDefaultSleepTime() {
		return 1000;
	}

	public int getDefaultRetryCount() {
		return 120;
	}
}
