package se.elnolia.security.cppsec.esa.model;

import java.util.List;

/**
 * Encapsulates the level3ConfigSettings content in SecurityConfigurationFile.
 */
public interface Level3ConfigSettings
{
    /**
     * Returns the securityLevel3Timeout.
     *
     * @return securityLevel3Timeout. 
     */
	Integer getSecurityLevel3Timeout();

    /**
     * Returns the aaServerIpAddressList.
     *
     * @return AAServerIPAddressList. 
     */
	List getAAServerIpAddressList();

	/**
	 * Returns the authorizationCacheTimeout.
	 *
	 * @return authorizationCacheTimeout. 
	 */
	Integer getAuthorizationCacheTimeout();
	
	/**
	 * Returns the installLaadDuration.
	 *
	 * @return installLaadDuration. 
	 */	
	Integer getInstallLaadDuration();
}
