/*
 * Declares the node security operations used during activation: setting or activating the numbered
 * security levels and clearing old configuration. It also covers certificate enrollment,
 * installing trusted certificates and a local AA database with matching wait methods, starting and
 * stopping services, and setting attributes. Every method except setUserName and
 * setEnrollmentTimeLimit reports failure as SecurityActivationException.
 */
package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.security.cppsec.esa.model.SecurityData;

public interface NodeSecurityHandler {

    public abstract void setSecurityLevel1() throws SecurityActivationException;

    public abstract void activateSecurityLevel2() throws SecurityActivationException;

    public abstract void activateSecurityLevel3(int timeLimit) throws SecurityActivationException;

    public abstract void clearPreviousSecurityConfiguration() throws SecurityActivationException;

    public abstract int adaptAndGetCurrentSecurityLevel() throws SecurityActivationException;

    public abstract void initiateCertificateEnrollment(Struct enrollmentData) throws SecurityActivationException;

    public abstract void installLocalAADatabase(String fileUrl, String userName, String password, int timeLimit, Struct accessInfo[]) throws SecurityActivationException;

    /**
     * Besides the certificate and accepted-address arrays, this takes a certificate source and a
     * certificate count.
     */
    public abstract void installTrustedCertificates(Struct certInstallInfo[], String certSource, int certCount, Struct acceptedIpAddresses[]) throws SecurityActivationException;

    public abstract void waitForCertEnrollment() throws SecurityActivationException;

    public abstract void waitForInstallLocalAADatabase() throws SecurityActivationException;

    public abstract void waitForInstallTrustedCerts(int noOfExpectedTrustCerts) throws SecurityActivationException;

    /**
     * Input problems are declared as their own exception type, separate from activation failures.
     */
    public abstract void setSecurityMoAttributes(SecurityData securityData) throws SecurityActivationException, SecurityActivationInputException;

    public abstract void shutdownFtpAndTelnet() throws SecurityActivationException;

    public abstract void startFtpAndTelnet() throws SecurityActivationException;

    public abstract void startTargetMonitor() throws SecurityActivationException;

    public abstract void startDebugAndUDP() throws SecurityActivationException;

    public abstract void verifyPreconditions() throws SecurityActivationException;

    public abstract void setUserName(String userName);

    public abstract void setEnrollmentTimeLimit(int timeLimit);

    public abstract Struct getNodeCertInfo() throws SecurityActivationException;

    public abstract void setSecModeFileTransferClient(String mode) throws SecurityActivationException;

    /**
     * String constants shared through the interface: three ACCOUNT_INFO names, plus the two
     * FILETRANSFERCLIENT values Secure and Unsecure.
     */
    public static final String ACCOUNT_INFO_PASSWORD = "password";
    public static final String ACCOUNT_INFO_USERID = "userID";
    public static final String ACCOUNT_INFO_REMOTE_HOST = "remoteHost";
    public static final String FILETRANSFERCLIENT_SECURE = "Secure";
    public static final String FILETRANSFERCLIENT_UNSECURE = "Unsecure";
}
