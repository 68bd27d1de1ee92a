/*
 * Fixed English texts for failure conditions in express security activation. They cover running
 * commands, checksum and HMAC calculation, deciphering, reading and checking the ISCF, parsing, MO
 * attribute updates, certificate enrollment and time checks. EsaTimeValidator raises a
 * SecurityActivationInputException with TIME_INCORRECT_FORMAT. Texts ending in a space, in "Result
 * = " or in ": " are prefixes, and the caller appends a detail to them. Each field is a static
 * final String set from a constant expression, so Java copies its text into every class that
 * refers to it. Changing a text therefore reaches those classes only after they are recompiled.
 */
package se.elnolia.security.cppsec.esa;

/**
 * The class contains messages that are logged as errors.
 * 
 */
public class EsaFaultMessage {

    /**
     * Generic command failure with no detail appended. The next two texts name the aatest and
     * secmode commands instead.
     */
    public static final String PROXY_RUN_CMD_FAILED = "Failed to execute command!";

    public static final String AATEST_CMD_FAILED = "Failed to execute the aatest command!";

    public static final String SECMODE_CMD_FAILED = "Failed to execute the secmode command!";

    /**
     * Prefix ending in "Result = ", like the next three texts. The caller appends the result, so
     * appending 5 gives "Could not calculate the security checksum. Result = 5". Without the
     * appended value the logged line ends after the equals sign.
     */
    public static final String PROXY_SECURITY_CHECKSUM_CALCULATION_FAILED = "Could not calculate the security checksum. Result = ";

    public static final String PROXY_HMAC_CALCULATION_FAILED = "Could not calculate HMAC-SHA1. Result = ";

    public static final String PROXY_DECIPHERING_FAILED = "Deciphering operation failed! Result = ";

    public static final String PROXY_GET_SSH_RSA_KEY_FAILED = "The get operation for the public ssh/rsa key failed! Result = ";

    /**
     * A complete sentence, unlike the four prefixes above, so nothing is appended.
     */
    public static final String PROXY_SERVICE_NOT_AVAILABLE = "Service for deciphering not available!";

    public static final String IMPL_COULD_NOT_REMOVE_TRUSTED_CERTS = "Unable to remove previously installed trusted certificates!";

    public static final String IMPL_COULD_NOT_SET_FILE_XFERE_MODE = "Unable to set mode of File Transfere Client.";

    public static final String IMPL_SEC_ACTIVATION_FAILED = "Security activation failed, cleanup performed.";

    /**
     * The text tells the operator that the state must be corrected from outside. Nothing in this
     * class triggers that correction.
     */
    public static final String SETTING_SL_1_FAILED = "Failed to set security Level 1. This needs to be externally corrected!";

    public static final String IMPL_INSTALL_EXCEPTION = "Exception caught during install, cleanup performed.";

    public static final String IMPL_FAILED_TELNET_SHUTDOWN = "Shutdown of Telnet and Ftp server failed.";

    public static final String IMPL_FAILED_TELNET_START = "Start of Telnet and Ftp server failed.";

    public static final String IMPL_FAILED_TARGET_MONITOR_START = "Start of Target monitor failed.";

    public static final String IMPL_FAILED_DEBUG_AND_UDP_START = "Start of Debug and UDP failed.";

    public static final String IMPL_ORIGINAL_CONFIG_EXISTS = "The node does already have some security configuration, exiting.";

    public static final String IMPL_COULD_NOT_CLEAR_CONFIG = "Unable to clear already existing security configuration.";

    public static final String IMPL_COULD_NOT_CHECK_CONFIG = "Unable to clear already existing security configuration.";

    /**
     * Ends with a space so the caller can append the name of the item that could not be
     * deciphered.
     */
    public static final String SECURITY_FILE_UNABLE_TO_DECIPHER = "Unable to decipher ";

    public static final String SECURITY_FILE_INVALID_INPUT = "Invalid input data for security file";

    public static final String IMPL_INVALID_INPUT_DATA_OTP = "Unable to initiate certificate enrollment due to invalid input data for the One Time Password.";

    public static final String IMPL_COULD_NOT_ENABLE_TELNET = "Unable to start telnet. Security configuration not possible.";

    public static final String IMPL_COULD_NOT_DECIPHER_OTP = "Unable to dechiper the One Time Password.";

    public static final String IMPL_INIT_CERT_ENROLL_FAILED = "Action InitCertEnrollment failed.";

