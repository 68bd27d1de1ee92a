/*
 * Declares the file and directory locations and the sleep and retry defaults that the security
 * activation code reads. EsaConstantsFactory hands out one implementation of it: EsaConstantsImpl,
 * unless setInstance installed another.
 */
package se.elnolia.security.cppsec.esa.wrapper;

public interface EsaConstants {

	public abstract String getCorbaPeersPath();

	public abstract String getAAServersPath();

	public abstract String getEsaResetFilePath();

	public abstract String getEsaInstallFilePath();

	public abstract String getEsaResultFilePath();

	public abstract String getEsaStateFilePath();

	public abstract String getEsaIpsecStateFilePath();

	public abstract String getLocalAaDbFileSignersPath();

	public abstract String getLocalAuthorizationFilePath();

	public abstract String getLocalUserDbFilePath();

	public abstract String getSecurityFilePath();

	public abstract String getSecurityPath();

	public abstract String getSecurityEsaPath();
	
	public abstract String getSecurityIpSecPath();

	public abstract String getTrustedCertsFilePath();

	public abstract String getSshHostRsaKeyFilePath();
	
	/**
	 * Only an int is promised here; EsaConstantsImpl returns 1000 for the sleep time and 120 for
	 * the retry count.
	 */
	public abstract int getDefaultSleepTime();
	
	public abstract int getDefaultRetryCount();
}
