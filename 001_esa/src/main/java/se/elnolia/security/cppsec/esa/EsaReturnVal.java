package se.elnolia.security.cppsec.esa;

/**
 * Interface for the returned values from the Install method.
 * 
 */
public interface EsaReturnVal {

    /**
     * Security levels are plain ints; this interface enforces no range.
     */
    public int getMinimumSecurityLevel();

    public int getWantedSecurityLevel();

    /**
     * @return oamNetworkIfaceInfo[] data corresponding to the OAM INTERFACE that had effect on certificate enrollment if no certificate enrollment then this call returns null.
     */
    public CertInfo[] getOamCertInfo();
}
