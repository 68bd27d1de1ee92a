package se.elnolia.security.cppsec.esa.model;

import java.util.List;

/**
 * Encapsulates the Level 3 files content e.g. AAServers certs in SecurityConfigurationFile.
 */
public interface Level3Files
{
    /**
     * Returns the List of AA database signers certFiles.
     *
     * @return List of AA database signers certFiles. 
     */
	List getLocalAADbFileSignersCerts();

    /**
     * Returns the List of AAServers certFiles.
     *
     * @return List of AAServers certFiles. 
     */
	List getAAServersCerts();
	
	/**
	 * Gets the LocalAuthenticationDB.
	 * @return LocalAuthenticationDB
	 */
	LocalAuthenticationDB getLocalAuthenticationDB();
	
	/**
	 * Gets the LocalAuthorizationDB.
	 * @return LocalAuthorizationDB
	 */
	LocalAuthorizationDB getLocalAuthorizationDB();
	
}
