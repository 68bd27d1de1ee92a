/*
 * Drives the node's IpSec managed object through certificate setup. It cancels pending actions and
 * removes installed trusted certificates, starts enrollment, installs trusted certificates, polls
 * for both to finish, sets attributes and checks whether the current certificate is within its
 * validity window. Each MO access first resolves the object from the LDN held in ipSecMoLdn, which
 * setIpSecMoLdn can replace. The work runs in TransactionHelper transactions that are committed on
 * success and rolled back on most failures. MO and transaction errors are rewrapped as
 * IpSecInstallationException, and progress goes both to the message sender and to the report
 * logger.
 */
package se.elnolia.security.cppsec.esa;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.elnolia.cello.ipsec.IpSecMo;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.transaction.Control;
import se.elnolia.cello.transaction.Coordinator;
import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.IpSec;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;
import se.elnolia.security.cppsec.esa.wrapper.MoRepositoryWrapperFactory;
import se.elnolia.security.cppsec.esa.wrapper.TransactionHelper;

public class NodeIpSecHandlerImpl implements NodeIpSecHandler {

    /**
     * Poll interval handed to Thread.sleep, so it is in milliseconds; it is also added to each
     * wait's elapsed time.
     */
    private final int DEFAULT_SLEEP_TIME;
    /**
     * Limits how many polls are made while waiting for removed trusted certificates to disappear.
     */
    private final int DEFAULT_RETRY_COUNT;
    /**
     * Millisecond limit for waitForInstallTrustedCerts; 300000 is five minutes, and the field is
     * protected and non-final, so subclasses can change it.
     */
    protected int installTrustedCertsTimeout = 300000;
    private static final String IPSEC_MO_LDN = "ManagedElement=1,IpSystem=1,IpSec=1";
    /**
     * LDN used for every lookup; it starts at the default IpSec MO path and changes only through
     * setIpSecMoLdn.
     */
    private String ipSecMoLdn;
    private final MessageLogWrapper logger;
    protected final EsaReportLogger reportLogger = EsaReportLogger.getInstance();
    protected String username;
    private static final String NODE_PASSWORD = "x";
    private final EsaMessageSender messageSender;

    /**
     * Protected, so instances come from the factory or a subclass; sleep time and retry count are
     * read once here and stay fixed for this instance's lifetime.
     */
    protected NodeIpSecHandlerImpl(EsaMessageSender esaMessageSender) {
        logger = MessageLogWrapperFactory.getLogger(getClass());
        username = "";
        ipSecMoLdn = "ManagedElement=1,IpSystem=1,IpSec=1";
        messageSender = esaMessageSender;
        DEFAULT_SLEEP_TIME = EsaConstantsFactory.getEsaConstants().getDefaultSleepTime();
        DEFAULT_RETRY_COUNT = EsaConstantsFactory.getEsaConstants().getDefaultRetryCount();
    }

