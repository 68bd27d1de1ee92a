package se.elnolia.security.cppsec.esa.model;

import java.util.List;

/**
 * Encapsulates the AAServersIPAddressList content in SecurityConfigurationFile.
 */
public interface AAServerIPAddressList
{
    /**
     * Gets a List of {@link IpAddress}es.
     * @return The List of {@link IpAddress}es.
     */
	List getIPAddresses();
}
