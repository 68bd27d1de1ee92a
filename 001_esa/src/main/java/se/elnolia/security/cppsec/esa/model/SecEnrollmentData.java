package se.elnolia.security.cppsec.esa.model;

/**
 * The Security Level 2 enrollmentData as defined in SecurityConfigurationFile.
 */
public interface SecEnrollmentData extends EnrollmentData
{
	/**
	 * Returns the rollback timeout value.
	 * @return rollbackTimeout.
	 */
	Integer getRollbackTimeout();

}
