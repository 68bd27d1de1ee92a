package se.elnolia.security.cppsec.esa.model;

import java.util.List;

/**
 * Encapsulates the IpSec files content e.g. IpSecPeersCerts in SecurityConfigurationFile.
 */
public interface IpSecFiles
{
    /**
     * Returns the List of IpSecPeers certFiles.
     * @return List of IpSecPeers certFiles.
     */
	List getIpSecPeerCerts();
}