    public static final String IMPL_INSTALL_TRUST_CERT_FAILED = "Action 'InstallTrustedCertificates' failed.";

    public static final String IMPL_INSTALL_LOCAL_AA_DB_FAILED = "Action 'InstallLocalAADatabase' failed.";

    public static final String IMPL_AATEST_FAILED = "AATest with provided user information failed.";

    public static final String IMPL_NO_SECURITY_MO_FOUND = "The Security MO could not be found, activation not possible.";

    public static final String IMPL_IPSEC_MO_NOT_FOUND = "The IpSec MO could not be found, ipsec installation not possible.";

    public static final String IMPL_NO_MANAGED_ELEMENT_DATA_MO_FOUND = "The ManagedElementData MO could not be found, activation not possible.";

    public static final String IMPL_SEC_LEVEL_2_FAILED = "Could not activate security level 2.";

    public static final String IMPL_SEC_LEVEL_3_FAILED = "Could not activate security level 3.";

    /**
     * Prefix that takes the file name. PARSE_VALUE_OUT_OF_RANGE and the other parse texts that end
     * in a space follow the same pattern.
     */
    public static final String PARSE_FAILURE = "Failed to parse file ";

    public static final String PARSE_ILLEGAL_FILE_FORMAT_VERSION = "Illegal fileFormatVersion";

    public static final String PARSE_VALUE_OUT_OF_RANGE = "Value out of range ";

    public static final String IMPL_INACTIVE_TRANSACTION = "Configuration failed due to inactive transaction.";

    public static final String IMPL_ROLLEDBACK_TRANSACTION = "Configuration failed due to rolled back transaction.";

    public static final String IMPL_USER_DATA_MISSING = "Username  is missing";

    public static final String IMPL_ACTIVATION_CODE_MISSING = "The activation code is missing.";

    /**
     * The text states an order of calls: install() on ExpressSecurityActivation must run before
     * the step that reports this text.
     */
    public static final String IMPL_INSTALL_METHOD_NOT_EXECUTED = "The install() method must be executed";

    public static final String IMPL_MEDMO_SLS_LIST = "The attribute 'logonServerAddress' om MO ManagedElementData could not be set";

    public static final String IMPL_NOT_SL_1 = "The current security level is not 1!";

    /**
     * Ends in ": " so the caller can append the reason the enrollment failed.
     */
    public static final String IMPL_CERT_ENROLL_FAILED = "Certificate enrollment failed: ";

    public static final String IMPL_CERT_VERIFICATION_FAILED = "Failed to verify successful certificate enrollment";

    public static final String IMPL_SECMO_AA_SERVER_LIST = "Could not set addresses to AA servers.";

    public static final String IMPL_SECMO_GET_FILE_TRANSFER_CLIENT_MODE = "The attribute 'FileTransferClientMode' could not be retrieved on the Security MO";

    public static final String IMPL_SECMO_USERLABEL = "The attribute 'userLabel' could not be set on the Security MO";

    public static final String IMPL_SECMO_AUTOUPDATECERTENROLLMENTSERVER = "The attribute 'autoUpdateCertEnrollmentServer' could not be set on the Security MO";

    public static final String IMPL_IPSECMO_AUTOUPDATECERTENROLLMENTSERVER = "The attribute 'autoUpdateCertEnrollmentServer' could not be set on the IpSec MO";

    public static final String IMPL_IPSECMO_ATTRIBUTES_FAIL = "Failed to set attributes on the IpSec MO";

    public static final String IMPL_SECMO_AUTH_TIMEOUT = "The attribute 'authorizationCacheTimeOut' could not be set on the Security MO.";

    public static final String IMPL_SECMO_AUTH_TIMEOUT_INPUT = "The attribute 'authorizationCacheTimeOut' could not be set on the Security MO due to invalid input.";

    public static final String IMPL_SECMO_CERT_EXPIR = "The attribute 'certExpirWarnTime' could not be set on the Security MO.";

    public static final String IMPL_SECMO_CERT_EXPIR_INPUT = "The attribute 'certExpirWarnTime' could not be set on the Security MO due to invalid input.";

    public static final String IMPL_IPSECMO_AUTO_UPDATE_CERT_ENROLLMENT_SERVER = "The attribute 'autoUpdateCertEnrollmentServer' could not be set on the IpSecMO.";

