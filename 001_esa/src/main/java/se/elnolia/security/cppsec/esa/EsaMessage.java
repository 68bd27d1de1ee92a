/*
 * Fixed English progress texts for the security activation steps. They report what is ignored,
 * what is started and what has finished. Many come in pairs that bracket one step, such as
 * ACTIVATING_SL_2 and ACTIVATED_SL_2, INITIATING_CERT_ENROLLMENT and INITIATED_CERT_ENROLLMENT, or
 * INSTALLING_LAAD and LAAD_INSTALLED. In those pairs the first text is logged before the step and
 * the second after it. Texts ending in ": " take an appended value. As compile-time constants,
 * their text is copied into every class that refers to them, so callers must be recompiled after
 * an edit.
 */
package se.elnolia.security.cppsec.esa;

/**
 * The class contains messages that are logged with info.
 * 
 */
public class EsaMessage {

    /**
     * Mirror of the next text. Between them they report the case where only one of the two Local
     * AA Database files is present and the other is therefore ignored.
     */
    public static final String IGNORING_LAAD_AUTHORIZATION = "Ignoring the LAAD Authorization file since the LAAD Authentication file is missing.";

    public static final String IGNORING_LAAD_AUTHENTICATION = "Ignoring the LAAD Authentication file since the LAAD Authorization file is missing";

    /**
     * Mirror of the next text. Between them they cover a One Time Password given without
     * enrollment data, and enrollment data given without a One Time Password.
     */
    public static final String OTP_IGNORED = "Ignoring the One Time Password since Enrollment Data is missing.";

    public static final String ENROLLMENT_DATA_IGNORED = "Ignoring the enrollment data since the One Time Password is missing.";

    public static final String SETTING_SL_1 = "Setting security Level 1.";

    public static final String SET_SL_1 = "Security level 1 has been set.";

    /**
     * The text names the replacement value '0'. If the value the caller actually substitutes
     * changes, this text has to change with it, or the log will state a wrong value.
     */
    public static final String IGNORING_ENROLLMENT_TIMEOUT_VALUE = "Value 'rollbackTimeOut' for Certificate Enrollment ignored, using '0' instead.";

    /**
     * This text and the next one belong to the reset path. They report an enrollment still running
     * when reset is asked for, and its failure while reset waits.
     */
    public static final String CERT_ENROLL_FAILED_AT_RESET = "Certificate enrollment failed while waiting to reset";

    public static final String WAITING_FOR_CERT_ENROLLMENT_AT_RESET = "Certificate enrollment is currently in progress. Waiting for enrollment to finish.";

    public static final String SEARCHING_PREVIOUS_CONFIG = "Searching for existing security configuration.";

    public static final String REMOVING_PREVIOUS_AASERVERS = "Removing previously configured AA servers";

    public static final String REMOVING_PREVIOUS_TRUSTED_CERTS = "Removing previously installed trusted certificates";

    public static final String PARSING_ISCF = "Starting to parse the Initial Security Configuration file.";

    public static final String PARSED_ISCF = "Finished parsing of the Initial Security Configuration file.";

    public static final String ACTIVATING_SL_2 = "Activating security level 2.";

    public static final String ACTIVATING_SL_3 = "Activating security level 3.";

    public static final String ACTIVATED_SL_2 = "Activated security level 2.";

    public static final String ACTIVATED_SL_3 = "Activated security level 3.";

    public static final String SL_ALREADY_REACHED = "Wanted security level is already activated.";

    /**
     * Ends with a space after the colon so the caller can append the user name. The success text
     * below does the same.
     */
    public static final String EXECUTING_AATEST = "Executing AATest for provided user: ";

    public static final String EXECUTED_AATEST = "AATest successfully executed for user: ";

    public static final String INITIATING_CERT_ENROLLMENT = "Initiating certificate enrollment.";

    public static final String INITIATED_CERT_ENROLLMENT = "Initiated certificate enrollment.";

