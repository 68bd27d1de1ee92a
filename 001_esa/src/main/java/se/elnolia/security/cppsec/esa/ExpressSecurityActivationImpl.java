package se.elnolia.security.cppsec.esa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;
import se.elnolia.cello.security.mom.StructCertSpec;
import se.elnolia.security.cppsec.esa.checksum.ChecksumCalculator;
import se.elnolia.security.cppsec.esa.encryptedcontent.EncryptedContentStorage;
import se.elnolia.security.cppsec.esa.encryptedcontent.EncryptedContentStorageMgr;
import se.elnolia.security.cppsec.esa.enrollment.CertEnroller;
import se.elnolia.security.cppsec.esa.enrollment.CertEnrollerFactory;
import se.elnolia.security.cppsec.esa.enrollment.CertEnrollmentException;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.CertFile;
import se.elnolia.security.cppsec.esa.model.Level2Data;
import se.elnolia.security.cppsec.esa.model.Level2Files;
import se.elnolia.security.cppsec.esa.model.Level3Data;
import se.elnolia.security.cppsec.esa.model.Level3Files;
import se.elnolia.security.cppsec.esa.model.MetaData;
import se.elnolia.security.cppsec.esa.model.SecConfData;
import se.elnolia.security.cppsec.esa.model.SecurityConfigurationModel;
import se.elnolia.security.cppsec.esa.model.SecurityData;
import se.elnolia.security.cppsec.esa.model.Validators;
import se.elnolia.security.cppsec.esa.parser.IscfDataFinder;
import se.elnolia.security.cppsec.esa.passwd.PasswordManager;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * Implementation of {@link ExpressSecurityActivation} that installs the security configuration and
 * activates the requested security level.
 */
public class ExpressSecurityActivationImpl implements ExpressSecurityActivation {

    private static final String FILENAME_CORBACA = "corbaca", FILENAME_AASERVERCA = "aaserverca",
            FILENAME_LAADCA = "laadca", FILENAME_SYSLOGSERVERCA = "syslogserverca", LOOPBACK_ADDRESS = "127.0.0.1";
    /**
     * DEFAULT_START_TIME and DEFAULT_DURATION are passed to both the trusted cert and local AA
     * database install operations.
     */
    private static final int DEFAULT_DURATION = 5;
    private static final String DEFAULT_START_TIME = "0";

    private static final int SEC_LEVEL_1 = 1;
    private static final int SEC_LEVEL_2 = 2;
    private static final int SEC_LEVEL_3 = 3;
    private static final int SEC_LEVEL_3_UNCONFIRMED = 4;

    private final NodeSecurityHandler nodeSecurityHandler;

    protected Struct[] accountInfo = null;

    private final MessageLogWrapper logger;

    protected String myUsername, myIntegrationCode;

    protected final EsaReportLogger reportLogger = EsaReportLogger.getInstance();

    private final EsaDataVerification esaDataVerification;

    protected final EncryptedContentStorageMgr encryptedContentStorageMgr;

    /**
     * 1 means no trusted certs are expected, see installTrustedCertificates.
     */
    protected int expectedNumberOfCerts = 1;
    private static final String DUMMY_NODE_PASSWORD = "x";
    protected boolean doCertEnrollment = false, doInstallLAAD = false;

    private String enrollmentOtp;
    protected SecConfData securityConfData;

    private CertEnroller certEnroller;

    private EsaMessageSender messageSender;

    private PasswordManager passwordManager;

    /**
     * Constructor for the ExpressSecurityActivationImpl class
     * <p>
     * 
     * @param handler
     *            EsaMessageHandler to handle messages.
     */
    protected ExpressSecurityActivationImpl(final EsaMessageHandler handler) {
        logger = MessageLogWrapperFactory.getLogger(this.getClass());

        reportLogger.logMessage("ExpressSecurityActivationImpl() is called by application.");

        messageSender = new EsaMessageSender(handler);

        nodeSecurityHandler = NodeSecurityHandlerFactory.getNodeSecurityHandler(messageSender);
        esaDataVerification = new EsaDataVerification();
        certEnroller = CertEnrollerFactory.createSecCertEnroller(messageSender);
        passwordManager = new PasswordManager();
        encryptedContentStorageMgr = new EncryptedContentStorageMgr("security");

        reportLogger.logMessage("ExpressSecurityActivationImpl() gracefully returned.");
        reportLogger.closeLog();
        logger.traceReturn("ExpressSecurityActivationImpl()");
    }

