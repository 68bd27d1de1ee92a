package se.elnolia.security.cppsec.esa.model;

/**
 * Common Level 2, SEC and IPSec certificate enrollment data as defined in SecurityConfigurationFile.
 */
public interface EnrollmentData
{
	/**
	 * Returns the CA fingerprint to the certificate enrollment authority.
	 * @return caFingerprint.
	 */
	String getCAFingerprint();

	/**
	 * Returns the data challenge password.
	 * @return dataChallengePassword.
	 */
	DataChallengePassword getDataChallengePassword();

	/**
	 * Returns the Distinguished Name.
	 * @return distinguishedName.
	 */
	String getDistinguishedName();

	/**
	 * Returns the enrollment server URL.
	 * @return enrollmentServerURL.
	 */
	String getEnrollmentServerURL();

	/**
	 * Returns the enrollment mode.
	 * @return enrollmentMode.
	 */
	Integer getEnrollmentMode();

	/**
	 * Returns the certificate authority Distinguished Name.
	 * @return certificateAuthorityDn.
	 */
	String getCertificateAuthorityDn();

	/**
	 * Returns the key length.
	 * @return keyLength.
	 */
	Integer getKeyLength();

	/**
	 * Returns the enrollment time limit.
	 * @return enrollmentTimeLimit.
	 */
	Integer getEnrollmentTimeLimit();
}
