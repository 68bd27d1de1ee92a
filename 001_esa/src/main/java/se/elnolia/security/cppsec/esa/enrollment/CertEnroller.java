package se.elnolia.security.cppsec.esa.enrollment;

import se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData;
import se.elnolia.security.cppsec.esa.model.SecEnrollmentData;

/**
 * The enrolls the certificate
 */
public interface CertEnroller {

    /**
     * Waits until the enrollment is done.
     * 
     * @throws CertEnrollmentException
     *             . If an exception while waiting for certificate enrollment is
     *             called.
     */
    public void waitForCertEnrollment() throws CertEnrollmentException;

    /**
     * Initiates the certificate enrollment.
     * 
     * @throws CertEnrollmentException
     *             .
     */
    public void enroll() throws CertEnrollmentException;

    /**
     * Check if state is enrolling
     * 
     * @return True if enrolling
     */
    public boolean isEnrolling();

    /**
     * Sets the Integration code.
     * 
     * @param integrationCode
     *            String value. Can be compared to that of a password.
     */
    public void setIntegrationCode(final String integrationCode);

    /**
     * Sets the enrollment data
     * 
     * @param enrollData
     *            the enrollmentData that will be used to create struct data
     */
    public void setEnrollmentData(final IpSecEnrollmentData enrollData);

    /**
     * Sets the enrollment data
     * 
     * @param enrollData
     *            the enrollmentData that will be used to create struct data
     */
    public void setEnrollmentData(final SecEnrollmentData enrollData);
}
