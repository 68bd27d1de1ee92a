package se.elnolia.security.cppsec.esa.model;

/**
 * The IPSec enrollmentData as defined in SecurityConfigurationFile.
 */
public interface IpSecEnrollmentData extends EnrollmentData
{
	/**
	 * Returns the subjectAltName type.
	 * @return subjectAltNameType.
	 */
	Integer getSubjectAltNameType();

	/**
	 * Returns the subjectAltName.
	 * @return subjectAltName.
	 */
	String getSubjectAltName();
}
