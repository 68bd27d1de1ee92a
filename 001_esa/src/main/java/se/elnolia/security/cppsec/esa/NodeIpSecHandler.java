package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.security.cppsec.esa.model.IpSec;

/**
 * Used by IpSecInstallationImpl in this order: set the LDN if given, verifyPreconditions,
 * clearPreviousIpSecConfiguration, installTrustedCertificates, then waitForInstallTrustedCerts
 * with the number of structs passed, and finally setIpSecMoAttributes.
 * clearPreviousIpSecConfiguration is also called from cleanup after a failure or reset.
 */
public interface NodeIpSecHandler {

	/**
	 * Field names of the account info struct built by
	 * IpSecInstallationImpl.createLocalAccountInfo.
	 */
	public static final String ACCOUNT_INFO_PASSWORD = "password";

	public static final String ACCOUNT_INFO_REMOTE_HOST = "remoteHost";

	public static final String ACCOUNT_INFO_USERID = "userID";

	/**
	 * Ensures that the cell configuration is ready to receive its initial 
	 * IPSEC/SSH configuration predefined parameters. Typically this means
	 * that specified MO exist.
	 * @throws IpSecInstallationException In case of MoAccess issues
	 */
	void verifyPreconditions() throws IpSecInstallationException;

	/**
	 * Start installation of zero or more trusted certificates.
	 */
	void installTrustedCertificates(Struct[] params, Struct[] accountInfo)
		throws IpSecInstallationException;

	/**
	 * Wait until as many certs as expected gets installed successfully
	 */
	void waitForInstallTrustedCerts(int numberOfCerts) throws IpSecInstallationException;

	
	/**
	 * Delete all lcgIPsec managed objects, if any.
	 * @throws IpSecInstallationException In case of deletion issues
	 */
	void clearPreviousIpSecConfiguration()throws IpSecInstallationException;

	/**
	 * Method for start of enrolling a new CMP certificate
	 * @param certParamStruct struct conforming to struct StructCertEnroll
	 * @throws IpSecInstallationException 
	 */
	void initiateCertificateEnrollment(Struct certParamStruct)
			throws IpSecInstallationException;

	/**
	 *  Method for processing of enrollment completion for previous call to method initiateCertificateEnrollment.
	 *  @param timeout a time in milliseconds for how long to wait for completion
	 *  @throws IpSecInstallationException
	 */
	void waitForCertEnrollment(int timeout) throws IpSecInstallationException;

	/**
	 *  This method retrieves info from LcgIPSec MO after an ipSec installation, with additional enrollment.
	 *  @throws IpSecInstallationException
	 *  @throws SecurityActivationException 
	 *  @return A struct containing fingerprint and serialNumber for the active ipsec configuration
	 */
	Struct getIpSecCertInfo() throws IpSecInstallationException,
			SecurityActivationException;

	/**
	 *  This method set the IPSecMoLdn
	 */
	void setIpSecMoLdn(String moLdn) throws IpSecInstallationException;

	/**
	 * Set IPSec Managed Object attribute values
	 *
	 * @param ipSec - <code>IpSec</code>
	 *
	 * @throws IpSecInstallationException
	 * @throws IpSecInstallationInputException
	 *
	 */
	void setIpSecMoAttributes(IpSec ipSec)
			throws IpSecInstallationException,
			IpSecInstallationInputException;

	/**
	 * Method checking presence of a valid ipsec certificate
	 */
	boolean validCertificateExists() throws IpSecInstallationException;

	/**
	 * install passes the caller's username, and cleanup passes an empty string.
	 */
	void setUserName(String string);
}
