package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the IP address e.g. LogonServerAddress in Level2Data in SecurityConfigurationFile.
 */
public interface IpAddress
{
	/**
	 * Type IPV4
	 */
	public static final String IPV4_TYPE="IPV4";
	/**
	 * Type IPV6
	 */
	public static final String IPV6_TYPE="IPV6";
	/**
	 * Returns the IP type.
	 * @return IP type
	 */
	String getType();

	/**
	 * Returns the IP address.
	 * @return IP address.
	 */
	String getIpAddress();
}