    /*
     * (non-Javadoc) This is the implementation of the API method activateSecurity()
     * <p>
     * 
     * @param iscfPathName see class ExpressSecurityActivation
     * 
     * @see ExpressSecurityActivation#activateSecurity(String, String, String)
     */
    @Override
    public EsaReturnVal activateSecurity(final String iscfPathName, final String activationKey, final String userName)
            throws SecurityActivationException, SecurityActivationInputException {
        reportLogger.logMessage(new StringBuffer().append("activateSecurity() called by user ").append(userName).toString());
        reportLogger.setSafeLogging(true);

        // Set the internal variables in order to know who created the request and from where
        myIntegrationCode = activationKey;
        myUsername = userName;
        nodeSecurityHandler.setUserName(userName);

        // Check preconditions and parse the ISCF
        verifyPreconditions(false);

        createLocalAccountInfo();

        // A model parsed earlier on this instance, by install or calculateChecksums, is reused. In
        // that case iscfPathName is ignored and the ISCF is not parsed or verified again.
        if (securityConfData == null) {
            parseIscf(iscfPathName);
            verifyIscf(this.securityConfData.getValidators(), this.securityConfData.getMetaData(), iscfPathName);
        }

        final SecurityData securityData = this.securityConfData.getSecurityData();
        // Retrieve the security level and ensure that current security level can be dealt with
        final int wantedSecurityLevel = securityData.getWantedSecurityLevel();
        final int minimumSecurityLevel = securityData.getMinimumSecurityLevel();
        final int currentSecurityLevel = nodeSecurityHandler.adaptAndGetCurrentSecurityLevel();
        reportLogger.logMessage(new StringBuffer().append("Security level ").append(wantedSecurityLevel).append(
                " has been requested. Currently running at ").append(currentSecurityLevel).toString());

        try {
            // The requested level is lower or equal than the current level.
            if (wantedSecurityLevel <= currentSecurityLevel) {
                if (wantedSecurityLevel != SEC_LEVEL_3) {
                    if ("Secure".equalsIgnoreCase(securityData.getTelnetandFtpServers())) {
                        // The telnet and FTP servers shall be secure
                        nodeSecurityHandler.shutdownFtpAndTelnet();
                    } else {
                        // The telnet and FTP servers shall be insecure
                        nodeSecurityHandler.startFtpAndTelnet();
                    }
                    nodeSecurityHandler.setSecModeFileTransferClient(securityData.getFileTransferClient());
                }
                this.messageSender.sendMessage("Wanted security level is already activated.");

                // Upgrade to security level 2 immediately if specified in the ISCF
            } else if (wantedSecurityLevel == SEC_LEVEL_2) {

                nodeSecurityHandler.activateSecurityLevel2();

                if ("Secure".equalsIgnoreCase(securityData.getTelnetandFtpServers())) {
                    // The telnet and FTP servers shall be secure
                    nodeSecurityHandler.shutdownFtpAndTelnet();
                } else {
                    // The telnet and FTP servers shall be insecure
                    nodeSecurityHandler.startFtpAndTelnet();
                }
                nodeSecurityHandler.setSecModeFileTransferClient(securityData.getFileTransferClient());

                // Upgrade to security level 3
            } else if (wantedSecurityLevel == SEC_LEVEL_3) {
                // At level 3 the file transfer client is always secured and telnet/FTP shut down,
                // whatever the ISCF says. This happens before level 2 or 3 is activated.
                nodeSecurityHandler.setSecModeFileTransferClient("Secure");
                nodeSecurityHandler.shutdownFtpAndTelnet();

                // If Security Level 2 is not yet activated, we should now automatically activate it
                if (currentSecurityLevel == SEC_LEVEL_1) {
                    nodeSecurityHandler.activateSecurityLevel2();
                }
                // Execute the AATest with the provided user name. Exception will be thrown
                // if it was not successful
                boolean aaTestExecuted = false;
                try {
                    executeAatest();
                    aaTestExecuted = true;
                } catch (final SecurityActivationException e) {
                    // Only continue upgrading if minimumSecurityLevel was not set to level 3
                    if (minimumSecurityLevel == SEC_LEVEL_3) {
                        throw e;
                    }
                    reportLogger.logMessage(new StringBuffer().append(
                            "SEC: The aatest execution failed. Remaining on minimum SL ").append(minimumSecurityLevel)
                            .toString());
                }
                // If AATest was successfully executed the security shall be upgraded
                if (aaTestExecuted) {
                    nodeSecurityHandler.activateSecurityLevel3(securityData.getLevel3Data().getLevel3Configuration()
                            .getSecurityLevel3Timeout());
                }
            }
        } catch (final SecurityActivationException e) {
            throw new SecurityActivationException("Security activation failed, cleanup performed.", e);
        } finally {
            // Clean up any temporary data used for activation
            cleanup(false);
        }
        reportLogger.logMessage("activateSecurity() gracefully returned");
        reportLogger.closeLog();
        logger.traceReturn("activateSecurity()");
        final CertInfo certInfo = buildNodeCertInfo();
        return new EsaReturnValImpl(minimumSecurityLevel, wantedSecurityLevel,certInfo);
    }