    public static final String WAITING_FOR_CERT_ENROLLMENT = "Waiting for the certificate enrollment to complete.";

    public static final String CERT_ENROLLMENT_FINISHED = "Certificate enrollment is completed.";

    /**
     * Logged when enrollment is cancelled because of a failure. The LAAD and trusted-certificate
     * cancel texts below have the same role for their own steps.
     */
    public static final String CANCEL_CERT_ENROLLMENT = "Cancelling certificate enrollment due to failure.";

    public static final String PREPARING_LAAD = "Preparing installation of Local AA Database.";

    public static final String INSTALLING_LAAD = "Installing the Local AA Database.";

    public static final String LAAD_INITIATED = "Installation of Local AA Database initiated.";

    public static final String LAAD_INSTALLED = "Local AA Database successfully installed.";

    public static final String WAITING_FOR_LAAD = "Waiting for installation of Local AA Database to complete.";

    public static final String CANCEL_LAAD_INSTALLATION = "Cancelling installation of Local AA Database due to failure.";

    public static final String INSTALLING_TRUSTED_CERT = "Installing trusted certificates.";

    public static final String TRUSTED_CERT_INITIATED = "Installation of trusted certificates initiated.";

    public static final String TRUSTED_CERT_INSTALLED = "Trusted Certs succesfully installed";

    /**
     * One of four preparation texts, one for each group of trusted-certificate holders: Corba
     * peers, IpSec peers, AA servers and Local AA Database file signers.
     */
    public static final String PREPARING_CORBA_PEERS = "Preparing to install trusted certificates for Corba Peers.";

    public static final String PREPARING_IPSEC_PEERS = "Preparing to install trusted certificates for IpSec Peers.";

    public static final String PREPARING_AA_SERVERS = "Preparing to install trusted certificates for AA Servers.";

    public static final String PREPARING_LOCAL_AA_FILE_SIGNERS = "Preparing to install trusted certificates for Local AA Database File Signers.";

    public static final String WAITING_FOR_TRUSTED_CERTS = "Waiting for installation of trusted certificates to complete.";

    public static final String CANCEL_TRUSTED_CERT = "Cancelling installation of trusted certificates due to failure.";

    /**
     * Prefix for the value being written to the attribute, appended after ": ". The six setting
     * texts through the logonServerAddress one follow the same pattern.
     */
    public static final String SETTING_USERLABEL = "Setting attribute 'userLabel' on Security MO: ";

    public static final String SETTING_AUTOUPDATECERTENROLLMENTSERVER = "Setting attribute 'autoUpdateCertEnrollmentServer' on Security MO: ";

    public static final String SETTING_IPSEC_AUTOUPDATECERTENROLLMENTSERVER = "Setting attribute 'autoUpdateCertEnrollmentServer' on IpSec MO: ";

    public static final String SETTING_AUTH_CACHE_TIMEOUT = "Setting attribute 'authorizationCacheTimeOut' on Security MO: ";

    public static final String SETTING_CERT_EXPIR_WARN_TIME = "Setting attribute 'certExpirWarnTime' on Security MO: ";

    public static final String SETTING_AA_SERVERS = "Setting attribute 'aAServerIPAddressList' on Security MO: ";

    public static final String SETTING_SLS_SERVERS = "Setting attribute 'logonServerAddress' on ManagedElementData MO: ";

    /**
     * Names the boolean attribute on the Security MO and the value being written to it. The three
     * texts after this one name a different attribute each and the value true.
     */
    public static final String SHUTDOWN_FTP_TELNET = "Setting 'telnetAndFTPServersActive' to false on Security MO.";

    public static final String START_FTP_TELNET = "Setting 'telnetAndFTPServersActive' to true on Security MO.";

    public static final String START_TARGET_MONITOR = "Setting 'targetMonitorPortActive' to true on Security MO.";

    public static final String START_DEBUG_AND_UDP = "Setting 'debugPortsActive' to true on Security MO.";
}
