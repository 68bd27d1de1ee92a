package se.elnolia.security.cppsec.esa;

/**
 * Interface providing the ESA functionality.
 * 
 */
public interface ExpressSecurityActivation {

    /**
     * Install security configuration, with input files and data.
     * 
     * @param iscfFilePath
     *            provide the file path to the ISCF file
     * @param ricFilePath
     *            provide the file path to the RIC file
     * @param oneTimePassword
     *            provide the One Time Password
     * @param enrollmentData
     *            provide the Certificate enrollment data, same value as the OTP is preferred
     * @return return wanted security level and minimum security level. If Certificate enrollment was performed, data about the corresponding OAM IPs are returned
     * @throws SecurityActivationException
     * @throws SecurityActivationInputException
     */
    public EsaReturnVal install(String iscfFilePath, String ricFilePath, String oneTimePassword, String enrollmentData) throws SecurityActivationException,
            SecurityActivationInputException;

    /**
     * Activate and test security configuration
     * 
     * @param userName
     *            provide the user name (administrator name)
     * @param password
     *            provide the password for the provided administrator
     * @param activationCode
     *            provide the activation code
     * @return return status of security activation and provide minimum and maximum security levels that were applied
     * @throws SecurityActivationException
     * @throws SecurityActivationInputException
     */
    public EsaReturnVal activateSecurity(String userName, String password, String activationCode) throws SecurityActivationException,
            SecurityActivationInputException;

    /**
     * Calculates current security checksums for security levels 1-3. If installation phase has been performed, information of SL1 has been changed and will be part of the calculations.
     * 
     * @return Checksum data structure
     * @throws SecurityActivationException
     */
    public EsaSecurityChecksums calculateChecksums() throws SecurityActivationException;

    /**
     * Calculates current security checksums for security levels 1-3. If installation phase has been performed, information of SL1 has been changed and will be part of the calculations. If file paths
     * are provided then the SL-1 checksum is calculated for the provided files.
     * 
     * @param laadAuthenticationFilePath
     *            provide the file path to Local AA Database authentication file
     * @param laadAuthorizationFilePath
     *            provide the file path to Local AA Database authorization file
     * @param userName
     *            provide the user name (administrator name)
     * @return checksum data structure
     * @throws SecurityActivationException
     * @throws SecurityActivationInputException
     */
    public EsaSecurityChecksums calculateChecksums(String laadAuthenticationFilePath, String laadAuthorizationFilePath, String userName)
            throws SecurityActivationException, SecurityActivationInputException;

    /**
     * Apply all final security settings to security configuration.
     */
    public void finalizeActivation();

    /**
     * Perform AVC check for platform and deactivate security 1 check.
     */
    public void reset() throws SecurityActivationException;

}
