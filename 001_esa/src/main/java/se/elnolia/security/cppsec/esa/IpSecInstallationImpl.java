/*
 * Drives an IPsec installation from an initial security configuration file. install stores the
 * integration code and user, checks preconditions, then parses and verifies the file against the
 * supplied logical name. It then clears any earlier IPsec configuration and can start certificate
 * enrollment, install trusted peer certificates, set the IPsec MO attributes and wait for
 * enrollment. Node work goes through a NodeIpSecHandler, enrollment through a CertEnroller, and
 * certificate contents through an encrypted storage manager that deciphers them into files. Parsed
 * data, integration code, user name and the expected certificate count are kept in fields between
 * calls, so buildEnrollmentCertInfo needs a prior parse.
 */
package se.elnolia.security.cppsec.esa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.elnolia.cello.ipsec.mom.StructIpSecCertSpec;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;
import se.elnolia.security.cppsec.esa.checksum.IpSecChecksumCalculator;
import se.elnolia.security.cppsec.esa.encryptedcontent.EncryptedContentStorageMgr;
import se.elnolia.security.cppsec.esa.enrollment.CertEnroller;
import se.elnolia.security.cppsec.esa.enrollment.CertEnrollerFactory;
import se.elnolia.security.cppsec.esa.enrollment.CertEnrollmentException;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.CertFile;
import se.elnolia.security.cppsec.esa.model.IpSec;
import se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData;
import se.elnolia.security.cppsec.esa.model.IpSecFiles;
import se.elnolia.security.cppsec.esa.model.MetaData;
import se.elnolia.security.cppsec.esa.model.SecConfData;
import se.elnolia.security.cppsec.esa.model.SecurityConfigurationModel;
import se.elnolia.security.cppsec.esa.model.Validators;
import se.elnolia.security.cppsec.esa.parser.IscfDataFinder;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * Installs the IPsec configuration described in an ISCF.
 */
public class IpSecInstallationImpl implements IpSecInstallation {
	/** The ESA interface to Node/Cello functionality */
	private final NodeIpSecHandler nodeIpSecHandler;

	/**
	 * Holds one account struct with password, remote host and user ID, sent with each
	 * trusted-certificate install request; rebuilt on every install.
	 */
	protected Struct[] accountInfo = null;

	/**
	 * Used both to verify the ISCF and to decipher certificate contents; cleanup sets it back to
	 * null.
	 */
	protected String myIntegrationCode;

	private final static String FILENAME_IPSEC = "ipsecca";

	protected final EncryptedContentStorageMgr encryptedContentStorageMgr;

	/** For logging */
	protected final EsaReportLogger reportLogger = EsaReportLogger.getInstance();

	/**
	 * Number of trusted certificates the node must confirm before install goes on; set from the
	 * list size when certificates are sent and put back to 1 by cleanup.
	 */
	protected int expectedNumberOfCerts = 1;

	protected boolean doInstallLAAD = false;

	/**
	 * Set only by parseIscf and read by install and buildEnrollmentCertInfo.
	 */
	protected SecConfData securityConfData;

	private final EsaDataVerification esaDataVerification;

	/**
	 * Kept across calls so reset can see whether an enrollment started by install is still
	 * running.
	 */
	private CertEnroller certEnroller;

	private final static String LOOPBACK_ADDRESS = "127.0.0.1";

	private final static String DUMMY_NODE_PASSWORD = "x";

	private final MessageLogWrapper logger = MessageLogWrapperFactory
			.getLogger(getClass());

	protected String myUsername;

	private EsaMessageSender messageSender;

	/**
	 * All collaborators share one message sender built from the event handler, so the node handler
	 * and the enroller report progress through the same channel.
	 */
	protected IpSecInstallationImpl(final EsaMessageHandler eventHandler) {
		reportLogger
				.logMessage("IpSecInstallationImpl() is called by application.");

		messageSender = new EsaMessageSender(eventHandler);

		nodeIpSecHandler = NodeIpSecHandlerFactory
				.getNodeIpSecHandler(messageSender);

		esaDataVerification = new EsaDataVerification();

		encryptedContentStorageMgr = new EncryptedContentStorageMgr("ipsec");

		certEnroller = CertEnrollerFactory
				.createIpSecCertEnroller(messageSender);
		reportLogger.logMessage("IpSecInstallationImpl() gracefully returned.");

		reportLogger.closeLog();

		logger.traceReturn("IpSecInstallationImpl()");
	}