    /*
     * (non-Javadoc) This is the implementation of the API method calculateChecksums()
     * <p>
     * This method requires that the ISCF has already been parsed, which sets this.securityConfData
     * 
     * see ExpressSecurityActivation#calculateChecksums()
     */
    @Override
    public EsaSecurityChecksums calculateChecksums() throws SecurityActivationException {

        EsaSecurityChecksums secChecksum;
        // Requires a model parsed earlier by install, activateSecurity or the other overload, and
        // throws if none is available.
        if (securityConfData == null) {
            throw new SecurityActivationException("No ISCF model available for checksum calculation");
        }

        final ChecksumCalculator checksumCalculator = new ChecksumCalculator(this.securityConfData.getSecurityData());

        // Calculate checksums
        secChecksum = checksumCalculator.calculateChecksums();

        return secChecksum;
    }

    @Override
    public EsaSecurityChecksums calculateChecksums(final String iscfPathName, final String activationKey, final String userName)
            throws SecurityActivationException, SecurityActivationInputException {

        myIntegrationCode = activationKey;
        // Parses and verifies only if no model is available yet, otherwise the earlier model is
        // reused.
        if (securityConfData == null) {
            parseIscf(iscfPathName);
            verifyIscf(this.securityConfData.getValidators(), this.securityConfData.getMetaData(), iscfPathName);

        }

        final ChecksumCalculator checksumCalculator = new ChecksumCalculator(this.securityConfData.getSecurityData());

        // Calculate checksums
        return checksumCalculator.calculateChecksums();
    }

    /*
     * (non-Javadoc) This is the implementation of the API method install()
     * <p>
     * 
     * @param iscfPathName see class ExpressSecurityActivation
     * 
     * @see ExpressSecurityActivation#install(String, String, String, String)
     */
    @Override
    public EsaReturnVal install(final String iscfPathName, final String activationKey, final String userName,
            final String nodeName) throws SecurityActivationException, SecurityActivationInputException {

        reportLogger.setSafeLogging(false);
        reportLogger.logMessage(new StringBuffer().append("SEC: install() called by user ").append(userName)
                .append(". Path to ISCF: ").append(iscfPathName).toString());

        // Set the internal variables in order to know who created the request and from where
        myIntegrationCode = activationKey;
        myUsername = userName;
        nodeSecurityHandler.setUserName(userName);

        createLocalAccountInfo();

        // Removing the install indicator file if previous activation was ongoing
        esaDataVerification.removeInstallIndicator();

        // Check preconditions and parse the ISCF
        verifyPreconditions(true);

        parseIscf(iscfPathName);

        // Runs before verifyIscf and before the previous configuration is cleared, so an ISCF
        // meant for another node changes nothing.
        verifyCorrectNode(nodeName, securityConfData.getMetaData().getLogicalName());

        verifyIscf(this.securityConfData.getValidators(), this.securityConfData.getMetaData(), iscfPathName);

        // Clear any previous installed configurations
        nodeSecurityHandler.clearPreviousSecurityConfiguration();

        // Receive the security data from the security configuration
        final SecurityData securityData = this.securityConfData.getSecurityData();
        if (securityData == null) {
            throw new SecurityActivationInputException(
                    "The Provided ISCF File doesn't contain required data for enrollment.");
        }
        final Level2Data level2Data = securityData.getLevel2Data();
        final Level3Data level3Data = securityData.getLevel3Data();

        try {
            if (level2Data != null) {
                // enroll the certificates.
                certEnroller.setEnrollmentData(level2Data.getEnrollmentData());
                certEnroller.setIntegrationCode(myIntegrationCode);
                certEnroller.enroll();
            } else {
                reportLogger.logMessage("No level 2 data defined. Ignoring certificate enrollment");
            }
            try {
                // Collect and install the trusted certs.
                final ArrayList certsArray = new ArrayList();
                if (level2Data != null) {
                    collectTrustedCertificates(certsArray, level2Data.getFiles());
                }
                if (level3Data != null) {
                    collectTrustedCertificates(certsArray, level3Data.getFiles());
                }
                installTrustedCertificates(certsArray);

                // Now check if local AA Databases shall be installed.
                String[] localAuthDBStr = null;

                if (level3Data != null) {
                    localAuthDBStr = prepareLocalAADatabase(level3Data.getFiles());
                }
                // Trusted certs, including the LAAD signer certs, must finish installing before
                // the local AA database install starts. Deciphering the database files above runs
                // while the cert install is in progress.
                waitForInstallTrustedCerts();
                installLocalAADatabase(localAuthDBStr);
                nodeSecurityHandler.setSecurityMoAttributes(this.securityConfData.getSecurityData());
            } catch (final SecurityActivationException e1) {
                // Ensure that enrollment always will be waited for if Exception is thrown.
                certEnroller.waitForCertEnrollment();
                throw e1;
            } catch (final SecurityActivationInputException e2) {
                // Ensure that enrollment always will be waited for if Exception is thrown.
                certEnroller.waitForCertEnrollment();
                throw e2;
            }
            // Wait for certs to be enrolled (if that was ordered).
            certEnroller.waitForCertEnrollment();

            // Wait for the install local AA database task to finish.
            waitForInstallLocalAADatabase();

            // Finally the aatest shall be executed, if level3 is enabled and minimum defined
            if (level3Data != null && (securityData.getMinimumSecurityLevel().intValue() == SEC_LEVEL_3)) {
                executeAatest();

            }

            // store the password so that we can restore it on reset
            passwordManager.backupPasswordFile();

        } catch (final SecurityActivationException e) {
            throw new SecurityActivationException("Exception caught during install, cleanup performed.", e);
        } catch (final SecurityActivationInputException e) {
            throw new SecurityActivationInputException("Exception caught during install, cleanup performed.", e);
        } catch (final CertEnrollmentException e) {
            // Enrollment failures are reported as SecurityActivationException. Input errors keep
            // their input exception type.
            throw new SecurityActivationException("Exception caught during install, cleanup performed.", e);
        } finally {
            // Clean up any temporary data used for activation
            cleanup(false);
        }
        // indicate that the operations are completed
        esaDataVerification.enableReset(iscfPathName);
        esaDataVerification.indicateInstall();
        reportLogger.logMessage("SEC: install() gracefully returned.");
        reportLogger.closeLog();
        logger.traceReturn("install()");
        final CertInfo certInfo = buildNodeCertInfo();
        return new EsaReturnValImpl(securityData.getMinimumSecurityLevel(), securityData.getWantedSecurityLevel(),certInfo);
    }

