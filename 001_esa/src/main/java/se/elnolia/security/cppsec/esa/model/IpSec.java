package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the IPSec data content in SecurityConfigurationFile.
 */
public interface IpSec
{
    /**
     * Returns the userLabel.
     *
     * @return userLabel. 
     */
	String getUserLabel();

	/**
	 * Returns the ipsecEnrollmentData.
	 *
	 * @return IpSecEnrollmentData. 
	 */
	IpSecEnrollmentData getEnrollmentData();

	/**
	 * Returns the ipsecFiles.
	 *
	 * @return IpSecFiles. 
	 */
	IpSecFiles getFiles();

	/**
	 * Returns the autoUpdateCertEnrollmentServer.
	 *
	 * @return autoUpdateCertEnrollmentServer. 
	 */
	String getAutoUpdateCertEnrollmentServer();

	/**
	 * Returns the certExpirWarnTime.
	 *
	 * @return certExpirWarnTime. 
	 */
	Integer getCertExpirWarnTime();

	/**
	 * Returns the type.
	 *
	 * @return type
	 */
	String getType();
}
