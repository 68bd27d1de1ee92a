package se.elnolia.security.cppsec.esa.checksum;

import se.elnolia.security.cppsec.esa.EsaSecurityChecksums;

/**
 * Implementation of EsaSecurityChecksums interface.
 */
public class EsaSecurityChecksumsImpl implements EsaSecurityChecksums {
    /**
     * Values are stored as passed by ChecksumCalculator, in "SHA1=..." form for the three levels.
     * The SSH value is whatever the proxy returned. All are immutable after construction.
     */
    private final String _sCSlvl1;
    private final String _sCSlvl2;
    private final String _sCSlvl3;
    private final String _sshd_RSA_fingerprint;

    /**
     * <p>
     * Single constructor for this class supposed to be used by package only.
     * </p>
     *
     * @param sCSlvl1
     * Client checksum SecuritySettings.
     * @param sCSlvl2
     * Client checksum CORBA principals.
     * @param sCSlvl3
     * Client checksum of AA.
     * @param sshdRsaFingerprint
     * SSH RSA key
     */

    protected EsaSecurityChecksumsImpl(String sCSlvl1, String sCSlvl2, String sCSlvl3, String sshdRsaFingerprint) {
        _sCSlvl1 = sCSlvl1;
        _sCSlvl2 = sCSlvl2;
        _sCSlvl3 = sCSlvl3;
        _sshd_RSA_fingerprint = sshdRsaFingerprint;
    }

    /**
     * Gives the client checksum SecuritySettings.
     * @return
     * Client checksum SecuritySettings.
     */
    @Override
    public String getSCSlvl1() {
        return _sCSlvl1;
    }

    /**
     * Gives the client checksum CORBA principals.
     * @return
     * Client checksum CORBA principals.
     */
    @Override
    public String getSCSlvl2() {
        return _sCSlvl2;
    }

    /**
     * Gives the client checksum of AA.
     * @return
     * Client checksum of AA.
     */
    @Override
    public String getSCSlvl3() {
        return _sCSlvl3;
    }

    /**
     * Gives SSH RSA key
     * @return
     * SSH RSA key
     */
    @Override
    public String getSshdRSAfingerprint() {
        return _sshd_RSA_fingerprint;
    }
}