    /*
     * (non-Javadoc)
     * <p>
     * 
     * @see ExpressSecurityActivation#finalizeActivation()
     */
    @Override
    public void finalizeActivation() {
        reportLogger.logMessage("finalizeActivation() called");
        // Removing the indicator means activateSecurity requires a new install from this point on.
        esaDataVerification.removeInstallIndicator();
        esaDataVerification.deleteFiles();
        reportLogger.logMessage("finalizeActivation() returned");
        return;
    }

    /**
     * Reverts all SEC security management installations
     * <p>
     * See class {@link ExpressSecurityActivation} and interface {@link NodeSecurityHandler} for more
     * details
     * <p>
     * <ol>
     * <li>cease all setting for FTPeS and TLS
     * <li>if security is enabled, disable security (so that we need to port forward again)
     * </ol>
     * 
     * @throws SecurityActivationException
     */

    @Override
    public void reset() throws SecurityActivationException {
        // verify if reset is allowed: install indicator must be set
        // and reset cancel indicator must not be set
        // set reset indicator at this point to prevent another thread to continue the reset
        reportLogger.logMessage("SEC: reset() called");
        if (esaDataVerification.checkResetAllowed()) {
            reportLogger.logMessage("SEC: reset() allowed");
            
            // An enrollment failure while waiting is only reported, and the reset still continues
            // with cleanup.
            if (doCertEnrollment) {
                this.messageSender
                        .sendMessage("Certificate enrollment is currently in progress. Waiting for enrollment to finish.");
                reportLogger.logMessage("SEC: Waiting for cert enrollment at reset");
                try{
                    waitForCertEnrollment();
                }catch(SecurityActivationException secExp){
                    this.messageSender.sendMessage("Certificate enrollment failed while waiting to reset");
                }
            }
            
            // Perform cleanup
            if (!cleanup(true)) {
                reportLogger.logMessage("SEC: reset() failed");
                throw new SecurityActivationException("Reset failed to remove the installed security configuration.");
            }
            // Perform tracing of the operation
            reportLogger.logMessage("SEC: reset() done");

        } else {

            reportLogger.logMessage("SEC: reset() is not allowed");
            // A reset that is not allowed changes nothing and throws instead.
            throw new SecurityActivationException("Reset is not allowed at current state.");
        }
    }

    /**
     * verify if the current enrollment data is same as the new one or not
     * 
     * @param indicator
     * @return true if new data and old data is different
     */
    protected boolean overwriteCurrentEnrollmentData(final String indicator) {
        boolean retVal = true;
        try {
            // If the comparison throws, the data is treated as different and true is returned.
            retVal = esaDataVerification.checkCurrentEnrollmentData(indicator, EsaConstantsFactory.getEsaConstants()
                    .getEsaStateFilePath());
        } catch (final SecurityActivationException e) {
            reportLogger.logMessage("SEC: Could not compare with previous enrollment data due to exception.");
        }
        return retVal;
    }