    /**
     * The + joins two literals into one constant expression at compile time, so this is still a
     * single compile-time constant with no concatenation at run time.
     */
    public static final String IMPL_IPSECMO_AUTO_UPDATE_CERT_ENROLLMENT_SERVER_INPUT = "The attribute 'autoUpdateCertEnrollmentServer' could not be set on "
            + "the IpSecMO due to NumberFormatException.";

    public static final String IMPL_LOGICAL_NAME_MISMATCH = "The node logical name does not match the logical name in ISCF.";

    /**
     * Takes the ISCF path supplied by the caller, as does the "not found" text below.
     */
    public static final String VERIFICATION_ISCF_NOT_READ = "The ISCF could not be read! Provided path: ";

    public static final String VERIFICATION_ISCF_NOT_FOUND = "The ISCF was not found! Provided path: ";

    public static final String VERIFICATION_ISCF_NOT_VALID = "The ISCF is not valid at this time!";

    /**
     * The caller appends two hashes in the order the text names them: the provided hash first,
     * then the computed one.
     */
    public static final String VERIFICATION_ISCF_HASH_NOT_MATCH = "The ISCF does not have a correct hash. Provided / Actual: ";

    public static final String VERIFICATION_ISCF_RIC_NOT_MATCH = "The ISCF and RIC does not match!";

    public static final String VERIFICATION_INCORRECT_ISCF_BODY = "The provided ISCF does not contain the correct XML tag <body>..</body>.";

    public static final String VERIFICATION_MISSING_SHA1 = "Support for algorithm SHA-1 is missing on node!";

    public static final String VERIFICATION_MISSING_UTF8 = "Support for encoding UTF-8 is missing on node!";

    /**
     * The 64000-byte limit exists only inside this string and is not enforced by it. The caller
     * appends the current body size, so a body of 70000 bytes logs "... Current size: 70000".
     */
    public static final String VERIFICATION_TOO_BIG_ISCF = "The body of the ISCF can not be larger than 64000 bytes! Current size: ";

    public static final String PARSE_FILE_FORMAT_VERSION_NOT_SUPPORTED = "File format version not supported ";

    public static final String PARSE_ILLEGAL_ELLEMENT = "Illegal element found ";

    public static final String PARSE_ELEMENT_VALIDATION_ERROR = "Element logical validation error";

    public static final String PARSE_UNKNOWN_SECURITY_FILE_TYPE = "Unknown type found when parsing securityFile element ";

    public static final String PARSE_UNKNOWN_CERT_CATEGORY = "Unknown certCategory found when parsing securityFile element ";

    public static final String PARSE_UNKNOWN_ATTRIBUTE = "Unknown attribute for element ";

    public static final String PARSE_ILLEGAL_COMBINATION_ATTRIBUTE = "Illegal combination of attributes for element ";

    public static final String RESET_NOT_ALLOWED = "Reset is not allowed at current state.";

    /**
     * SL1 prefix. The SL2, SL3 and SSH texts after it end in ": " in the same way, and the caller
     * appends the cause of the failure.
     */
    public static final String SCS_UNABLE_SL1 = "Unable to calculate checksum for SL1: ";

    public static final String SCS_UNABLE_SL2 = "Unable to calculate checksum for SL2: ";

    public static final String SCS_UNABLE_SL3 = "Unable to calculate checksum for SL3: ";

    public static final String SCS_UNABLE_SSH = "Unable to fetch the SSH RSA Key: ";

    public static final String SCS_MISSING_MO = "Invalid system configuration, missing Managed Objects.";

    public static final String SCS_MISSING_IPSECMO = "Invalid system configuration, missing IpSecMo.";

    /**
     * Raised by EsaTimeValidator.checkTime when either time string does not parse with pattern
     * yyyyMMddHHmmss or is not exactly 14 characters long. For example, a 12-character value like
     * "yyyyMMddHHmm" fails the length check even though the formatter can parse it.
     */
    public static final String TIME_INCORRECT_FORMAT = "The provided times does not match the required format yyyyMMDDhhmmss.";

    public static final String ISCF_ENROLLMENT_DATA_MISSING = "The Provided ISCF File doesn't contain required data for enrollment.";

    /**
     * The constructor is private and empty, so no instance can be created and every member is used
     * through the class name.
     */
    private EsaFaultMessage() { // DUMMY constructor
        // DUMMY constructor
    }

}
