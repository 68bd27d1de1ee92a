package se.elnolia.security.cppsec.esa;

/**
 * Interface for the security checksum calcualations.
 * 
 */
public interface EsaSecurityChecksums {

    /**
     * Each method returns one checksum string: levels 1 to 3, then the SSH RSA key fingerprint.
     */
    public String getSCSlvl1();

    public String getSCSlvl2();

    public String getSCSlvl3();

    public String getSshdRSAfingerprint();

}
