package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the securityData content in SecurityConfigurationFile.
 */
public interface SecurityData 
{
    /**
     * Gets the userLabel.
     * @return The userLabel.
     */
	String getUserLabel();
	
    /**
     * Gets the fileTransferClient.
     * @return The fileTransferClient.
     */
	String getFileTransferClient();
	
    /**
     * Gets the telnetandFtpServers.
     * @return The telnetandFtpServers.
     */
	String getTelnetandFtpServers();

    /**
     * Gets the wantedSecurityLevel.
     * @return The wantedSecurityLevel.
     */
	Integer getWantedSecurityLevel();

    /**
     * Gets the minimumSecurityLevel.
     * @return minimumSecurityLevel.
     */
	Integer getMinimumSecurityLevel();

    /**
     * Gets the level2Data.
     *
     * @return The level2Data.
     */
	Level2Data getLevel2Data();

    /**
     * Gets the level3Data.
     *
     * @return The level3Data.
     */
	Level3Data getLevel3Data();
	
}