	/**
	 * Calculate the ipsec checksum for the applied actions
	 * 
	 * @return the checksums
	 * @throws IpSecInstallationException
	 */
	public IpSecChecksums calculateChecksums()
			throws IpSecInstallationException {
		// A new calculator is made on each call; no field of this object feeds into it.
		return new IpSecChecksumCalculator().calculateIpSecChecksum();
	}

	/**
	 * Sets the IPsec MO LDN and installs the configuration.
	 * 
	 * @param path
	 * @param integrationCode
	 *            (i25)
	 * @param userName
	 *            (i25)
	 * @param logicalName
	 *            (i25) logicalName of the node
	 * @param ipsecMoLdn
	 * @return
	 */
	public IpSecReturnVal install(String path, String integrationCode,
			String userName, String logicalName, String ipsecMoLdn)
			throws IpSecInstallationException, IpSecInstallationInputException {
		// The LDN is handed to the node handler before the four-argument install makes any node
		// call.
		nodeIpSecHandler.setIpSecMoLdn(ipsecMoLdn);
		return install(path, integrationCode, userName, logicalName);
	}

	/**
	 * Installs the IPsec configuration from the ISCF.
	 * 
	 * @param path
	 * @param integrationCode
	 *            (i25)
	 * @param userName
	 *            (i25)
	 * @param logicalName
	 *            (i25) logicalName of the node
	 * @return
	 */
	public IpSecReturnVal install(String path, String integrationCode,
			String userName, String logicalName)
			throws IpSecInstallationException, IpSecInstallationInputException {

		reportLogger.setSafeLogging(false);

		reportLogger
				.logMessage("IpSecInstallation.install() called by user "
						+ userName + ". Path to ISCF: " + path);

		myIntegrationCode = integrationCode;

		myUsername = userName;
		nodeIpSecHandler.setUserName(userName);
		// Must follow the assignment of myUsername, because the account struct copies the user
		// name as its user ID; calling it earlier would store the previous or null name.
		createLocalAccountInfo();

		// Runs before parsing, so a missing integration code or user name, or a node that is not
		// ready, fails before anything on the node is changed.
		verifyPreconditions(true);

		parseIscf(path);

		verifyCorrectNode(logicalName, securityConfData.getMetaData()
				.getLogicalName());

		verifyIscf(securityConfData.getValidators(), securityConfData
				.getMetaData(), path);

		// The earlier configuration is removed before the IPsec section is even looked at, so a
		// file without one still leaves the node with none. Failures up to here propagate without
		// calling cleanup.
		nodeIpSecHandler.clearPreviousIpSecConfiguration();

		final IpSec ipSecData = securityConfData.getIpSecData();

		if (ipSecData != null) {
			final IpSecFiles files = ipSecData.getFiles();

			// Cert enrollment step 1/2 -- step 2/2 below
			final IpSecEnrollmentData enrollmentData = ipSecData
					.getEnrollmentData();
			try {
				if (enrollmentData != null) {
					// Enrollment is only started here; its end is awaited after the MO attributes
					// are set.
					certEnroller.setEnrollmentData(enrollmentData);
					certEnroller.setIntegrationCode(myIntegrationCode);
					certEnroller.enroll();
				} else {
					reportLogger
							.logMessage("No ipSecEnrollment data defined. Ignoring certificate enrollment");
				}
				// Raw list of Struct objects from the peer certificate entries; stays empty when
				// the file lists none.
				final ArrayList trustedCerts = new ArrayList();

				if (files != null) {
					collectTrustedCertificates(trustedCerts, files);
				}

				installTrustedCertificates(trustedCerts);

				// Relies on the count that installTrustedCertificates just set.
				waitForInstallTrustedCerts();

				// MO attributes are set only after the node has confirmed the trusted
				// certificates.
				nodeIpSecHandler.setIpSecMoAttributes(ipSecData);

				// Wait for enrollment to finish
				certEnroller.waitForCertEnrollment();
				// Remove temporary data but keep the installed configuration
				cleanup(false);
			} catch (final IpSecInstallationException e) {
				// Every failure path removes temporary data and the installed configuration, then
				// rethrows with the original as cause; enrollment errors become installation
				// errors.
				cleanup(true);
				throw new IpSecInstallationException(
						"Exception caught during install, cleanup performed.",
						e);
			} catch (final IpSecInstallationInputException e) {
				cleanup(true);
				throw new IpSecInstallationInputException(
						"Exception caught during install, cleanup performed.",
						e);
			} catch (final CertEnrollmentException e) {
				cleanup(true);
				throw new IpSecInstallationException(
						"Exception caught during install, cleanup performed.",
						e);
			}
		} else {
			// Level 0 and no certificate info; on this path the report log is not closed.
			return new IpSecReturnValImpl(0);
		}

		reportLogger.logMessage("IPSEC: install() gracefully returned.");

		reportLogger.closeLog();

		logger.traceReturn("install()");

		// Null when there is no enrollment data, in which case the return value carries no
		// certificate list.
		final CertInfo certInfo = buildEnrollmentCertInfo();
		return new IpSecReturnValImpl(1, certInfo);
	}

