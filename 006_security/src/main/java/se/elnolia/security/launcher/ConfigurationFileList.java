package se.elnolia.security.launcher;

import java.util.Hashtable;

/**
 * Contains all configuration files
 */
public class ConfigurationFileList
{
    /**
     * Keyed by application class name. Adding a second file under the same name replaces the
     * first, and null keys or values throw NullPointerException.
     */
    static private Hashtable theConfigurationFiles;

    static private SecurityState theGlobalSecurityState = null;

    
    static
    {
	theConfigurationFiles = new Hashtable();
    }

    /**
     * Clears the list from all ConfigurationFiles. Should normally not be used.
     */
    static void clear()
    {
	theConfigurationFiles.clear();
        // Also resets the global security state, so the list starts over completely.
        theGlobalSecurityState = null;
    }

    /**
     * @param applicationClassName the application class name
     * @param configurationFile - the ConfigurationFile object which should be added to the list
     */
    static void addConfigurationFile(String applicationClassName, ConfigurationFile configurationFile)
    {

	theConfigurationFiles.put(applicationClassName, configurationFile);
    }

    /**
     * @param applicationClassName the application class name
     * @return configurationFile
     */
    static ConfigurationFile getConfigurationFile(String applicationClassName)
    {
	return (ConfigurationFile)theConfigurationFiles.get(applicationClassName);
    }

    static void setGlobalSecurityState(SecurityState theGlobalSecurityState) {
        ConfigurationFileList.theGlobalSecurityState = theGlobalSecurityState;
    }

    static SecurityState getGlobalSecurityState() {
        return theGlobalSecurityState;
    }

}
