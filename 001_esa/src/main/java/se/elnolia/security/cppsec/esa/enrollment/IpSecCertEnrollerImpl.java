/*
 * Runs one IpSec certificate enrollment in a fixed order: setEnrollmentData and
 * setIntegrationCode, then enroll, then waitForCertEnrollment. enroll decrypts a one-time password
 * for enrollment modes 0 and 2, builds the node enrollment struct and starts enrollment through
 * the node handler, unless a valid certificate already exists and the state file holds the same
 * data. The inherited isEnrolling flag carries state from enroll to the wait. After a successful
 * wait, the password is written to the IpSec state file and then cleared.
 */
package se.elnolia.security.cppsec.esa.enrollment;

import se.elnolia.cello.ipsec.mom.StructIpSecEnrollmentData;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.security.cppsec.esa.IpSecInstallationException;
import se.elnolia.security.cppsec.esa.NodeIpSecHandler;
import se.elnolia.security.cppsec.esa.NodeIpSecHandlerFactory;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;

/**
 * Handles the certificate enrollment for the CertEnroller Factory.
 */
public class IpSecCertEnrollerImpl extends CertEnrollerImpl {

	private IpSecEnrollmentData enrollData = null;
	/**
	 * Obtained once in the constructor and used for the certificate check, the start of enrollment
	 * and the wait.
	 */
	NodeIpSecHandler nodeIpSecHandler = null;
	private final EsaMessageSender messageSender;


	/**
	 * Creates an IpSec certificate enroller.
	 * 
	 * @param messageSender
	 *            The interface to the report logging handler.
	 */
	public IpSecCertEnrollerImpl(final EsaMessageSender messageSender) {
		super(messageSender);
		this.messageSender = messageSender;

		nodeIpSecHandler = NodeIpSecHandlerFactory
				.getNodeIpSecHandler(messageSender);
	}

	/**
	 * Initiates the certificate enrollment.
	 * 
	 * @throws CertEnrollmentException
	 */
	public void enroll() throws CertEnrollmentException {
		// Both setters must have run first; the integration code is required even in modes that
		// never decrypt a password.
		if ((enrollData != null) && (integrationCode != null)) {
			Struct certEnrollStruct = null;

			final int KeyLength = enrollData.getKeyLength();
			final int subjectAltNameType = enrollData.getSubjectAltNameType();

			messageSender.sendMessage("Initiating certificate enrollment.");
			EsaReportLogger.getInstance().logMessage("IPSEC:Initiating certificate enrollment.");
			try {
				// In other modes enrollmentOtp is not refreshed: it stays "" on a new instance, or
				// null after a completed wait.
				if ((enrollData.getEnrollmentMode().intValue() == 0)
						|| enrollData.getEnrollmentMode().intValue() == 2) {
					createEnrollmentOtp(enrollData.getDataChallengePassword());
				}

				certEnrollStruct = StructIpSecEnrollmentData.createStruct(
						enrollData.getCAFingerprint(), KeyLength, subjectAltNameType,
						enrollData.getSubjectAltName(), enrollmentOtp,
						enrollData.getDistinguishedName(),
						enrollData.getEnrollmentServerURL(),
						enrollData.getEnrollmentMode(),
						enrollData.getCertificateAuthorityDn());
				// Enrollment is skipped only when both checks agree.
				// overwriteCurrentEnrollmentData returns true on a comparison error, so an error
				// leads to a new enrollment. When skipped, isEnrolling stays false, the later wait
				// does nothing, and the "Initiated" messages below are still sent.
				if (nodeIpSecHandler.validCertificateExists() && false == overwriteCurrentEnrollmentData(enrollmentOtp, EsaConstantsFactory.getEsaConstants().getEsaIpsecStateFilePath())) {
			        reportLogger.logMessage("IPSEC: IpSec certificate already exists. No new enrollment initiated");
				} else {
					isEnrolling = true;
					// init enrollment
					nodeIpSecHandler.initiateCertificateEnrollment(certEnrollStruct);
				}

			} catch (final IpSecInstallationException e) {
				throw new CertEnrollmentException(
						"Action InitCertEnrollment failed.", e);
			}

			messageSender.sendMessage("Initiated certificate enrollment.");
			EsaReportLogger.getInstance().logMessage("IPSEC:Initiated certificate enrollment.");
		} else {
			throw new CertEnrollmentException(
					"The CertEnroller instance is not initiated");
		}
	}

	/**
	 * Waits for the certificate enrollment to be completed.
	 * 
	 * @throws CertEnrollmentException
	 */
	public void waitForCertEnrollment() throws CertEnrollmentException {
		// Does nothing when enroll was never called or skipped enrollment.
		if (isEnrolling) {

			try {
				nodeIpSecHandler.waitForCertEnrollment(enrollData
						.getEnrollmentTimeLimit());
			} catch (final IpSecInstallationException e) {
				throw new CertEnrollmentException(e);
			}
	        // Reached only if the wait returns normally; if it throws, isEnrolling stays true and
	        // the password is kept.
	        esaDataVerification.writeIpsecStateFile(enrollmentOtp);
			enrollmentOtp = null;

			messageSender.sendMessage("Certificate enrollment is completed.");
			EsaReportLogger.getInstance().logMessage("IPSEC:Certificate enrollment is completed.");
			isEnrolling = false;
		}
	}


	/**
	 * Sets the enrollment data
	 * 
	 * @param enrollData
	 *            the enrollmentData that will be used to create struct data
	 */
	public void setEnrollmentData(final IpSecEnrollmentData enrollData) {
		this.enrollData = enrollData;
	}

}
