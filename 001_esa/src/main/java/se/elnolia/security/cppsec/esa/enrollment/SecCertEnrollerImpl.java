/*
 * Runs one security certificate enrollment: setEnrollmentData and setIntegrationCode, then enroll,
 * then waitForCertEnrollment. The flow matches the IpSec enroller, with two differences. enroll
 * does not check its inputs, so without enrollment data it fails with a NullPointerException when
 * reading the time limit. Whether to enroll depends only on comparing the password with the
 * security state file, not on an existing certificate.
 */
package se.elnolia.security.cppsec.esa.enrollment;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.security.mom.StructEnrollmentData;
import se.elnolia.security.cppsec.esa.NodeSecurityHandler;
import se.elnolia.security.cppsec.esa.NodeSecurityHandlerFactory;
import se.elnolia.security.cppsec.esa.SecurityActivationException;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.SecEnrollmentData;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;

/**
 * Handles the certificate enrollment for the CertEnroller Factory.
 */
public class SecCertEnrollerImpl extends CertEnrollerImpl {

	private NodeSecurityHandler nodeSecurityHandler;
	private SecEnrollmentData enrollData = null;

	private final EsaMessageSender messageSender;

	public SecCertEnrollerImpl(final EsaMessageSender messageSender) {
		super(messageSender);
		this.messageSender = messageSender;
		nodeSecurityHandler = NodeSecurityHandlerFactory
				.getNodeSecurityHandler(messageSender);
	}

	/**
	 * Initiates the certificate enrollment.
	 * 
	 * @throws CertEnrollmentException
	 *             .
	 */
	public void enroll() throws CertEnrollmentException {

		Struct certEnrollStruct = null;
		// Passed as the rollback timeout field of the enrollment struct.
		final int rollbackTimeOut = 0; // by default no rollback timer will be
										// set

		// Time to wait for certificate enrollment to complete
		final int timeLimit = enrollData.getEnrollmentTimeLimit();

		EsaReportLogger.getInstance().logMessage("SEC:Initiating certificate enrollment.");
		messageSender.sendMessage("Initiating certificate enrollment.");
		try {
			// In other modes enrollmentOtp keeps its earlier value: "" at first, or null after a
			// completed wait.
			if ((enrollData.getEnrollmentMode().intValue() == 0)
					|| enrollData.getEnrollmentMode().intValue() == 2) {
				createEnrollmentOtp(enrollData.getDataChallengePassword());
			}

			// The logged fields have no separators between values and leave out the one-time
			// password.
			EsaReportLogger.getInstance().logMessage("SEC: Creating struct with members. CAFingerprint: " + enrollData.getCAFingerprint() +
					"EnrollmentServerURL: " + enrollData.getEnrollmentServerURL() +
					"DistinguishName: " + enrollData.getDistinguishedName() +
					"RollbackTimeOut: " + rollbackTimeOut +
					"EnrollmentMode: " + enrollData.getEnrollmentMode().intValue() +
					"KeyLength: " + enrollData.getKeyLength().intValue() +
					"CertificateAuthorityDN: " + enrollData.getCertificateAuthorityDn());

			certEnrollStruct = StructEnrollmentData.createStruct(
					enrollData.getCAFingerprint(),
					enrollData.getEnrollmentServerURL(),
					enrollData.getDistinguishedName(), enrollmentOtp,
					rollbackTimeOut, enrollData.getEnrollmentMode(),
					enrollData.getKeyLength(),
					enrollData.getCertificateAuthorityDn());

			// Enrolls when no matching data is stored or the comparison failed; otherwise
			// isEnrolling stays false and the wait becomes a no-op.
			if (overwriteCurrentEnrollmentData(enrollmentOtp, EsaConstantsFactory.getEsaConstants().getEsaStateFilePath())) {
				isEnrolling = true;

				// init enrollment
				nodeSecurityHandler.setEnrollmentTimeLimit(timeLimit);
				nodeSecurityHandler.initiateCertificateEnrollment(certEnrollStruct);
			}

		} catch (final SecurityActivationException e) {
			// Clearing the flag makes a later waitForCertEnrollment do nothing after a failed
			// start.
			isEnrolling = false;
			throw new CertEnrollmentException(
					"Action InitCertEnrollment failed.", e);
		}
		// Also logged and sent when enrollment was skipped.
		EsaReportLogger.getInstance().logMessage("SEC:Initiated certificate enrollment.");
		messageSender.sendMessage("Initiated certificate enrollment.");
	}

	/**
	 * Sets the enrollment data
	 * 
	 * @param enrollData
	 *            the enrollmentData that will be used to create struct data
	 */
	public void setEnrollmentData(final SecEnrollmentData enrollData) {
		this.enrollData = enrollData;
	}

	/**
	 * Waits until the enrollment is done.
	 * 
	 * @throws CertEnrollmentException
	 */
	public void waitForCertEnrollment() throws CertEnrollmentException {
		if (isEnrolling) {
			try {
				nodeSecurityHandler.waitForCertEnrollment();
		        // The state file is written only after the wait returns; the next enroll compares
		        // against it.
		        esaDataVerification.writeStateFile(enrollmentOtp);
				enrollmentOtp = null;

				messageSender
						.sendMessage("Certificate enrollment is completed.");
				EsaReportLogger.getInstance().logMessage("SEC:Certificate enrollment is completed.");
				// Cleared only on success; if the wait throws, the flag stays true and the
				// password is kept.
				isEnrolling = false;
			} catch (final SecurityActivationException e) {
				throw new CertEnrollmentException(e);
			}
		}
	}

}
