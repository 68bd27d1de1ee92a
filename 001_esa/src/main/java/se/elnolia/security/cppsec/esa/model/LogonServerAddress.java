package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the LogonServerAddress in Level2Data in SecurityConfigurationFile.
 */
public interface LogonServerAddress
{
	/**
	* Returns the logon server address value.
	* @return logonServerAddress.
	*/
	String getLogonServerAddress();
}
