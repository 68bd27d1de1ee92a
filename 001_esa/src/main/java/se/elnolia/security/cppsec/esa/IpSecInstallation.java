package se.elnolia.security.cppsec.esa;

/**
 * External interface to configure IP Sec.
 * <p>
 * 
 */

public interface IpSecInstallation {
    /**
     * Activate the ISCF file according to the following sequence of events
     * <ol>
     * <li>Clear any previous configured data if present.
     * <li>Parse and initialize configured data.
     * <li>Verify that we received a correct ISCF file, the SEC is setup OK, that the node is
     * correctly configured and that the activation code is correct.
     * <li>Enroll certificates using the provided password and provided username.
     * <li>Start enrolling if security level permits.
     * <li>Activate IP Sec if setup correctly and infrastructure is ready.
     * <li>Wait for operations to be completed.
     * </ol>
     * 
     * @return {@link IpSecReturnVal}
     * @throws IpSecInstallationException
     *             if activation cannot commence
     * @throws IpSecInstallationInputException
     *             if activation code or ISCF is incorrect
     */
    public IpSecReturnVal install(String iscfpath, String actcode, String username, String nodeLogicalName)
            throws IpSecInstallationException, IpSecInstallationInputException;

    /**
     * Same as install with an additional archive path.
     * 
     * @throws IpSecInstallationException
     *             if activation cannot commence
     * @throws IpSecInstallationInputException
     *             if activation code or ISCF is invalid
     * */
    public IpSecReturnVal install(String iscfpath, String actcode, String username, String nodeLogicalName,
            String archivePath) throws IpSecInstallationException, IpSecInstallationInputException;

    /**
     * Stops all certificate enrollment, restores any security modified parameters to security level
     * 1 settings
     * <p>
     * See class {@link IpSecInstallation} for more details
     * <ol>
     * <li>Cease all setting for FTPeS and TLS.
     * <li>If security is enabled, disable security (so that we need to port forward again).
     * <li>Restore any ipsec settings that have been changed through Security Configuration.
     * <li>Restore the nodes with factory settings for the passwords.
     * </ol>
     * 
     * @throws IpSecInstallationException
     *             if reset cannot commence
     */
    public void reset() throws IpSecInstallationException;

    /**
     * Returns a struct containing {@link IpSecChecksums} object for all checksums for IpSecChecksums.
     * 
     * @return the {@link IpSecChecksums}.
     * @throws IpSecInstallationException
     */
    public IpSecChecksums calculateChecksums() throws IpSecInstallationException;
}
