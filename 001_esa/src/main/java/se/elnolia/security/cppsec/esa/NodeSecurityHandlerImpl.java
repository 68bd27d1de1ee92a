/*
 * Configures node security through two managed objects, the Security MO and the ManagedElementData
 * MO, which the constructor looks up once and every later method reuses. Most operations open a
 * transaction with TransactionHelper, pass its Coordinator to MO getters and actions, and commit
 * on success; on MoAccessException they roll back and rethrow it as SecurityActivationException.
 * Security-level and port changes are carried out by SecmodeExecutor, and the level changes are
 * then confirmed by adapting and reading back the operational level. Certificate enrollment, local
 * AA database installation and trusted certificate installation are started by one method and
 * finished by a matching waitFor method. That method polls the MO every DEFAULT_SLEEP_TIME until
 * it sees completion, a failure flag or a timeout, and cancels the action when it gives up.
 * Progress goes both to the user-facing message sender and to the shared report log.
 */
package se.elnolia.security.cppsec.esa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.elnolia.cello.managedelement.ManagedElementDataMo;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.security.SecurityMo;
import se.elnolia.cello.transaction.Control;
import se.elnolia.cello.transaction.Coordinator;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.IpAddress;
import se.elnolia.security.cppsec.esa.model.Level2ConfigSettings;
import se.elnolia.security.cppsec.esa.model.Level2Data;
import se.elnolia.security.cppsec.esa.model.Level3ConfigSettings;
import se.elnolia.security.cppsec.esa.model.Level3Data;
import se.elnolia.security.cppsec.esa.model.LogonServerAddress;
import se.elnolia.security.cppsec.esa.model.SecurityData;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;
import se.elnolia.security.cppsec.esa.wrapper.MoRepositoryWrapperFactory;
import se.elnolia.security.cppsec.esa.wrapper.TransactionHelper;

    /**
     * NodeSecurityHandler backed by the two MOs resolved in the constructor. The MO references and
     * polling constants are fixed per instance, while the timeout fields and the user name are
     * protected and can be changed afterwards by setters or subclasses.
     */
    public class NodeSecurityHandlerImpl implements NodeSecurityHandler {

        /**
         * Limit on polling rounds used only when waiting for trusted certificates to disappear. It
         * is an instance field filled from EsaConstants in the constructor, so later changes to
         * those constants do not reach an existing handler.
         */
        private final int DEFAULT_RETRY_COUNT;
        /**
         * Milliseconds passed to Thread.sleep in every poll loop, and also the amount added to
         * waitedTime per round. Timeouts therefore count sleep steps and ignore the time spent in
         * MO calls.
         */
        private final int DEFAULT_SLEEP_TIME;

        /**
         * Limit in milliseconds for waitForCertEnrollment, compared with the summed sleep time
         * using a strict greater-than. With a 1000 ms sleep, 120000 allows 121 sleeps before the
         * check sees 121000 and cancels the enrollment. setEnrollmentTimeLimit overwrites it from
         * a value in seconds.
         */
        protected int enrollmentTimeLimit = 120000;

        /**
         * Limit in milliseconds for waitForInstallLocalAADatabase, counted the same way as the
         * enrollment limit; no setter for it appears in this class.
         */
        protected int installLocalAADTimeout = 300000;

        /**
         * Limit in milliseconds for waitForInstallTrustedCerts, counted in sleep steps like the
         * other two limits.
         */
        protected int installTrustedCertsTimeout = 300000;

        /**
         * Name used to look up the Security MO, which receives every security attribute write and
         * action in this class.
         */
        private static final String SECURITY_MO_LDN = "ManagedElement=1,SystemFunctions=1,Security=1";
        /**
         * Name used to look up the ManagedElementData MO; only its logonServerAddress attribute is
         * written here.
         */
        private static final String MANAGED_ELEMENT_DATA_MO_LDN = "ManagedElement=1,ManagedElementData=1";
        /**
         * verifyPreconditions treats a null reference here as fatal; the other methods dereference
         * this field without checking it.
         */
        private final SecurityMo securityMo;
        /**
         * Also checked for null in verifyPreconditions; written only by setDefaultValues and
         * setSlsUrlList.
         */
        private final ManagedElementDataMo managedElementDataMo;

        private final MessageLogWrapper logger = MessageLogWrapperFactory.getLogger(this.getClass());

        /**
         * Shared report log instance. activateSecurityLevel2 calls closeLog on it just before
         * running level 2.
         */
        protected final EsaReportLogger reportLogger = EsaReportLogger.getInstance();

        protected String username = "";

        private static final String NODE_PASSWORD = "x";

        /**
         * Receives the short progress messages meant for the operator, separate from the detailed
         * report log lines.
         */
        private final EsaMessageSender messageSender;

        /**
         * Resolves both MOs through the repository wrapper and copies the polling constants once.
         * No null check happens here; verifyPreconditions does that later.
         */
        protected NodeSecurityHandlerImpl(final EsaMessageSender messageSender) {
            securityMo = (SecurityMo) MoRepositoryWrapperFactory.getMoRepositoryWrapper().lookup(SECURITY_MO_LDN);

            managedElementDataMo = (ManagedElementDataMo) MoRepositoryWrapperFactory.getMoRepositoryWrapper().lookup(
                    MANAGED_ELEMENT_DATA_MO_LDN);
            this.messageSender = messageSender;
            DEFAULT_SLEEP_TIME = EsaConstantsFactory.getEsaConstants().getDefaultSleepTime();
            DEFAULT_RETRY_COUNT = EsaConstantsFactory.getEsaConstants().getDefaultRetryCount();
        }

        /** {@inheritDoc} */
        @Override
        public void activateSecurityLevel2() throws SecurityActivationException {
            // Runs level 2 through SecmodeExecutor and then checks the result by adapting and
            // reading the operational level. Even if executeLevel returns normally, any other
            // level afterwards makes the method throw.
            messageSender.sendMessage("Activating security level 2.");
            reportLogger.logMessage("SEC: Activating security level 2.");
            try {
                // Both levels are read with a null coordinator, so these reads are outside any
                // transaction opened by this class.
                int currentLevel = securityMo.getOperationalSecurityLevel(null);
                // An adapt step runs first only when the operational level differs from the
                // requested one and is below 3. For example, operational 1 with requested 2 adapts
                // first, while operational 3 skips the adapt.
                if (currentLevel != securityMo.getRequestedSecurityLevel(null) && currentLevel < 3) {
                    SecmodeExecutor.adaptSecurityLevel();
                }
                // The report log is closed before executeLevel(2) runs, and messages written later
                // in this method still go through the same instance.
                reportLogger.closeLog();
                SecmodeExecutor.executeLevel(2);
            } catch (final MoAccessException e) {
                throw new SecurityActivationException("Could not activate security level 2.", e);
            } catch (final SecurityActivationException ex) {
                throw new SecurityActivationException("Could not activate security level 2.", ex);
            }

            // This check sits outside the try block, so a failure inside
            // adaptAndGetCurrentSecurityLevel reaches the caller with that method's own message. A
            // read-back of 1 or 3 throws here.
            if (adaptAndGetCurrentSecurityLevel() != 2) {
                throw new SecurityActivationException("Could not activate security level 2.");
            }

            messageSender.sendMessage("Activated security level 2.");
            reportLogger.logMessage("SEC: Activated security level 2.");
        }

        /** {@inheritDoc} */
        @Override
        public void activateSecurityLevel3(final int validityInDays) throws SecurityActivationException {
            // Unlike level 2, level 3 goes straight through the MO action in a single transaction,
            // and no level is read back afterwards. validityInDays is passed through unchanged.
            messageSender.sendMessage("Activating security level 3.");
            reportLogger.logMessage("SEC: Activating security level 3.");
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            try {
                securityMo.actionSetSecurityLevel3(validityInDays, coordinator);
                // The commit happens only after the action is accepted; if the action throws
                // MoAccessException, the catch rolls the transaction back.
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Could not activate security level 3.", e);
            }
            messageSender.sendMessage("Activated security level 3.");
            reportLogger.logMessage("SEC: Activated security level 3.");
        }

        /** {@inheritDoc} */
        @Override
        public void clearPreviousSecurityConfiguration() throws SecurityActivationException {
            // Clears old state in three stages, each with its own transactions. First both pending
            // install actions are cancelled and committed, then trusted certificates are removed,
            // and finally AA servers and default values are written together. control is
            // reassigned before the last stage so that the catch blocks roll back that stage's
            // transaction.
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            try {
                // remove ongoing Actions
                reportLogger.logMessage("SEC: Cancelling actions");
                // Both cancellations share the first coordinator and are committed before any
                // removal begins.
                securityMo.actionCancelInstallTrustedCertificates(coordinator);
                securityMo.actionCancelInstallLocalAADatabase(coordinator);
                TransactionHelper.commit(control);
                // remove old configuration if existing
                reportLogger.logMessage("SEC: Removing installed certificates and AA servers");
                // Takes no coordinator because it opens and commits its own transactions for
                // reading, removing and polling.
                clearPreviousTrustedCertificates();
                control = TransactionHelper.create();
                final Coordinator coordinator2 = control.getCoordinator();
                // The AA server removal and the default values share coordinator2 and are
                // committed together, so an MoAccessException in either rolls back both.
                clearPreviousAaServers(coordinator2);
                reportLogger.logMessage("SEC: Setting default values.");
                setDefaultValues(coordinator2);
                TransactionHelper.commit(control);
            } catch (final SecurityActivationException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Unable to clear already existing security configuration.", e);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Unable to clear already existing security configuration.", e);
            }
        }

        /**
         * Reads the installed certificates, removes every entry whose category is not 3, each in
         * its own committed transaction, and then polls until at most one entry is left.
         */
        private void clearPreviousTrustedCertificates() throws SecurityActivationException {

            Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            try {
                // The first read is committed at once; each removal below opens a fresh
                // transaction.
                Struct[] certificates = securityMo.getInstalledTrustedCertificates(coordinator);
                TransactionHelper.commit(control);

                if (certificates.length != 0) {
                    reportLogger.logMessage("SEC: Removing previously installed trusted certificates");
                    for (int i = 0; i < certificates.length; i++) {
                        int category = (Integer) certificates[i].getValue("category");
                        // Entries with category 3 are left installed and are not logged.
                        if (category != 3) {
                            String serialNumber = (String) certificates[i].getValue("serialNumber");
                            String issuer = (String) certificates[i].getValue("issuer");
                            category = (Integer) certificates[i].getValue("category");
                            reportLogger.logMessage("SEC: Removing cert with serial: " + serialNumber + " and category: "
                                    + category + " by issuer: " + issuer);
                            // Each removal commits on its own, so removals that already succeeded
                            // stay in place if a later one fails.
                            control = TransactionHelper.create();
                            final Coordinator coordinator2 = control.getCoordinator();
                            securityMo.actionRemoveTrustedCert(serialNumber, issuer, category, coordinator2);
                            TransactionHelper.commit(control);
                        }
                    }
                }

                // coordinator3 stays open through the whole polling loop and is committed only
                // after the list has shrunk to one entry or none.
                control = TransactionHelper.create();
                final Coordinator coordinator3 = control.getCoordinator();
                certificates = securityMo.getInstalledTrustedCertificates(coordinator3);
                int retry = 0;
                // The loop waits for one entry or none. A single remaining entry, such as one kept
                // category-3 certificate, ends it at once.
                while (certificates.length > 1) {
                    try {
                        Thread.sleep(DEFAULT_SLEEP_TIME);

                    } catch (final InterruptedException e) {
                        // On interrupt the transaction is rolled back and the thread's interrupt
                        // flag is set again before aborting, so callers can still see the
                        // interrupt.
                        TransactionHelper.rollback(control);
                        reportLogger.logMessage("SEC: Interrupted while waiting for installed trusted certs to be removed.");
                        Thread.currentThread().interrupt();
                        throw new SecurityActivationException("Unable to remove previously installed trusted certificates!");
                    }

                    // Because of the post-increment, a retry count of 5 lets the rounds with retry
                    // values 0 to 5 pass, and the seventh round throws after its seventh sleep.
                    if (retry++ > DEFAULT_RETRY_COUNT) {
                        throw new SecurityActivationException("Unable to remove previously installed trusted certificates!");
                    }

                    // The list is re-read after each sleep using the same open coordinator.
                    certificates = securityMo.getInstalledTrustedCertificates(coordinator3);

                }

                TransactionHelper.commit(control);

            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Unable to remove previously installed trusted certificates!", e);
            }
        }

        /**
         * Works inside the caller's transaction and never commits. Placeholder entries are
         * filtered out first, and if nothing remains, the remove action is not called at all.
         */
        void clearPreviousAaServers(final Coordinator coordinator) throws MoAccessException {
            final String[] aaServerList = getAndFilterAaServers(coordinator);
            if (aaServerList.length != 0) {
                reportLogger.logMessage("Removing previously configured AA servers");
                // Builds a log line in which the addresses are separated by a comma and a space,
                // for example A and B become "A, B"; the array itself is passed to the action.
                String totalAAServerList = aaServerList[0];
                for (int i = 1; i < aaServerList.length; i++) {
                    totalAAServerList += ", " + aaServerList[i];
                }
                reportLogger.logMessage("Removing old AA servers: " + totalAAServerList);
                securityMo.actionRemoveAAServerAddresses(aaServerList, coordinator);
            }

        }

        private String[] getAndFilterAaServers(final Coordinator coordinator) throws MoAccessException {
            final String[] tempaaServerList = securityMo.getAAServerIPAddressList(coordinator);
            final List<String> servers = new ArrayList<String>();
            for (int i = 0; i < tempaaServerList.length; i++) {
                if (!"0.0.0.0".equals(tempaaServerList[i]) && !"".equals(tempaaServerList[i])) {
                    servers.add(tempaaServerList[i]);
                }
            }
            return servers.toArray(new String[servers.size()]);
        }

        /**
         * Writes fixed reset values through the caller's coordinator without committing. This
         * includes clearing both installation failure flags, which the waitFor methods poll, so a
         * flag set by an earlier attempt is reset before the next one.
         */
        protected void setDefaultValues(final Coordinator coordinator) throws MoAccessException {
            managedElementDataMo.setLogonServerAddress("", coordinator);
            securityMo.setAuthorizationCacheTimeOut(60, coordinator);
            securityMo.setCertExpirWarnTime(90, coordinator);
            securityMo.setLocalAADatabaseInstallationFailure(false, coordinator);
            securityMo.setTrustedCertificateInstallationFailure(false, coordinator);
            securityMo.setUserLabel("", coordinator);
            securityMo.setAutoUpdateCertEnrollmentServer("", coordinator);

        }

        /** {@inheritDoc} */
        @Override
        public int adaptAndGetCurrentSecurityLevel() throws SecurityActivationException {
            // The starting value 1 is never returned: the catch always throws, so a returned value
            // always comes from the MO read.
            int level = 1;
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            try {
                // The coordinator overload runs both the adapt and the read, and this method
                // commits them together afterwards.
                level = adaptAndGetCurrentSecurityLevel(coordinator);
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Unable to clear already existing security configuration.", e);
            }
            return level;
        }

        /**
         * The operational level is read after the adapt action in the same transaction; the caller
         * owns the commit or rollback.
         */
        protected int adaptAndGetCurrentSecurityLevel(final Coordinator coordinator) throws MoAccessException {
            securityMo.actionAdaptSecurityLevel(coordinator);
            return securityMo.getOperationalSecurityLevel(coordinator);
        }

        /** {@inheritDoc} */
        @Override
        public void setSecurityLevel1() throws SecurityActivationException {
            // Follows the same adapt, execute and verify steps as level 2, but writes no report
            // log lines and does not close the log.
            messageSender.sendMessage("Setting security Level 1.");

            try {
                int operationalSecurityLevel = securityMo.getOperationalSecurityLevel(null);
                // The adapt step runs only when the operational level differs from the requested
                // one and is below 3, the same rule as for level 2.
                if (operationalSecurityLevel != securityMo.getRequestedSecurityLevel(null) && operationalSecurityLevel < 3) {
                    SecmodeExecutor.adaptSecurityLevel();
                }
                SecmodeExecutor.executeLevel(1);
            } catch (final MoAccessException e) {
                throw new SecurityActivationException("Failed to set security Level 1. This needs to be externally corrected!", e);
            } catch (final SecurityActivationException ex) {
                throw new SecurityActivationException("Failed to set security Level 1. This needs to be externally corrected!", ex);
            }

            // The read-back runs outside the try block, so its own exception reaches the caller
            // unchanged; any level other than 1 throws.
            if (adaptAndGetCurrentSecurityLevel() != 1) {
                throw new SecurityActivationException("Failed to set security Level 1. This needs to be externally corrected!");
            }

            messageSender.sendMessage("Security level 1 has been set.");
        }

        /** {@inheritDoc} */
        @Override
        public void initiateCertificateEnrollment(final Struct certificateEnrollmentPrm) throws SecurityActivationException {
            // Only starts the enrollment; waitForCertEnrollment polls for it to finish. Both
            // outcomes of a failed start end in an exception.
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            reportLogger.logMessage("calling action 'InitCertEnrollment' on Security MO");
            try {
                securityMo.actionInitCertEnrollment(certificateEnrollmentPrm, coordinator);
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                // Try to cancel the enrollment
                try {
                    // The cancel is tried on the same coordinator where the start failed. If the
                    // cancel succeeds, it is committed and the original failure is thrown; if the
                    // cancel also fails, the transaction is rolled back and the cancel failure
                    // becomes the cause.
                    securityMo.actionCancelCertEnrollment(coordinator);
                    TransactionHelper.commit(control);
                } catch (MoAccessException ex) {
                    TransactionHelper.rollback(control);
                    throw new SecurityActivationException("Action InitCertEnrollment failed.", ex);
                }
                throw new SecurityActivationException("Action InitCertEnrollment failed.", e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void installLocalAADatabase(final String authenticationFileName, final String authorizationFileName, final String cryptoKey,
                final int operation, final Struct[] aaServerList) throws SecurityActivationException {

            // Starts the installation and returns after the commit; completion is checked by
            // waitForInstallLocalAADatabase.
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();

            try {
                // Only the two file names go into the log line; cryptoKey is passed to the action
                // but left out.
                reportLogger.logMessage("Calling the action 'InstallLocalAADatabase' on the Security MO with "
                        + "authenticationFileName: " + authenticationFileName
                        + " authorizationFileName: " + authorizationFileName);
                securityMo.actionInstallLocalAADatabase(authenticationFileName, authorizationFileName, cryptoKey, operation,
                        aaServerList, coordinator);
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Action 'InstallLocalAADatabase' failed.", e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void installTrustedCertificates(final Struct[] trustedCerts, final String passPhrase, final int operation,
                final Struct[] rootCertInfo) throws SecurityActivationException {
            // Starts the installation and returns after the commit. The matching
            // waitForInstallTrustedCerts needs the certificate count the caller expects;
            // passPhrase is not logged.
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();

            try {
                reportLogger.logMessage("Calling the action 'InstallTrustedCertificates' on the Security MO");
                securityMo.actionInstallTrustedCertificates(trustedCerts, passPhrase, operation, rootCertInfo, coordinator);
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Action 'InstallTrustedCertificates' failed.", e);
            }

        }

        /** {@inheritDoc} */
        @Override
        public void waitForCertEnrollment() throws SecurityActivationException {
            // Polls the enrollment state on one coordinator until it reads 0. Each round checks
            // the timeout first, then the failure state, then sleeps and re-reads.
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            boolean firstRun = true;
            int waitedTime = 0;
            try {
                int certEnrollState = securityMo.getCertEnrollState(coordinator);
                // The starting state is logged even when it is already 0 and the loop never runs.
                reportLogger.logMessage("SEC: !!!!!! Waiting for Enrollment. Current state is: " + Integer.toString(certEnrollState)
                        + "!!!!!!");
                while (0 != certEnrollState) {
                    // The timeout is checked before the failure state, so a round that has both
                    // reports a timeout.
                    if (waitedTime > this.enrollmentTimeLimit) {
                        securityMo.actionCancelCertEnrollment(coordinator);
                        TransactionHelper.commit(control);
                        throw new SecurityActivationException("Certificate enrollment failed: The request timed out");
                    }

                    // The operator message appears at most once, and only when the first state
                    // read was not 0.
                    if (firstRun) {
                        messageSender.sendMessage("Waiting for the certificate enrollment to complete.");
                        reportLogger.logMessage("SEC: Waiting for the certificate enrollment to complete.");
                        firstRun = false;
                    }

                    // state 4 means the enrollment has failed
                    if (4 == certEnrollState) {
                        // The error text is read before the cancel so that it can be placed in the
                        // exception.
                        final String errMsg = securityMo.getCertEnrollErrorMsg(coordinator);
                        messageSender.sendMessage("Cancelling certificate enrollment due to failure.");
                        securityMo.actionCancelCertEnrollment(coordinator);
                        // The cancel is committed before throwing. The exception thrown is a
                        // SecurityActivationException, which the MoAccessException catch below
                        // does not handle, so the committed transaction is not rolled back.
                        TransactionHelper.commit(control);
                        throw new SecurityActivationException("Certificate enrollment failed: " + errMsg);
                    }
                    try {
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                    } catch (final InterruptedException e) {
                    }
                    waitedTime += DEFAULT_SLEEP_TIME;
                    // The next state is read after every sleep; the loop condition tests it on the
                    // following round.
                    certEnrollState = securityMo.getCertEnrollState(coordinator);
                    reportLogger.logMessage("SEC: Waiting for CertificateEnrollment to finish, current state: " + certEnrollState);
                }
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Failed to verify successful certificate enrollment", e);
            }

        }

        /** {@inheritDoc} */
        @Override
        public void waitForInstallLocalAADatabase() throws SecurityActivationException {
            // Treats the installation as complete only when both the authentication and the
            // authorization file versions are non-empty. Each round checks the timeout, then the
            // failure flag, then sleeps.
            messageSender.sendMessage("Waiting for installation of Local AA Database to complete.");
            reportLogger.logMessage("SEC: Waiting for installation of Local AA Database to complete.");
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();

            boolean firstRun = true;
            int waitedTime = 0;
            try {
                // For example, a set authentication version with an empty authorization version
                // keeps the loop running.
                while ("".equals(securityMo.getLocalAuthenticationFileVersion(coordinator))
                        || "".equals(securityMo.getLocalAuthorizationFileVersion(coordinator))) {

                    // Here waitedTime counts only sleeps, compared with installLocalAADTimeout
                    // using a strict greater-than.
                    if (waitedTime > this.installLocalAADTimeout) {
                        messageSender.sendMessage("Cancelling installation of Local AA Database due to failure.");
                        securityMo.actionCancelInstallLocalAADatabase(coordinator);
                        TransactionHelper.commit(control);
                        throw new SecurityActivationException("Action 'InstallLocalAADatabase' failed."
                                + "The request timed out");
                    }

                    if (firstRun) {
                        reportLogger.logMessage("Waiting for LAAD installation to finish.");
                        firstRun = false;
                    }
                    // A failure flag ends the wait early and cancels the installation in the same
                    // transaction before throwing.
                    if (securityMo.getLocalAADatabaseInstallationFailure(coordinator)) {
                        messageSender.sendMessage("Cancelling installation of Local AA Database due to failure.");
                        securityMo.actionCancelInstallLocalAADatabase(coordinator);
                        TransactionHelper.commit(control);
                        throw new SecurityActivationException("Action 'InstallLocalAADatabase' failed.");
                    }
                    try {
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                    } catch (final InterruptedException e) {
                    }
                    waitedTime += DEFAULT_SLEEP_TIME;
                }

                // Both versions can already be set on the first read, which skips the loop
                // entirely, so the failure flag is checked again here.
                if (securityMo.getLocalAADatabaseInstallationFailure(coordinator)) {
                    messageSender.sendMessage("Cancelling installation of Local AA Database due to failure.");
                    securityMo.actionCancelInstallLocalAADatabase(coordinator);
                    TransactionHelper.commit(control);
                    throw new SecurityActivationException("Action 'InstallLocalAADatabase' failed.");
                }

                messageSender.sendMessage("Local AA Database successfully installed.");
                reportLogger.logMessage("SEC: Local AA Database successfully installed.");
                // The commit runs after the success messages have been sent; a failure while
                // committing is left to TransactionHelper.
                TransactionHelper.commit(control);
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Action 'InstallLocalAADatabase' failed.", e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void waitForInstallTrustedCerts(final int expectedNrOfCertificates) throws SecurityActivationException {
            // Waits until the installed list holds at least expectedNrOfCertificates entries. The
            // count includes every installed entry, not only those from the latest install, so an
            // expected count at or below the current size skips the loop.
            messageSender.sendMessage("Waiting for installation of trusted certificates to complete.");
            reportLogger.logMessage("SEC: Waiting for installation of trusted certificates to complete.");

            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            boolean firstRun = true;
            int waitedTime = 0;
            try {
                Struct[] certList = securityMo.getInstalledTrustedCertificates(coordinator);
                while (certList.length < expectedNrOfCertificates) {
                    // The timeout is checked before the failure flag on each round, following the
                    // same order as the other waits.
                    if (waitedTime > this.installTrustedCertsTimeout) {
                        messageSender.sendMessage("Cancelling installation of trusted certificates due to failure.");
                        securityMo.actionCancelInstallTrustedCertificates(coordinator);
                        TransactionHelper.commit(control);
                        throw new SecurityActivationException("Action 'InstallTrustedCertificates' failed."
                                + "The request timed out");
                    }

                    if (firstRun) {
                        // Logs the expected count and the current count once, on the first round
                        // that has to wait.
                        reportLogger.logMessage("SEC: Waiting for installation of trusted certificates to finish. " + "Expecting "
                                + expectedNrOfCertificates + " certs and have " + certList.length);
                        firstRun = false;
                    }
                    // If the failure flag is set while the list is still short, the installation
                    // is cancelled and committed before throwing.
                    if (securityMo.getTrustedCertificateInstallationFailure(coordinator)) {
                        messageSender.sendMessage("Cancelling installation of trusted certificates due to failure.");
                        securityMo.actionCancelInstallTrustedCertificates(coordinator);
                        TransactionHelper.commit(control);
                        throw new SecurityActivationException("Action 'InstallTrustedCertificates' failed.");
                    }
                    try {
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                    } catch (final InterruptedException e) {
                    }
                    waitedTime += DEFAULT_SLEEP_TIME;

                    // The list is read again after each sleep, and its length drives the loop
                    // condition.
                    certList = securityMo.getInstalledTrustedCertificates(coordinator);
                }

                // The count can already be reached on the first read, so the failure flag is
                // checked here as well before reporting success.
                if (securityMo.getTrustedCertificateInstallationFailure(coordinator)) {
                    messageSender.sendMessage("Cancelling installation of trusted certificates due to failure.");
                    securityMo.actionCancelInstallTrustedCertificates(coordinator);
                    TransactionHelper.commit(control);
                    throw new SecurityActivationException("Action 'InstallTrustedCertificates' failed.");
                }

                messageSender.sendMessage("Trusted Certs succesfully installed");
                reportLogger.logMessage("SEC: Trusted Certs succesfully installed");
                TransactionHelper.commit(control);

            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("Action 'InstallTrustedCertificates' failed.", e);
            }

        }

        /** {@inheritDoc} */
        @Override
        public void setSecurityMoAttributes(final SecurityData securityData) throws SecurityActivationException,
                                                                            SecurityActivationInputException {
            // Writes all requested attributes in one transaction. The level 2 and level 3 sections
            // are skipped when their data is null, and any SecurityActivationException or input
            // exception rolls back everything written so far.
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            try {
                // A null user label leaves the attribute unchanged; see setSecMoUserLabel.
                setSecMoUserLabel(securityData.getUserLabel(), coordinator);

                final Level2Data level2Data = securityData.getLevel2Data();
                final Level3Data level3Data = securityData.getLevel3Data();

                if (level2Data != null) {
                    final Level2ConfigSettings level2Conf = level2Data.getLevel2Configuration();

                    // attributes that belong under ManagedElementData
                    setSlsUrlList(level2Conf.getLogonServerAddresses(), coordinator);

                    // attributes that belong under Security
                    setSecMoCertExpirWarnTime(level2Conf.getCertExpirWarnTime().intValue(), coordinator);

                    // A null server value leaves the attribute unchanged, while an empty string is
                    // written.
                    setSecMoAutoUpdateCertEnrollmentData(level2Conf.getAutoUpdateCertEnrollmentServer(), coordinator);

                }

                if (level3Data != null) {
                    final Level3ConfigSettings level3Conf = level3Data.getLevel3Configuration();
                    // The cache timeout and the AA server addresses are written through the same
                    // coordinator as the level 2 settings above.
                    setSecMoAuthorizationCacheTimeout(level3Conf.getAuthorizationCacheTimeout(), coordinator);
                    setSecMoAaServerIpAddressList(level3Conf.getAAServerIpAddressList(), coordinator);
                }

                TransactionHelper.commit(control);

            } catch (final SecurityActivationException e) {
                // Both exception types are rethrown unchanged after the rollback, so callers see
                // the original message.
                TransactionHelper.rollback(control);
                throw e;
            } catch (final SecurityActivationInputException ex) {
                TransactionHelper.rollback(control);
                throw ex;
            }
        }

        /**
         * Joins the logon server addresses with commas and no spaces, for example A, B, C become
         * "A,B,C". An empty list writes "", the same value setDefaultValues writes. The write uses
         * the caller's coordinator and does not commit.
         */
        protected void setSlsUrlList(final List<LogonServerAddress> logonServerAddresses, final Coordinator coordinator)
                throws SecurityActivationException {
            try {
                final StringBuffer buffer = new StringBuffer();
                final Iterator<LogonServerAddress> iter = logonServerAddresses.iterator();
                if (iter.hasNext()) {
                    buffer.append(iter.next().getLogonServerAddress());
                    while (iter.hasNext()) {
                        buffer.append(',').append(iter.next().getLogonServerAddress());
                    }
                }

                // The message is sent before the attribute is set, so it also appears when the
                // write fails.
                messageSender.sendMessage("Setting attribute 'logonServerAddress' on ManagedElementData MO: " + buffer.toString());
                managedElementDataMo.setLogonServerAddress(buffer.toString(), coordinator);
            } catch (final MoAccessException e) {
                throw new SecurityActivationException("The attribute 'logonServerAddress' om MO ManagedElementData could not be set", e);
            }

        }

        /** {@inheritDoc} */
        @Override
        public void setSecModeFileTransferClient(final String mode) throws SecurityActivationException {

            // Calls the executor only when the mode actually changes: current mode 0 with
            // "Secure", or current mode 1 with "Unsecure", compared without regard to case. For
            // example, current 1 with "secure" does nothing, and any other mode string never calls
            // the executor. The mode is not read back afterwards.
            try {
                int currentFileTransferMode = securityMo.getFileTransferClientMode(null);
                if ((currentFileTransferMode == 0 && "Secure".equalsIgnoreCase(mode))
                        || (currentFileTransferMode == 1 && "Unsecure".equalsIgnoreCase(mode)))
                    SecmodeExecutor.executeFileTransferClient(mode);

            } catch (final MoAccessException e) {
                throw new SecurityActivationException("Unable to set mode of File Transfere Client.", e);
            } catch (final SecurityActivationException ex) {
                throw new SecurityActivationException("Unable to set mode of File Transfere Client.", ex);
            }
        }

        /**
         * Collects every address in list order, and an empty list still calls the action with an
         * empty array. An MO failure here surfaces as SecurityActivationInputException rather than
         * SecurityActivationException.
         */
        protected void setSecMoAaServerIpAddressList(final List<IpAddress> aaServerIpAddressList, final Coordinator coordinator)
                throws SecurityActivationInputException {

            final ArrayList<String> addresses = new ArrayList<String>();
            final Iterator<IpAddress> iter = aaServerIpAddressList.iterator();
            if (iter.hasNext()) {
                addresses.add(iter.next().getIpAddress());
                while (iter.hasNext()) {
                    addresses.add(iter.next().getIpAddress());
                }
            }
            final String[] addressesArr = addresses.toArray(new String[addresses.size()]);

            // The message uses ArrayList.toString, so two addresses show as "[A, B]".
            messageSender.sendMessage("Setting attribute 'aAServerIPAddressList' on Security MO: " + addresses.toString());
            try {
                securityMo.actionAddAAServerAddresses(addressesArr, coordinator);
            } catch (final MoAccessException e) {
                throw new SecurityActivationInputException("Could not set addresses to AA servers.", e);
            }

        }

        /**
         * Writes the value unchanged through the caller's coordinator; an MO failure becomes
         * SecurityActivationException.
         */
        protected void setSecMoAuthorizationCacheTimeout(final int authorizationCacheTimeOut, final Coordinator coordinator)
                throws SecurityActivationInputException, SecurityActivationException {
            messageSender.sendMessage("Setting attribute 'authorizationCacheTimeOut' on Security MO: " + authorizationCacheTimeOut);

            try {
                securityMo.setAuthorizationCacheTimeOut(authorizationCacheTimeOut, coordinator);
            } catch (final MoAccessException e) {
                throw new SecurityActivationException("The attribute 'authorizationCacheTimeOut' could not be set on the Security MO.", e);
            }

        }

        /**
         * The inner handler wraps MO failures as SecurityActivationException, and the outer
         * handler turns a NumberFormatException into SecurityActivationInputException.
         */
        protected void setSecMoCertExpirWarnTime(final int warningTime, final Coordinator coordinator)
                throws SecurityActivationInputException, SecurityActivationException {
            messageSender.sendMessage("Setting attribute 'certExpirWarnTime' on Security MO: " + warningTime);
            try {
                try {
                    securityMo.setCertExpirWarnTime(warningTime, coordinator);
                } catch (final MoAccessException e) {
                    throw new SecurityActivationException("The attribute 'certExpirWarnTime' could not be set on the Security MO.", e);
                }

            } catch (final NumberFormatException e) {
                throw new SecurityActivationInputException("The attribute 'certExpirWarnTime' could not be "
                        + "set on the Security MO due to invalid input.", e);
            }

        }

        /**
         * A null string leaves the attribute unchanged. Otherwise the string is parsed as a
         * decimal int, for example "30" becomes 30, while "30d" raises
         * SecurityActivationInputException before any MO write.
         */
        void setSecMoCertExpirWarnTime(final String warningTime, final Coordinator coordinator)
                throws SecurityActivationInputException, SecurityActivationException {

            if (warningTime == null) {
                return;
            }

            try {
                int warnTime = Integer.parseInt(warningTime);
                setSecMoCertExpirWarnTime(warnTime, coordinator);
            } catch (NumberFormatException e) {
                throw new SecurityActivationInputException("The attribute 'certExpirWarnTime' could not be "
                        + "set on the Security MO due to invalid input.", e);
            }
        }

        /**
         * A null label is skipped without any message; an empty string is sent and written like
         * any other label.
         */
        protected void setSecMoUserLabel(final String userLabel, final Coordinator coordinator) throws SecurityActivationException {

            if (userLabel == null) {
                return;
            }
            messageSender.sendMessage("Setting attribute 'userLabel' on Security MO: " + userLabel);
            try {
                securityMo.setUserLabel(userLabel, coordinator);
            } catch (final MoAccessException e) {
                throw new SecurityActivationException("The attribute 'userLabel' could not be set on the Security MO", e);
            }
        }

        /**
         * A null value is skipped; any other value, including the empty string, is sent to the
         * operator and then written.
         */
        protected void setSecMoAutoUpdateCertEnrollmentData(final String autoUpdateCertEnrollmentServer, final Coordinator coordinator)
                throws SecurityActivationException {
            if (autoUpdateCertEnrollmentServer != null) {
                messageSender.sendMessage("Setting attribute 'autoUpdateCertEnrollmentServer'" + " on Security MO: "
                        + autoUpdateCertEnrollmentServer);

                try {
                    securityMo.setAutoUpdateCertEnrollmentServer(autoUpdateCertEnrollmentServer, coordinator);
                } catch (final MoAccessException e) {
                    throw new SecurityActivationException("The attribute 'autoUpdateCertEnrollmentServer' "
                            + "could not be set on the Security MO", e);
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void shutdownFtpAndTelnet() throws SecurityActivationException {
            // Reads the flag with a null coordinator and calls the executor only while the servers
            // are active; the operator message follows a successful executor call.
            try {
                if (securityMo.getTelnetAndFTPServersActive(null)) {
                    SecmodeExecutor.executeShutdownFtpAndTelnet();
                    messageSender.sendMessage("Setting 'telnetAndFTPServersActive' to false on Security MO.");
                }
            } catch (final SecurityActivationException e) {
                throw new SecurityActivationException("Shutdown of Telnet and Ftp server failed.", e);
            } catch (final MoAccessException ex) {
                throw new SecurityActivationException("Shutdown of Telnet and Ftp server failed.", ex);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void startFtpAndTelnet() throws SecurityActivationException {

            try {
                // Calls the executor only when the servers are inactive, so calling it while they
                // are already running changes nothing.
                if (!securityMo.getTelnetAndFTPServersActive(null)) {
                    SecmodeExecutor.executeStartFtpAndTelnet();
                    messageSender.sendMessage("Setting 'telnetAndFTPServersActive' to true on Security MO.");
                }
            } catch (final SecurityActivationException e) {
                throw new SecurityActivationException("Start of Telnet and Ftp server failed.", e);
            } catch (final MoAccessException ex) {
                throw new SecurityActivationException("Start of Telnet and Ftp server failed.", ex);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void startTargetMonitor() throws SecurityActivationException {

            try {
                // Same pattern for the target monitor port: the executor runs only while the port
                // is inactive.
                if (!securityMo.getTargetMonitorPortActive(null)) {
                    SecmodeExecutor.executeStartTargetMonitor();
                    messageSender.sendMessage("Setting 'targetMonitorPortActive' to true on Security MO.");
                }
            } catch (final SecurityActivationException e) {
                throw new SecurityActivationException("Start of Target monitor failed.", e);
            } catch (final MoAccessException ex) {
                throw new SecurityActivationException("Start of Target monitor failed.", ex);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void startDebugAndUDP() throws SecurityActivationException {

            try {
                // Same pattern for the debug ports: the executor runs only while they are
                // inactive, and the message is sent afterwards.
                if (!securityMo.getDebugPortsActive(null)) {
                    SecmodeExecutor.executeStartDebugAndUDP();
                    messageSender.sendMessage("Setting 'debugPortsActive' to true on Security MO.");
                }
            } catch (final SecurityActivationException e) {
                throw new SecurityActivationException("Start of Debug and UDP failed.", e);
            } catch (final MoAccessException ex) {
                throw new SecurityActivationException("Start of Debug and UDP failed.", ex);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void verifyPreconditions() throws SecurityActivationException {
            // Only checks the two references from the constructor and makes no MO call, so it
            // cannot detect a stale or unreachable MO.
            if (securityMo == null) {
                throw new SecurityActivationException("The Security MO could not be found, activation not possible.");
            }
            if (managedElementDataMo == null) {
                throw new SecurityActivationException("The ManagedElementData MO could not be found, activation not possible.");
            }
        }

        /** {@inheritDoc} */
        @Override
        public void setUserName(final String userName) {
            this.username = userName;
        }

        /**
         * Sets the enrollment time limit.
         *
         * @param value the time limit in seconds
         */
        public void setEnrollmentTimeLimit(final int value) {
            // Converts seconds to milliseconds, for example 90 becomes 90000. Values above 2147483
            // overflow the int multiplication and wrap around.
            this.enrollmentTimeLimit = value * 1000;

        }

        /** {@inheritDoc} */
        @Override
        public Struct getNodeCertInfo() throws SecurityActivationException {
            // Reads the node certificate in its own transaction and commits before returning the
            // struct.
            final Control control = TransactionHelper.create();
            final Coordinator coordinator = control.getCoordinator();
            try {
                final Struct nodeCert = securityMo.getNodeCertificate(coordinator);
                TransactionHelper.commit(control);
                return nodeCert;
            } catch (final MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new SecurityActivationException("could not fetch security Node certificate", e);
            }
        }
    }
