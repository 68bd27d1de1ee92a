package se.elnolia.security.cppsec.esa;

/**
 * This interface is used when the method return values is needed to be returned
 *  from IpSec.
 */
public interface IpSecReturnVal {
	/**
	 * Retrieves the desired IPSEC level to be pushed into next cell configuration.
	 * @return The desired level
	 */
	int getWantedIPSecLevel();

	/**
	 * Returnes list of CUS objects (central/upper/sub) with ipsec cert type and cert
	 * information extracted from ipsec (i25) install.
	 * 
	 * @return list of CUS objects (central/upper/sub) containing information
	 *         about ipsec certType and certInformation after a successful ipsec
	 *         (i25) install. Null otherwise.
	 */
	CertInfo[] getIPSecCUSCertInfo();
}