	public void reset() throws IpSecInstallationException {
		reportLogger.logMessage("ipsec reset() called");

		// A running enrollment is awaited so cleanup runs after it ends; an enrollment failure is
		// only reported and reset goes on.
		if (certEnroller.isEnrolling()) {
			// reset was called while a certificate enrolment was undergoing, we
			// will wait for it to finish (the same way as install())
			messageSender
					.sendMessage("Certificate enrollment is currently in progress. Waiting for enrollment to finish.");
			reportLogger
					.logMessage("Waiting for cert enrollment at ipsec reset");
			try {
				certEnroller.waitForCertEnrollment();
			} catch (final CertEnrollmentException e) {
				messageSender
						.sendMessage("Certificate enrollment failed while waiting to reset");
			}
		}

		// Throws only when removing the node configuration failed; temporary files, user name and
		// integration code are cleared either way.
		if (!cleanup(true)) {
			reportLogger.logMessage("ipsec reset() failed");
			throw new IpSecInstallationException("Reset failed to remove the installed ipsec configuration.");
		}
		reportLogger.logMessage("ipsec reset() done");
	}

	/**
	 * Clean up any temporary data installation of IPSEC may have created.
	 * Attempt to clean up an incomplete install() and return to "the way it was
	 * before" if something failed during the IPSec installation.
	 */
	protected boolean cleanup(final boolean removeInstalledConfiguration) {
		// Returns true unless clearing the node configuration throws; that failure is logged and
		// the remaining steps still run. With false, as after a successful install, the node keeps
		// the new configuration.
		logger.traceEnter("ipsec cleanup");

		reportLogger.logMessage("Cleaning up ipsec temporary data");
		boolean cleanUpRetVal = true;

		encryptedContentStorageMgr.deleteAllFiles();

		// Delete file that states how far we got in ipsec install
		EsaDataVerification.deleteIpsecStateFile();

		// reset for next time
		expectedNumberOfCerts = 1;

		if (removeInstalledConfiguration) {
			// Ipsec installation failed, remove any configuration that has
			// been installed
			try {
				reportLogger.logMessage("Removing installed ipsec configuration");
				nodeIpSecHandler.clearPreviousIpSecConfiguration();
			} catch (final IpSecInstallationException e) {
				reportLogger
						.logMessage("Failed to clean up ipsec configuration. Exception with message:"
								+ e.getMessage());
				logger
						.trace(
								2,
								"Failed to clean up ipsec configuration. Exception with message:"
										+ e.getMessage());
				// We return false but we continue to clean up
				cleanUpRetVal = false;
			}
		}

		// Remove ipsec specific data
		myUsername = null;
		// The node handler gets an empty string here, while the field becomes null.
		nodeIpSecHandler.setUserName("");
		myIntegrationCode = null;

		logger.traceReturn("IpSecInstallation.cleanup()");

		return cleanUpRetVal;
	}

	/**
	 * Builds the single account struct from parallel field and value arrays, taking the user ID
	 * from myUsername.
	 */
	protected final void createLocalAccountInfo() {
		final String[] fields = new String[3];
		fields[0] = NodeIpSecHandler.ACCOUNT_INFO_PASSWORD;
		fields[1] = NodeIpSecHandler.ACCOUNT_INFO_REMOTE_HOST;
		fields[2] = NodeIpSecHandler.ACCOUNT_INFO_USERID;
		final String[] values = new String[3];
		values[0] = DUMMY_NODE_PASSWORD;
		values[1] = LOOPBACK_ADDRESS;
		values[2] = myUsername;
		accountInfo = new Struct[1];
		accountInfo[0] = new StructImpl(fields, values);
	}