    /**
     * Cleans up any temporary object and persistent information for the current activation
     * <p>
     * Clears created Security temporary objects; on reset also removes the installed security
     * configuration and returns the node to security level 1
     * <p>
     * 
     * @return false if removing the installed configuration failed, otherwise true
     */
    protected boolean cleanup(boolean reset) {
        logger.traceEnter("cleanup");
        reportLogger.logMessage("SEC: Cleaning up temporary data");
        boolean retVal = true;
        // delete the encrypted content files
        encryptedContentStorageMgr.deleteAllFiles();
        // reset all members
        doCertEnrollment = false;
        doInstallLAAD = false;
        expectedNumberOfCerts = 1;
        // Clear local Security configuration
        if (reset) {
            try {
                // restore the existing password
                passwordManager.restorePasswordFile();
                reportLogger.logMessage("SEC: Removing installed security configuration");
                nodeSecurityHandler.clearPreviousSecurityConfiguration();
                esaDataVerification.removeInstallIndicator();
                // The node is returned to level 1, with telnet/FTP, target monitor, debug and UDP
                // reopened and the client set unsecure, only if it is not already there.
                if (nodeSecurityHandler.adaptAndGetCurrentSecurityLevel() != SEC_LEVEL_1) {
                    nodeSecurityHandler.setSecurityLevel1();
                    nodeSecurityHandler.startFtpAndTelnet();
                    nodeSecurityHandler.startTargetMonitor();
                    nodeSecurityHandler.startDebugAndUDP();
                    nodeSecurityHandler.setSecModeFileTransferClient("Unsecure");
                }
            } catch (final SecurityActivationException e) {
                reportLogger.logMessage(new StringBuffer().append(
                        "SEC: Failed to clean up configuration. Exception with message:").append(e.getMessage())
                        .toString());
                logger.trace(2, new StringBuffer().append(
                        "Failed to clean up configuration. Exception with message:").append(e.getMessage()).toString());
                retVal = false;
            } finally {
                // delete the existing password copied earlier
                passwordManager.deleteDefaultPasswordFile();
            }
        }
        // delete the backup password since it is no longer required
        passwordManager.deletebackupPasswordFile();
        // Clear the user name and pass
        myUsername = null;
        nodeSecurityHandler.setUserName("");
        myIntegrationCode = null;
        logger.traceReturn("cleanup");
        return retVal;
    }

    // The next methods are protected to ease unit testing

    /**
     * Function Creates the local account information to be used for executing the AA mo operations
     */
    protected final void createLocalAccountInfo() {
        // The account struct is built from the current myUsername, so it must be created after the
        // username is stored.
        final String[] accInfoKeys = new String[] { "password", "remoteHost", "userID" };
        final String[] accInfoValues = new String[] { DUMMY_NODE_PASSWORD, LOOPBACK_ADDRESS, myUsername };
        accountInfo = new Struct[] { new StructImpl(accInfoKeys, accInfoValues), };

    }

    /**
     * Creates a Struct with certificate information based on key/value pairs.
     * <p>
     * See interface {@link NodeSecurityHandler} for more details
     * <ol>
     * <li>Deciphers the certificate content and throws {@link SecurityActivationInputException}
     * if unsuccessful.
     * </ol>
     * 
     * @param certFile
     *            a {@link CertFile} containing a signer certificate
     * @param category
     *            an {@code int} representing the signer certificate category
     * @return a {@link Struct} containing certificate information, or null if certFile is null
     * @throws SecurityActivationInputException
     *             if the certificate content cannot be deciphered
     */
    protected Struct createCertStruct(final CertFile certFile, final int category)
            throws SecurityActivationInputException {

        Struct certStruct = null;

        // A null entry yields null, and createCertStructs skips it.
        if (certFile != null) {
            String certFileName;
            // Category 0 maps to the LAAD CA file name and 1 to the AA server CA. Any other value,
            // including the 2 used for Corba peers, maps to the Corba CA. The category itself is
            // passed on unchanged.
            switch (category) {
            case 0: {
                certFileName = FILENAME_LAADCA;
                break;
            }
            case 1: {
                certFileName = FILENAME_AASERVERCA;
                break;
            }
            default:
                certFileName = FILENAME_CORBACA;
            }

            // Decipher the certificate content
            final EncryptedContentStorage encryIpSecCertContent = encryptedContentStorageMgr
                    .createEncryptedContentStorage(certFile.getEncryptedContent(), this.myIntegrationCode, certFileName);
            // get the deciphered file path
            final String decipheredIpSecCertPath = encryIpSecCertContent.decipher();

            // create the struct to be passed to the SMO
            certStruct = StructCertSpec.createStruct(decipheredIpSecCertPath, certFile.getCertSerialNumber(),
                    certFile.getCertFingerPrint(), category);
            reportLogger.logMessage(new StringBuffer().append("SEC: Created CertStruct with filePath: ").append(
                    decipheredIpSecCertPath).append(", serialNumber: ").append(certFile.getCertSerialNumber()).append(
                    ", certFingerprint: ").append(certFile.getCertFingerPrint()).append(" and category: ").append(
                    category).append(".").toString());
        }
        return certStruct;

    }

