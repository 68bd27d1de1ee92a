package se.elnolia.security.cppsec.esa;

/**
 * Implementation of CertInfo interface.
 *
 */
public class SecurityCertInfo implements CertInfo {
    /**
     * A plain holder. Until the setters run, type is 0 and both strings are null. Values are
     * stored as given, without any check.
     */
    private int type;
    private String fingerPrint;
    private String serialNumber;

    /**
     * Gives the certificate type.
     * @return
     * Certificate type.
     */
    @Override
    public int getCertificateType() {
        return type;
    }

    /**
     * Gives the certificate fingerprint.
     * @return
     * Certificate fingerprint.
     */
    @Override
    public String getCertificateFingerprint() {
        return fingerPrint;
    }

    /**
     * Gives the serial number of certificate.
     * @return
     * Serial number of certificate.
     */
    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets the certificate type.
     * @param certType certificate type.
     */
    public void setCertType(int certType) {
        this.type = certType;
    }

    /**
     * Sets the certificate fingerprint.
     * @param certFingerPrint certificate fingerprint.
     */
    public void setCertFingerPrint(String certFingerPrint) {
        this.fingerPrint = certFingerPrint;
    }

    /**
     * Sets the serial number of certificate.
     * @param certSerialNumber serial number of certificate.
     */
    public void setCertSerialNumber(String certSerialNumber) {
        this.serialNumber = certSerialNumber;
    }

}
