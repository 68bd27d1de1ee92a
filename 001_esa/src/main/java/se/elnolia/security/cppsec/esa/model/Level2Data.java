package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the level2Data content in SecurityConfigurationFile.
 */
public interface Level2Data
{
    /**
     * Returns the level2ConfigSettings.
     *
     * @return level2ConfigSettings. 
     */
	Level2ConfigSettings getLevel2Configuration();

	/**
	 * Returns the level2Files.
	 *
	 * @return level2Files. 
	 */
	Level2Files getFiles();

	/**
	 * Returns the level2EnrollmentData.
	 *
	 * @return level2EnrollmentData. 
	 */
	SecEnrollmentData getEnrollmentData();
	
}