    /**
     * This method is used create the certificate struct with the certificate byte data and other
     * information based on the category provided.
     * 
     * @param certFilesList
     *            List of certificate files
     * @param category
     *            category of signer certificate
     * @param certsList
     *            the list the created certificate Structs are added to.
     * @param logReportMessage
     *            Message to be logged
     * @throws SecurityActivationInputException
     *             thrown in case of any faults while creating a certificate struct
     */
    protected void createCertStructs(final List certFilesList, final int category, final List certsList,
            final String logReportMessage) throws SecurityActivationInputException {

        final Iterator it = certFilesList.iterator();
        CertFile certFile;

        // The list must hold only CertFile objects, or the cast throws ClassCastException. The
        // first failure stops the loop, and structs created before it stay in certsList.
        while (it.hasNext()) {
            certFile = (CertFile) it.next();
            // create the struct to be passed to the SMO
            final Struct certStruct = createCertStruct(certFile, category);
            if (certStruct != null) {
                // The message is logged once for each struct added, not once per list.
                reportLogger.logMessage(logReportMessage);
                certsList.add(certStruct);
            }
        }
    }

    /**
     * Executes the AATest and throws an SecurityActivationException if the test failed.
     * <p>
     * If AATest succeeds no exception is thrown
     * 
     * @throws SecurityActivationException
     */
    protected void executeAatest() throws SecurityActivationException {
        this.messageSender.sendMessage(new StringBuffer().append("Executing AATest for provided user: ").append(
                this.myUsername).toString());

        try {
            AATestExecutor.execute(this.myUsername);
        } catch (final SecurityActivationException e) {

            throw new SecurityActivationException("AATest with provided user information failed.", e);
        }

        this.messageSender.sendMessage(new StringBuffer().append("AATest successfully executed for user: ").append(
                this.myUsername).toString());
    }

    /**
     * The method prepares the installation of the local AA database by creating the encrypted
     * content for both the authentication and authorization file and deciphering them. The flag
     * doInstallLAAD is set and the method returns two strings with the path to the deciphered AA
     * database files.
     * <p>
     * 
     * @param level3FilesObj
     *            the level 3 files holding the local AA database content.
     * @return returns an array of String objects with path to the deciphered authentication and
     *         authorization files.
     * @throws SecurityActivationInputException
     */
    protected String[] prepareLocalAADatabase(final Level3Files level3FilesObj) throws SecurityActivationInputException {
        String[] accessControlDBFilePath = null;
        messageSender.sendMessage("Preparing installation of Local AA Database.");
        // The flag is set before deciphering, so it stays set even if deciphering fails, until
        // cleanup clears it.
        doInstallLAAD = true;
        // Create encrypted content for Local AA Database files
        // local AA DB
        final EncryptedContentStorage encrAuthFileContent = encryptedContentStorageMgr
                .createEncryptedContentStorage(level3FilesObj.getLocalAuthenticationDB().getEncryptedContent(),
                        myIntegrationCode, "authenticationDB");
        // Decipher content of local AA db files.
        reportLogger.logMessage("Deciphering the authentication file");
        final String decipheredAuthContentPath = encrAuthFileContent.decipher();
        // Authorization file
        final EncryptedContentStorage encrAuthzFileContent = encryptedContentStorageMgr
                .createEncryptedContentStorage(level3FilesObj.getLocalAuthorizationDB().getEncryptedContent(),
                        myIntegrationCode, "authorizationDB");

        reportLogger.logMessage("Deciphering the authorization file");
        final String decipheredAuthzContentPath = encrAuthzFileContent.decipher();
        accessControlDBFilePath = new String[2];
        // Index 0 is authentication and index 1 is authorization. installLocalAADatabase reads
        // them in this order.
        accessControlDBFilePath[0] = decipheredAuthContentPath;
        accessControlDBFilePath[1] = decipheredAuthzContentPath;
        return accessControlDBFilePath;

    }

    /**
     * If there is data for local AA Database, this method starts the installation of the local AA
     * database.
     * 
     * @param accessControlDBFilePath
     *            paths to the deciphered authentication and authorization files, or null.
     * @throws SecurityActivationException
     */
    protected void installLocalAADatabase(final String[] accessControlDBFilePath) throws SecurityActivationException {
        // If local AA Databases shall be installed.
        if (accessControlDBFilePath != null) {
            messageSender.sendMessage("Installing the Local AA Database.");
            reportLogger.logMessage("SEC: Installing the Local AA Database.");
            final String accessControlDBFile1 = accessControlDBFilePath[0];
            final String accessControlDBFile2 = accessControlDBFilePath[1];
            // now add the authentication and authorization files
            nodeSecurityHandler.installLocalAADatabase(accessControlDBFile1, accessControlDBFile2,
                    DEFAULT_START_TIME, DEFAULT_DURATION, accountInfo);
            messageSender.sendMessage("Installation of Local AA Database initiated.");

            reportLogger.logMessage("SEC: Installation of Local AA Database initiated.");
        }

    }