    /**
     * Cancels a pending trusted-certificate install and the certificate enrollment in one
     * transaction, commits it, then removes every installed trusted certificate. The install
     * cancel is sent only while the install state is 1 or 2, but the enrollment cancel is sent
     * every time. MO and removal failures roll back this transaction and are rewrapped; a failure
     * to create the transaction is rewrapped without rollback.
     */
    public void clearPreviousIpSecConfiguration() throws IpSecInstallationException {
        try {
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
            try {
                reportLogger.logMessage("Cancelling IpSec MO actions");
                int currentState = theIpSecMo.getTrustedCertInstallState(coordinator);
                if (currentState == 1 || currentState == 2) {
                    theIpSecMo.actionCancelInstallTrustedCertificates(coordinator);
                }
                theIpSecMo.actionCancelCertEnrollment(coordinator);
                // The cancel transaction is committed first; clearPreviousTrustedCertificates then
                // opens transactions of its own.
                TransactionHelper.commit(control);
                reportLogger.logMessage("IPSEC: Removing installed ipsec certificates");
                clearPreviousTrustedCertificates();
            } catch (IpSecInstallationException e) {
                TransactionHelper.rollback(control);
                throw new IpSecInstallationException("Unable to clear already existing security configuration.", e);
            } catch (MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new IpSecInstallationException("Unable to clear already existing security configuration.", e);
            } catch (SecurityActivationException e) {
                throw new IpSecInstallationException("Unable to clear already existing security configuration.", e);
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Unable to clear already existing security configuration.", e);
        }
    }

    /**
     * Reads the installed trusted certificates and removes each one in its own committed
     * transaction, then polls until the MO lists none. A failed removal rolls back only that
     * certificate's transaction and ends the loop, so earlier removals stay committed.
     */
    private void clearPreviousTrustedCertificates() throws IpSecInstallationException {
        try {
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
            try {
                try {
                    // The read is committed straight away, so the per-certificate removals below
                    // run outside this transaction.
                    Struct certificates[] = theIpSecMo.getInstalledTrustedCertificates(coordinator);
                    TransactionHelper.commit(control);
                    if (certificates.length != 0) {
                        reportLogger.logMessage("Removing previously installed trusted certificates");
                        for (int i = 0; i < certificates.length; i++) {
                            // The serial number and issuer, read as strings from each Struct,
                            // together identify the certificate passed to the remove action.
                            String serialNum = (String) certificates[i].getValue("serialNumber");
                            String issuer = (String) certificates[i].getValue("issuer");
                            reportLogger.logMessage((new StringBuffer()).append("IPSEC: Removing cert with serial: ").append(serialNum).append(" by issuer: ").append(issuer).toString());
                            Control removeControl = TransactionHelper.create();
                            Coordinator removeCoordinator = removeControl.getCoordinator();
                            try {
                                theIpSecMo.actionRemoveTrustedCert(serialNum, issuer, removeCoordinator);
                            } catch (MoAccessException e) {
                                TransactionHelper.rollback(removeControl);
                                throw new IpSecInstallationException("Unable to remove previously installed trusted certificates!", e);
                            }
                            TransactionHelper.commit(removeControl);
                        }

                    }
                    // A fresh transaction carries the polling because the first one is already
                    // committed.
                    control = TransactionHelper.create();
                    coordinator = control.getCoordinator();
                    certificates = theIpSecMo.getInstalledTrustedCertificates(coordinator);
                    // Re-reads the list after each sleep until it is empty. retry is compared
                    // before it is incremented, so with a retry count of 3 the passes test 0, 1,
                    // 2, 3 and then 4 > 3, throwing on the fifth pass after five sleeps.
                    for (int retry = 0; certificates.length > 0; certificates = theIpSecMo.getInstalledTrustedCertificates(coordinator)) {
                        try {
                            Thread.sleep(DEFAULT_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, and polling continues with the next
                            // read.
                            reportLogger.logMessage("Interrupted while waiting for installed ipsec trusted certs to be removed.");
                        }
                        if (retry++ > DEFAULT_RETRY_COUNT) {
                            TransactionHelper.rollback(control);
                            throw new IpSecInstallationException("Unable to remove previously installed trusted certificates!");
                        }
                    }

                    TransactionHelper.commit(control);
                } catch (MoAccessException e) {
                    TransactionHelper.rollback(control);
                    throw new IpSecInstallationException("Unable to remove previously installed trusted certificates!", e);
                }
            } catch (Throwable throwable) {
                throw throwable;
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Unable to remove previously installed trusted certificates!", e);
        }
    }

    /**
     * Starts enrollment with the given parameters and commits. If the action fails, the enrollment
     * is cancelled and committed in the same transaction and the original error is thrown. If that
     * cancel also fails, the transaction is rolled back and the cancel's error is thrown instead.
     */
    public void initiateCertificateEnrollment(Struct certEnrollParams) throws IpSecInstallationException {
        try {
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            reportLogger.logMessage("calling action 'InitCertEnrollment' on IpSec MO");
            IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
            try {
                theIpSecMo.actionInitCertEnrollment(certEnrollParams, coordinator);
                TransactionHelper.commit(control);
            } catch (MoAccessException e) {
                try {
                    theIpSecMo.actionCancelCertEnrollment(coordinator);
                    TransactionHelper.commit(control);
                } catch (MoAccessException cancelException) {
                    TransactionHelper.rollback(control);
                    throw new IpSecInstallationException("Action InitCertEnrollment failed.", cancelException);
                }
                throw new IpSecInstallationException("Action InitCertEnrollment failed.", e);
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Action InitCertEnrollment failed.", e);
        }
    }

    /**
     * Calls the install action with both arrays in a single transaction; an MO failure rolls it
     * back and is rewrapped.
     */
    public void installTrustedCertificates(Struct certInstallInfo[], Struct acceptedIpAddresses[]) throws IpSecInstallationException {
        try {
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
            try {
                reportLogger.logMessage((new StringBuffer()).append("Calling the action 'InstallTrustedCertificates'").append(" on the IpSec MO").toString());
                theIpSecMo.actionInstallTrustedCertificates(certInstallInfo, acceptedIpAddresses, coordinator);
                TransactionHelper.commit(control);
            } catch (MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new IpSecInstallationException("Action 'InstallTrustedCertificates' failed.", e);
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Action 'InstallTrustedCertificates' failed.", e);
        }
    }

    /**
     * Polls the enrollment state in one transaction until it reads 0, sleeping DEFAULT_SLEEP_TIME
     * between reads. State 2 counts as failure: the MO's error message is read, enrollment is
     * cancelled and committed, and that message is thrown. Running past the timeout also cancels,
     * commits and throws.
     */
    public void waitForCertEnrollment(int timeoutSeconds) throws IpSecInstallationException {
        try {
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            // Stays true only until the first wait notice is sent, so the operator sees that
            // message once per call.
            boolean waitMsgLogged = true;
            int elapsedTime = 0;
            IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
            try {
                int enrollStatus = theIpSecMo.getCertEnrollState(coordinator);
                while (0 != enrollStatus) {
                    // timeoutSeconds is turned into milliseconds to match elapsedTime. The test is
                    // strict, so with a 60-second limit and 1000 ms sleeps it fires at 61000,
                    // after 61 sleeps.
                    if (elapsedTime > timeoutSeconds * 1000) {
                        theIpSecMo.actionCancelCertEnrollment(coordinator);
                        TransactionHelper.commit(control);
                        throw new IpSecInstallationException("Certificate enrollment failed: The request timed out");
                    }
                    if (waitMsgLogged) {
                        messageSender.sendMessage("Waiting for the certificate enrollment to complete.");
                        reportLogger.logMessage("IPSEC: Waiting for the certificate enrollment to complete.");
                        waitMsgLogged = false;
                    }
                    // Checked before sleeping, so a failure seen on the very first read is
                    // reported without delay.
                    if (2 == enrollStatus) {
                        // The error text is read before the cancel and becomes part of the thrown
                        // message.
                        String errorcode = theIpSecMo.getCertEnrollErrorMsg(coordinator);
                        messageSender.sendMessage("Cancelling certificate enrollment due to failure.");
                        theIpSecMo.actionCancelCertEnrollment(coordinator);
                        TransactionHelper.commit(control);
                        throw new IpSecInstallationException((new StringBuffer()).append("Certificate enrollment failed: ").append(errorcode).toString());
                    }
                    try {
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                    } catch (InterruptedException ignored) {
                    }
                    elapsedTime += DEFAULT_SLEEP_TIME;
                    enrollStatus = theIpSecMo.getCertEnrollState(coordinator);
                    // Each newly read state is logged on every pass, unlike the one-time wait
                    // notice above.
                    reportLogger.logMessage((new StringBuffer()).append("IPSEC: Waiting for CertificateEnrollment to finish, current state: ").append(enrollStatus).toString());
                }

                TransactionHelper.commit(control);
            } catch (MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new IpSecInstallationException("Failed to verify successful certificate enrollment", e);
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Certificate enrollment failed: ", e);
        }
    }

    /**
     * Polls the installed trusted-certificate list until it holds at least noOfExpectedTrustCerts
     * entries. Install state 2 is treated as failure during the wait and once more after the count
     * is reached, so a failure reported after the certificates appear is still caught. Either
     * failure or the timeout cancels the install, commits and throws. With an expected count of 0
     * the loop is skipped and only the final state check runs.
     */
    public void waitForInstallTrustedCerts(int noOfExpectedTrustCerts) throws IpSecInstallationException {
        try {
            messageSender.sendMessage("Waiting for installation of trusted certificates to complete.");
            reportLogger.logMessage("IPSEC: Waiting for installation of trusted certificates to complete.");
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            int elapsedTime = 0;
            IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
            try {
                Struct trustCertInfo[] = theIpSecMo.getInstalledTrustedCertificates(coordinator);
                boolean waitMsgLogged = true;
                while (trustCertInfo.length < noOfExpectedTrustCerts) {
                    // Compares against the installTrustedCertsTimeout field, not a parameter; at
                    // the default 300000 with 1000 ms sleeps, the cancel happens after 301 sleeps.
                    if (elapsedTime > installTrustedCertsTimeout) {
                        messageSender.sendMessage("Cancelling installation of trusted certificates due to failure.");
                        theIpSecMo.actionCancelInstallTrustedCertificates(coordinator);
                        TransactionHelper.commit(control);
                        throw new IpSecInstallationException("Action 'InstallTrustedCertificates' failed.The request timed out");
                    }
                    if (waitMsgLogged) {
                        // Logs the expected and current certificate counts once, on the first pass
                        // that has to wait.
                        reportLogger.logMessage((new StringBuffer()).append("IPSEC: Waiting for installation of trusted certificates to finish. Expecting ").append(noOfExpectedTrustCerts).append(" certs and have ").append(trustCertInfo.length).toString());
                        waitMsgLogged = false;
                    }
                    if (theIpSecMo.getTrustedCertInstallState(coordinator) == 2) {
                        messageSender.sendMessage("Cancelling installation of trusted certificates due to failure.");
                        String errorCode = theIpSecMo.getTrustedCertInstallErrorMsg(coordinator);
                        theIpSecMo.actionCancelInstallTrustedCertificates(coordinator);
                        TransactionHelper.commit(control);
                        throw new IpSecInstallationException((new StringBuffer()).append("Action 'InstallTrustedCertificates' failed. IpSecMo.trustedCertInstallErrorMsg: ").append(errorCode).toString());
                    }
                    try {
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                    } catch (InterruptedException ignored) {
                    }
                    elapsedTime += DEFAULT_SLEEP_TIME;
                    trustCertInfo = theIpSecMo.getInstalledTrustedCertificates(coordinator);
                }
                // Checked again after the loop because the count can be reached while the MO
                // reports failure.
                if (theIpSecMo.getTrustedCertInstallState(coordinator) == 2) {
                    messageSender.sendMessage("Cancelling installation of trusted certificates due to failure.");
                    String errorCode = theIpSecMo.getTrustedCertInstallErrorMsg(coordinator);
                    theIpSecMo.actionCancelInstallTrustedCertificates(coordinator);
                    TransactionHelper.commit(control);
                    throw new IpSecInstallationException((new StringBuffer()).append("Action 'InstallTrustedCertificates' failed. IpSecMo.trustedCertInstallErrorMsg: ").append(errorCode).toString());
                }
                messageSender.sendMessage("Trusted Certs succesfully installed");
                reportLogger.logMessage("IPSEC: Trusted Certs succesfully installed");
                TransactionHelper.commit(control);
            } catch (MoAccessException e) {
                TransactionHelper.rollback(control);
                throw new IpSecInstallationException("Action 'InstallTrustedCertificates' failed.", e);
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Action 'InstallTrustedCertificates' failed.", e);
        }
    }

    /**
     * Sets the user label and the certificate expiry warning time on the IpSec MO in one
     * transaction. The transaction is committed only after both setters return and is rolled back
     * if either throws.
     */
    public void setIpSecMoAttributes(IpSec ipSec) throws IpSecInstallationException, IpSecInstallationInputException {
        try {
            Control control = TransactionHelper.create();
            Coordinator coordinator = control.getCoordinator();
            try {
                String userLabel = ipSec.getUserLabel();
                // A null label is skipped by setIpSecMoUserLabel, so the MO keeps its current
                // label.
                setIpSecMoUserLabel(userLabel, coordinator);
                int certExpirWarnTime = ipSec.getCertExpirWarnTime();
                setIpSecMoCertExpirWarnTime(certExpirWarnTime, coordinator);
                TransactionHelper.commit(control);
            } catch (IpSecInstallationException e) {
                TransactionHelper.rollback(control);
                throw e;
            } catch (IpSecInstallationInputException e) {
                TransactionHelper.rollback(control);
                throw e;
            }
        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Failed to set attributes on the IpSec MO", e);
        }
    }

    /**
     * Announces the value before writing it. An MO failure becomes IpSecInstallationException and
     * a NumberFormatException becomes IpSecInstallationInputException, so the two cases reach the
     * caller as different exception types.
     */
    protected void setIpSecMoCertExpirWarnTime(int certExpirWarnTime, Coordinator coordinator) throws IpSecInstallationInputException, IpSecInstallationException {
        messageSender.sendMessage((new StringBuffer()).append("Setting attribute 'certExpirWarnTime' on Security MO: ").append(certExpirWarnTime).toString());
        try {
            lookupIpSecMo(ipSecMoLdn).setCertExpirWarnTime(certExpirWarnTime, coordinator);
        } catch (MoAccessException e) {
            throw new IpSecInstallationException("The attribute 'certExpirWarnTime' could not be set on the Security MO.", e);
        } catch (NumberFormatException e) {
            throw new IpSecInstallationInputException("The attribute 'certExpirWarnTime' could not be set on the Security MO due to invalid input.", e);
        }
    }

    protected void setIpSecMoUserLabel(String userLabel, Coordinator coordinator) throws IpSecInstallationException {
        if (userLabel != null) {
            messageSender.sendMessage((new StringBuffer()).append("Setting attribute 'userLabel' on Security MO: ").append(userLabel).toString());
            try {
                lookupIpSecMo(ipSecMoLdn).setUserLabel(userLabel, coordinator);
            } catch (MoAccessException e) {
                throw new IpSecInstallationException("The attribute 'userLabel' could not be set on the Security MO", e);
            }
        }
    }

    /**
     * The exception for a missing MO comes from lookupIpSecMo itself.
     */
    public void verifyPreconditions() throws IpSecInstallationException {
        IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
        if (theIpSecMo == null) {
            throw new IpSecInstallationException("The IpSec MO could not be found, ipsec installation not possible.");
        } else {
            return;
        }
    }

    public void setUserName(String username) {
        this.username = username;
    }

    /**
     * Reads the MO's current certificate Struct in a short transaction. Transaction creation sits
     * outside the try, so a failure there propagates as SecurityActivationException. A failure
     * during the read or the commit is rolled back and rewrapped.
     */
    public Struct getIpSecCertInfo() throws IpSecInstallationException, SecurityActivationException {
        Control control = TransactionHelper.create();
        Coordinator coordinator = control.getCoordinator();
        IpSecMo theIpSecMo = lookupIpSecMo(ipSecMoLdn);
        try {
            Struct certificate = theIpSecMo.getCertificate(coordinator);
            TransactionHelper.commit(control);
            return certificate;
        } catch (MoAccessException e) {
            TransactionHelper.rollback(control);
            throw new IpSecInstallationException("could not fetch IpsecCertInfo", e);
        } catch (SecurityActivationException e) {
            TransactionHelper.rollback(control);
            throw new IpSecInstallationException("transaction fault when fetching IpsecCertInfo", e);
        }
    }

    /**
     * True only if the MO holds a certificate, its serial number is non-empty and the current time
     * lies strictly between its validity bounds. MO and transaction errors are rewrapped instead
     * of being treated as an invalid certificate.
     */
    public boolean validCertificateExists() throws IpSecInstallationException {
        try {
            Struct certificate = getIpSecCertInfo();

            if (certificate == null) return false;

            String serialNumber = (String) certificate.getValue("serialNumber");
            if (serialNumber.equals("")) return false;

            // The node stores two-digit years, so the century is prepended
            String notValidBefore = "20" + (String) certificate.getValue("notValidBefore");
            // A missing value turns into the text 20null through string concatenation, which then
            // fails to parse, so the result is false.
            String notValidAfter = "20" + (String) certificate.getValue("notValidAfter");

            reportLogger.logMessage("IPSEC: existing certificate notValidBefore:" + notValidBefore);
            reportLogger.logMessage("IPSEC: existing certificate notValidAfter:" + notValidAfter);

            return checkCertificateTime(notValidBefore, notValidAfter);

        } catch (SecurityActivationException e) {
            throw new IpSecInstallationException("Could not fetch IpSecCertificate", e);
        } catch (MoAccessException e) {
            throw new IpSecInstallationException("Could not fetch IpSecCertificate", e);
        }
    }

    /**
     * Parses both bounds with the pattern yyyyMMddHHmmss in the JVM's default time zone; a
     * 12-digit yyMMddHHmmss value prefixed with 20 gives the 14 digits the pattern expects.
     * Parsing with a ParsePosition returns null instead of throwing. The format is lenient by
     * default, and characters after the pattern's end are ignored.
     */
    private static boolean checkCertificateTime(String certificateBefore, String certificateAfter) {
        Date now = new Date();

        if (certificateBefore == null || certificateAfter == null)
            return false;

        if ("".equals(certificateBefore) || "".equals(certificateAfter))
            return false;

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date notValidBefore = dateTimeFormat.parse(certificateBefore, new ParsePosition(0));
        Date notValidAfter = dateTimeFormat.parse(certificateAfter, new ParsePosition(0));

        // An unparseable bound gives false; otherwise both comparisons are strict, so a current
        // time equal to either bound also gives false.
        if (notValidBefore == null || notValidAfter == null) {
            return false;
        } else
            return now.after(notValidBefore) && now.before(notValidAfter);
    }

    /**
     * The new LDN is stored before the lookup, so a failed lookup throws but the new LDN stays for
     * later calls; null or empty input throws and keeps the old LDN.
     */
    public void setIpSecMoLdn(String ldn) throws IpSecInstallationException {
        reportLogger.logMessage((new StringBuffer()).append("NodeIpSecHandlerImpl.setIpSecMoLdn() with ldn = ").append(ldn).toString());
        if (ldn != null && !"".equals(ldn)) {
            ipSecMoLdn = ldn;
            if (lookupIpSecMo(ipSecMoLdn) == null)
                throw new IpSecInstallationException("The IpSec MO could not be found, ipsec installation not possible.");
        } else {
            throw new IpSecInstallationException((new StringBuffer()).append("Invalid ldn provided for the IpSecMo. Ldn = ").append(ldn).toString());
        }
    }

    /**
     * Resolves the LDN through the MO repository wrapper on every call, with no caching, and casts
     * the result to IpSecMo. A null result throws, so callers always receive a non-null MO.
     */
    private IpSecMo lookupIpSecMo(String ldn) throws IpSecInstallationException {
        IpSecMo theIpSecMo = (IpSecMo) MoRepositoryWrapperFactory.getMoRepositoryWrapper().lookup(ldn);
        if (theIpSecMo == null)
            throw new IpSecInstallationException("The IpSec MO could not be found, ipsec installation not possible.");
        else
            return theIpSecMo;
    }
}
