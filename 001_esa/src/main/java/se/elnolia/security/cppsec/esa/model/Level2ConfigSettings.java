package se.elnolia.security.cppsec.esa.model;

import java.util.List;

/**
 * Encapsulates the level2ConfigSettings content in SecurityConfigurationFile.
 */
public interface Level2ConfigSettings
{
    /**
     * Returns the List of Logon ServerAddresses.
     *
     * @return List of LogonServerAddresses. 
     */
	List getLogonServerAddresses();	

	/**
	 * Returns the CertExpirWarnTime.
	 *
	 * @return certExpirWarnTime. 
	 */
	Integer getCertExpirWarnTime();	

	/**
	 * Returns the installTrustedCertDuration.
	 *
	 * @return installTrustedCertDuration. 
	 */	
	Integer getInstallTrustedCertDuration();	

	/**
	 * Returns the autoUpdateCertEnrollmentServer.
	 *
	 * @return autoUpdateCertEnrollmentServer. 
	 */
	String getAutoUpdateCertEnrollmentServer();
}
