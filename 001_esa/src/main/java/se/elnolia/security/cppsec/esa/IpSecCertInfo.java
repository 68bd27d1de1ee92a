package se.elnolia.security.cppsec.esa;

/**
 * Mutable holder of certificate info. Values not set read as 0 or null.
 */
public class IpSecCertInfo implements CertInfo {

    private int type;
    
    private String fingerPrint;
    
    private String serialNumber;

    /* (non-Javadoc)
     * @see CertInfo#getCertificateType()
     */
    public int getCertificateType() {
        return type;
    }

    /* (non-Javadoc)
     * @see CertInfo#getCertificateFingerprint()
     */
    public String getCertificateFingerprint() {
        return fingerPrint;
    }

    /* (non-Javadoc)
     * @see CertInfo#getSerialNumber()
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param type the type to set
     */
    public void setCertType(int type) {
        this.type = type;
    }

    /**
     * @param fingerPrint the fingerPrint to set
     */
    public void setCertFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setCertSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

}