    /**
     * This method collects all certificate files for the installation of the trusted
     * certificates used for CORBA.
     * 
     * @param certsList
     *            the list the certificate structs are added to.
     * @param level2FilesObj
     *            the level 2 files holding the CORBA peer certificates.
     * @throws SecurityActivationException
     *             thrown when corba peer certificate collection failed
     * @throws SecurityActivationInputException
     *             thrown when file not found for corba peer certificate
     */
    protected void collectTrustedCertificates(final ArrayList certsList, final Level2Files level2FilesObj)
            throws SecurityActivationException, SecurityActivationInputException {

        if (level2FilesObj != null) {
            // Corba
            createCertStructs(level2FilesObj.getCorbaPeerCerts(), 2, certsList,
                    "Preparing to install trusted certificates for Corba Peers.");
        }
    }

    /**
     * This method collects all certificate files for the installation of the trusted
     * certificates used for LAAD DB and AA Servers. This is only for Security Level 3.
     * 
     * @param certsList
     *            a list of certificates for which install operation to be performed.
     * @param level3FilesObj
     *            the level 3 files holding the signer and AA server certificates.
     * @throws SecurityActivationException
     *             | SecurityActivationInputException. thrown when failed to collect certificate
     *             data.
     * @throws SecurityActivationInputException
     */
    protected void collectTrustedCertificates(final ArrayList certsList, final Level3Files level3FilesObj)
            throws SecurityActivationException, SecurityActivationInputException {

        // A null files object adds nothing. LAAD signer certs are added before AA server certs,
        // after any level 2 Corba certs.
        if (level3FilesObj != null) {

            // LAAD
            createCertStructs(level3FilesObj.getLocalAADbFileSignersCerts(),
                    0, certsList,
                    "Preparing to install trusted certificates for Local AA Database File Signers.");
            // AAServerCAs.
            createCertStructs(level3FilesObj.getAAServersCerts(),
                    1, certsList,
                    "Preparing to install trusted certificates for AA Servers.");
        }
    }

    /**
     * This method calls the installTrustedCertificates operation if there has been any signer
     * certificate data collected in the certificate list.
     * 
     * @param certsList
     *            the collected certificate structs.
     * @throws SecurityActivationException
     */
    protected void installTrustedCertificates(final ArrayList certsList) throws SecurityActivationException {
        // An empty list orders nothing and leaves expectedNumberOfCerts at 1, so the later wait is
        // skipped.
        if (!certsList.isEmpty()) {
            messageSender.sendMessage("Installing trusted certificates.");
            reportLogger.logMessage("SEC: Installing trusted certificates.");
            final Struct[] calString = (Struct[]) certsList.toArray(new Struct[0]);
            // update the count for number of certificates that we are expecting to install
            this.expectedNumberOfCerts = calString.length + 1;
            nodeSecurityHandler.installTrustedCertificates(calString, DEFAULT_START_TIME, DEFAULT_DURATION,
                    accountInfo);
            messageSender.sendMessage("Installation of trusted certificates initiated.");
            reportLogger.logMessage("SEC: Installation of trusted certificates initiated.");

        }

    }

    /**
     * Method that parses the provided ISCF path name, creating an object of class
     * {@link SecConfData} that we can then operate on
     * <p>
     * See class {@link ExpressSecurityActivation} for more details
     * <ol>
     * <li>Logs startup of kick off of parsing of ISCF.
     * <li>Retrieves ISCF model and checks config.
     * <li>Logs end of parsing of ISCF.
     * </ol>
     * 
     * @param iscfPathName
     *            the {@code String} representing ISCF name
     * @throws SecurityActivationInputException
     *             thrown when ISCF cannot be parsed, if information is missing or wrong e.g.
     */
    protected void parseIscf(final String iscfPathName) throws SecurityActivationInputException {
        messageSender.sendMessage("Starting to parse the Initial Security Configuration file.");
        final SecurityConfigurationModel model = new IscfDataFinder().createModel(iscfPathName);
        model.checkConsistency();
        // Assigned only after checkConsistency, so if that check throws, the previously parsed
        // model stays in place.
        securityConfData = model.getRoot();
        messageSender.sendMessage("Finished parsing of the Initial Security Configuration file.");
    }

    /**
     * If a certificate enrollment is ongoing, this method waits for it to complete and then
     * writes the state file with the enrollment data.
     * <p>
     * 
     * @throws SecurityActivationException
     */
    protected void waitForCertEnrollment() throws SecurityActivationException {
        // Does nothing unless doCertEnrollment is set.
        if (doCertEnrollment) {
            nodeSecurityHandler.waitForCertEnrollment();
            // The state file is written only after enrollment completes. The one-time value is
            // then cleared so it is not kept in memory.
            esaDataVerification.writeStateFile(enrollmentOtp);
            enrollmentOtp = null;
            this.messageSender.sendMessage("Certificate enrollment is completed.");
            reportLogger.logMessage("SEC: Certificate enrollment is completed.");
            doCertEnrollment = false;
        }
    }

    /**
     * This method is called to wait for installation of LAAD DB, if the install of it was ordered.
     * 
     * @throws SecurityActivationException
     */
    protected void waitForInstallLocalAADatabase() throws SecurityActivationException {
        if (doInstallLAAD) {
            nodeSecurityHandler.waitForInstallLocalAADatabase();
        }

    }

