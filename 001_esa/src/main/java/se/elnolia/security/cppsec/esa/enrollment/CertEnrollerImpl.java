package se.elnolia.security.cppsec.esa.enrollment;

import se.elnolia.security.cppsec.esa.EsaDataVerification;
import se.elnolia.security.cppsec.esa.SecurityActivationException;
import se.elnolia.security.cppsec.esa.cipher.EsaCipher;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.DataChallengePassword;
import se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData;
import se.elnolia.security.cppsec.esa.model.SecEnrollmentData;

/**
 * Base implementation shared by the certificate enrollers.
 */

public abstract class CertEnrollerImpl implements CertEnroller {
	/**
	 * Set by subclasses when an enrollment is started and cleared when the wait completes;
	 * waitForCertEnrollment does nothing while it is false.
	 */
	protected boolean isEnrolling = false;
	protected String integrationCode = null;
	/**
	 * Stays empty when the enrollment mode deciphers no challenge password, and that value is
	 * still passed on to the struct and the state comparison.
	 */
	protected String enrollmentOtp = "";
	protected final EsaReportLogger reportLogger = EsaReportLogger.getInstance();

	private final EsaMessageSender messageSender;
	protected EsaDataVerification esaDataVerification=null;
	
	/**
	 * messageSender is private here, so each subclass keeps its own reference to the same sender.
	 */
	protected CertEnrollerImpl(final EsaMessageSender messageSender) {
		super();
		esaDataVerification= new EsaDataVerification();
		this.messageSender = messageSender;
	}

	/**
	 * Check if state is enrolling
	 * 
	 * @return True if enrolling
	 */

	public final boolean isEnrolling() {
		return isEnrolling;
	}

	/**
	 * Sets the Integration code.
	 * 
	 * @param integrationCode
	 *            String value. Can be compared to that of a password.
	 */
	public final void setIntegrationCode(final String integrationCode) {
		this.integrationCode = integrationCode;
	}
	
    /**
     * Sets the enrollment data
     * 
     * @param enrollData
     *            the enrollmentData that will be used to create struct data
     */
	public void setEnrollmentData(final IpSecEnrollmentData enrollData)
	{
	}

    /**
     * Sets the enrollment data
     * 
     * @param enrollData
     *            the enrollmentData that will be used to create struct data
     */
	public void setEnrollmentData(final SecEnrollmentData enrollData)
	{
	}

    /**
     * Checks whether the current enrollment data should be overwritten.
     * 
     * @return True when no enrollment data was found or state file could not be compared.
     *          False when same enrollment data exists in state file.
     */
    public final boolean overwriteCurrentEnrollmentData(final String password, String EsaStateFilePath) {
        // Defaults to true so that an exception during the comparison leads to a new enrollment
        // instead of skipping it.
        boolean overwriteCurrentEnrollmentData = true;
        try {
        	overwriteCurrentEnrollmentData = esaDataVerification.checkCurrentEnrollmentData(password, EsaStateFilePath);
        } catch (final SecurityActivationException e) {
            // In case of error overwrites current enrollment data
            EsaReportLogger.getInstance().logMessage("Could not compare with previous ipsec enrollment data due to exception.");
        }
    	return overwriteCurrentEnrollmentData;
    }

	/**
	 * Creates a One Time Password that is used in the enrollment.
	 * 
	 * @throws CertEnrollmentException
	 *             when unable to decrypt
	 */
	protected void createEnrollmentOtp(final DataChallengePassword dataChallengePassword)
			throws CertEnrollmentException {
        reportLogger.logMessage("Deciphering the Enrollment Challenge Password");

        try {
                final byte[] decryptedChallengePassword = EsaCipher
                                .getInstance().decipherData(dataChallengePassword.getEncryptedContent(),
                                                            integrationCode);

                // Decoded with the platform default charset.
                enrollmentOtp = new String(decryptedChallengePassword);
        } catch (final SecurityActivationException e) {
                throw new CertEnrollmentException("Unable to dechiper the One Time Password.",e);
        }
	}

}