	/**
	 * Deciphers the certificate's encrypted content with the integration code into a file and
	 * wraps its path, serial number and fingerprint in a cert spec struct. A null entry yields
	 * null, and a decipher failure becomes an input exception.
	 */
	protected Struct createCertStruct(final CertFile certData)
			throws IpSecInstallationInputException {
		String filePath = null;
		if (certData != null) {
			try {
				filePath = encryptedContentStorageMgr
						.createEncryptedContentStorage(certData
								.getEncryptedContent(), myIntegrationCode,
								"ipsecca").decipher();
				final Struct certStruct = StructIpSecCertSpec.createStruct(
						filePath, certData.getCertSerialNumber(), certData
								.getCertFingerPrint());
				reportLogger.logMessage("Created CertStruct for IpSec with "
						+ "filePath: " + filePath + ", serialNumber: "
						+ certData.getCertSerialNumber()
						+ ", certFingerprint: "
						+ certData.getCertFingerPrint() + ".");
				return certStruct;
			} catch (final SecurityActivationInputException e) {
				throw new IpSecInstallationInputException(
						"Failed to create cert structs for IpSec", e);
			}
		}
		return null;

	}

	/**
	 * Null structs are skipped, so the output can be shorter than certs; the message is logged
	 * once per struct added.
	 */
	protected void createCertStructs(final List certs,
			final List structsToCollect, final String message)
			throws IpSecInstallationInputException {
		final Iterator iterator = certs.iterator();
		while (iterator.hasNext()) {
			final CertFile certData = (CertFile) iterator.next();
			final Struct certStruct = createCertStruct(certData);
			if (certStruct != null) {
				reportLogger.logMessage(message);
				structsToCollect.add(certStruct);
			}
		}
	}

	/**
	 * Only peer certificates are collected, and they are appended to the given list.
	 */
	protected void collectTrustedCertificates(final ArrayList trustedCertificates, final IpSecFiles ipsecFiles)
			throws IpSecInstallationException, IpSecInstallationInputException {

		if (ipsecFiles != null) {
			createCertStructs(ipsecFiles.getIpSecPeerCerts(),
					trustedCertificates,
					"Preparing to install trusted certificates for IpSec Peers.");

		}
	}

	/**
	 * Start installation of zero or more trusted certificates.
	 * 
	 * Smaller helper functions for install().
	 */
	protected void installTrustedCertificates(final ArrayList arraylist)
			throws IpSecInstallationException,
			IpSecInstallationInputException {
		try {

			// An empty list sends nothing and leaves expectedNumberOfCerts unchanged.
			if (arraylist.isEmpty() == false) {
				messageSender.sendMessage("Installing trusted certificates.");
				reportLogger.logMessage("IPSEC: Installing trusted certificates.");
				final Struct trustedCertArray[] = (Struct[]) arraylist
						.toArray(new Struct[0]);
				// Example: three peer certificates give a count of 3, so the later wait asks the
				// node for three installs.
				expectedNumberOfCerts = trustedCertArray.length;
				nodeIpSecHandler.installTrustedCertificates(trustedCertArray,
						accountInfo);
				messageSender
						.sendMessage("Installation of trusted certificates initiated.");

				reportLogger
						.logMessage("IPSEC: Installation of trusted certificates initiated.");
			}
		} catch (final IpSecInstallationException e) {
			throw new IpSecInstallationException(
					"Action 'InstallTrustedCertificates' failed.", e);
		}
	}

	/**
	 * Parse the ISCF and keep its root data.
	 */
	protected void parseIscf(final String xml)
			throws IpSecInstallationInputException {
		try {
			messageSender
					.sendMessage("Starting to parse the Initial Security Configuration file.");
			final SecurityConfigurationModel model = new IscfDataFinder()
					.createModel(xml);
			// Runs before the root is kept, so securityConfData is only replaced by a model that
			// passed the consistency check.
			model.checkConsistency();
			securityConfData = model.getRoot();
			messageSender
					.sendMessage("Finished parsing of the Initial Security Configuration file.");
		} catch (final SecurityActivationInputException e) {
			throw new IpSecInstallationInputException("Failed to parse file ",
					e);
		}
	}

	/**
	 * Wait until as many certs as expected gets installed successfully
	 * 
	 * @throws IpSecInstallationException
	 */
	protected void waitForInstallTrustedCerts()
			throws IpSecInstallationException {
		// The node call is skipped when the count is zero or negative.
		if (expectedNumberOfCerts > 0) {
			nodeIpSecHandler.waitForInstallTrustedCerts(expectedNumberOfCerts);
		}
	}

