package se.elnolia.security.cppsec.esa;

import java.util.ArrayList;

/**
 * Store the returned values from the implementation class to be sent to requester.
 * 
 */
public class EsaReturnValImpl implements EsaReturnVal {

    private final int minimumSecurityLevel;

    private final int wantedSecurityLevel;

    /**
     * The list stays null when no certificate is given, so getOamCertInfo returns null rather than
     * an empty array.
     */
    private ArrayList certList = null;

    /**
     * @param minSecurityLevel
     * @param wantedSecLevel
     * @param cert
     *            data corresponding to the OAM INTERFACE that had effect on certificate enrollment if no certificate enrollment then this parameter should be null.
     */
    protected EsaReturnValImpl(final int minSecurityLevel, final int wantedSecLevel, final CertInfo cert) {
        this.minimumSecurityLevel = minSecurityLevel;
        this.wantedSecurityLevel = wantedSecLevel;

        // At most one entry is ever stored.
        if (cert != null) {
            certList = new ArrayList();
            certList.add(cert);
        }
    }

    /*
     * (non-Javadoc)
     * @see se.elnolia.security.cppsec.esa.EsaReturnVal#getMinimumSecurityLevel()
     */
    public int getMinimumSecurityLevel() {
        return minimumSecurityLevel;
    }

    /*
     * (non-Javadoc)
     * @see se.elnolia.security.cppsec.esa.EsaReturnVal#getWantedSecurityLevel()
     */
    public int getWantedSecurityLevel() {
        return wantedSecurityLevel;
    }

    /*
     * (non-Javadoc)
     * @see se.elnolia.security.cppsec.esa.EsaReturnVal#getOamCertInfo()
     */
    public CertInfo[] getOamCertInfo() {
        if (certList == null) {
            return null;
        } else {
            // toArray with a zero-length array returns a fresh array each call. Callers therefore
            // cannot change the stored list through it.
            return (CertInfo[]) certList.toArray(new CertInfo[0]);
        }
    }
}
