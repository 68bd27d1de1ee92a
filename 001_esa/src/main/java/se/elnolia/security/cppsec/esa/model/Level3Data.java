package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the level3Data content in SecurityConfigurationFile.
 */
public interface Level3Data
{
    /**
     * Returns the level3ConfigSettings.
     *
     * @return level3ConfigSettings. 
     */
	Level3ConfigSettings getLevel3Configuration();

	/**
	 * Returns the level3Files.
	 *
	 * @return level3Files. 
	 */
	Level3Files getFiles();
}