	/**
	 * Verify that the supplied node logical name matches the one in the ISCF
	 * 
	 * @param checklogicalName
	 * @param isfclogicalName
	 */
	protected void verifyCorrectNode(final String checklogicalName,
			final String isfclogicalName)
			throws IpSecInstallationInputException {
		// Case-sensitive; a null supplied name skips the check, while a non-null name against a
		// null ISCF name fails.
		if (checklogicalName != null
				&& !checklogicalName.equals(isfclogicalName)) {
			throw new IpSecInstallationInputException(
					"The node logical name does not match the logical name in ISCF.");
		}
	}

	/**
	 * Check the integrity and validity period of the ISCF
	 * 
	 * @param iscfValidators
	 * @param metaData
	 */
	protected void verifyIscf(final Validators iscfValidators,
			final MetaData metaData, final String path)
			throws IpSecInstallationException,
			IpSecInstallationInputException {
		try {
			// SecurityActivationException maps to an installation error,
			// SecurityActivationInputException to an input error.
			esaDataVerification.verifyIscf(path, myIntegrationCode,
					iscfValidators.getHash(), iscfValidators.getHmac(),
					metaData.getCreationtime(), metaData.getNotValidAfter());
		} catch (final SecurityActivationException e) {
			throw new IpSecInstallationException(
					"The ISCF is not valid at this time!", e);
		} catch (final SecurityActivationInputException e) {
			throw new IpSecInstallationInputException(
					"The ISCF is not valid at this time!", e);
		}
	}

	/**
	 * Check that activation code and username are set and that the node is
	 * ready for the installation
	 * 
	 * @throws IpSecInstallationInputException
	 */
	protected void verifyPreconditions(boolean checkActivationCode)
			throws IpSecInstallationException,
			IpSecInstallationInputException {

		// install always passes true; with false only the user name is required.
		if ((checkActivationCode)
				&& (myIntegrationCode == null || ""
						.equals(myIntegrationCode))) {
			throw new IpSecInstallationInputException(
					"The activation code is missing.");
		}
		if (myUsername == null || "".equals(myUsername)) {
			throw new IpSecInstallationInputException("Username  is missing");
		}

		// Node readiness is checked last, after the local field checks.
		nodeIpSecHandler.verifyPreconditions();
	}

	/**
	 * This function builds an ipsec CertInfo return object
	 * 
	 * @return a CertInfo object with ipsec info
	 * @throws IpSecInstallationException
	 */
	protected CertInfo buildEnrollmentCertInfo()
			throws IpSecInstallationException {

		// Returns null without a node call when there is no IPsec section or no enrollment data.
		final IpSecCertInfo ipSecCertInfo = new IpSecCertInfo();
		String serialNumber;
		String fingerPrint;

		final IpSec ipSecData = securityConfData.getIpSecData();
		if (ipSecData == null) {
			return null;
		}

		final IpSecEnrollmentData enrollmentData = ipSecData
				.getEnrollmentData();
		if (enrollmentData == null) {
			return null;
		}
		String securityPolicyType;
		int cerType;
		try {
			// Example: "traffic" gives 2 and "oam" gives 1, since the match ignores case; any
			// other value gives 0.
			securityPolicyType = ipSecData.getType();

			// 1 = OAM, 2 = Traffic, 0 = undefined
			if (securityPolicyType.equalsIgnoreCase("OAM")) {
				cerType = 1;
			} else if (securityPolicyType.equalsIgnoreCase("Traffic")) {
				cerType = 2;
			} else {
				cerType = 0;
			}
			// Values are read by name and cast to String; a non-String value throws
			// ClassCastException, which the catch below wraps.
			final Struct certInfo = nodeIpSecHandler.getIpSecCertInfo();
			serialNumber = (String) certInfo.getValue("serialNumber");
			fingerPrint = (String) certInfo.getValue("fingerprint");

			ipSecCertInfo.setCertType(cerType);
			ipSecCertInfo.setCertFingerPrint(fingerPrint);
			ipSecCertInfo.setCertSerialNumber(serialNumber);
			return ipSecCertInfo;
		} catch (final Exception e) {
			// Any exception, including a NullPointerException from a null policy type, is wrapped
			// as an installation error.
			throw new IpSecInstallationException(
					"fault when fetching ipsec enrollment cert info", e);
		}
	}
}