    /**
     * This method is called to wait for the installation of the certificates to be done if there
     * was at least one file install signer certificate operation.
     * 
     * @throws SecurityActivationException
     */
    protected void waitForInstallTrustedCerts() throws SecurityActivationException {
        // Waits only if installTrustedCertificates ordered at least one cert. A count of 1 means
        // nothing was installed.
        if (expectedNumberOfCerts > 1) {
            nodeSecurityHandler.waitForInstallTrustedCerts(expectedNumberOfCerts);
        }

    }

    /**
     * Method that verifies that the ISCF is installed on the correct node.
     * <p>
     * The check is skipped if no node logical name is provided.
     * 
     * @param logicalName
     *            the logical name of the node
     * @param logicalNameFromIscf
     *            the logical name given in the ISCF
     * @throws SecurityActivationInputException
     *             thrown when the logical names do not match
     */
    protected void verifyCorrectNode(final String logicalName, final String logicalNameFromIscf)
            throws SecurityActivationInputException {

        // A null logical name skips the check. Any non-null name, including an empty one, must
        // equal the ISCF name exactly, and a null ISCF name with a non-null name counts as a
        // mismatch.
        if (logicalName != null) {
            if (!(logicalName.equals(logicalNameFromIscf))) {
                throw new SecurityActivationInputException(
                        "The node logical name does not match the logical name in ISCF.");
            }
        }
    }

    /**
     * Method that verifies the provided ISCF
     * <p>
     * See class {@link ExpressSecurityActivation} for more details
     * <ol>
     * <li>Verifying the ISCF
     * </ol>
     * 
     * @param validationData
     *            the hash and HMAC of the ISCF.
     * @param metaInfo
     *            the ISCF meta data.
     * @param iscfPathName
     *            the {@code String} representing ISCF name
     * @throws SecurityActivationException
     * @throws SecurityActivationInputException
     */
    protected void verifyIscf(final Validators validationData, final MetaData metaInfo, final String iscfPathName)
            throws SecurityActivationException, SecurityActivationInputException {

        // The HMAC check uses the activation code stored for this operation, so myIntegrationCode
        // must be set before this call.
        this.esaDataVerification.verifyIscf(iscfPathName, this.myIntegrationCode, validationData.getHash(),
                validationData.getHmac(), metaInfo.getCreationtime(), metaInfo.getNotValidAfter());

    }

    /**
     * Method that verifies certain preconditions for the requested operation
     * <p>
     * See class {@link ExpressSecurityActivation} for more details
     * <ol>
     * <li>For install: verify that the activation code is not null or empty and that the node is
     * at security level 1
     * <li>Otherwise: verify that the install indicator is set
     * <li>Verify that the username is not null or empty
     * <li>Verify the node specific preconditions
     * </ol>
     * 
     * @throws SecurityActivationException
     */
    protected void verifyPreconditions(final boolean installOperation) throws SecurityActivationException,
            SecurityActivationInputException {
        // For install the activation code is checked first, then the node must be at level 1.
        // Otherwise an earlier install must have set the indicator. The username check applies to
        // both cases and runs after these.
        if (installOperation) {
            // Check input data provided
            if ((this.myIntegrationCode == null) || "".equals(this.myIntegrationCode)) {
                throw new SecurityActivationInputException("The activation code is missing.");
            }
            if (nodeSecurityHandler.adaptAndGetCurrentSecurityLevel() != SEC_LEVEL_1) {
                throw new SecurityActivationException("The current security level is not 1!");
            }
        } else {
            // verify if install indicator exist
            if (!esaDataVerification.installIndicatorIsSet()) {
                throw new SecurityActivationException("The install() method must be executed");
            }
        }
        if ((this.myUsername == null) || "".equals(this.myUsername)) {
            throw new SecurityActivationInputException("Username " + " is missing");
        }
        // Check node specific preconditions
        nodeSecurityHandler.verifyPreconditions();

    }

    /**
     * creates the node security certificate information and sets accordingly
     * 
     * @return the certificate information of the node
     * @throws SecurityActivationException
     */
    protected CertInfo buildNodeCertInfo() throws SecurityActivationException {
        final SecurityCertInfo secCertInfo = new SecurityCertInfo();
        try {
            // The type reported is always 1.
            final int certificateType = 1;
            final Struct certInfo = nodeSecurityHandler.getNodeCertInfo();
            final String serialNumber = (String) certInfo.getValue("serialNumber");
            final String certFingerPrint = (String) certInfo.getValue("fingerprint");
            secCertInfo.setCertType(certificateType);
            secCertInfo.setCertFingerPrint(certFingerPrint);
            secCertInfo.setCertSerialNumber(serialNumber);
            return secCertInfo;
        } catch (final Exception e) {
            throw new SecurityActivationException("fault when fetching node security certificate info", e);
        }
    }
}
