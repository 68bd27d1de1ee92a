package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the certFile content in SecurityConfigurationFile.
 */
public interface CertFile
{
    /**
     * Returns the certificate fingerprint.
     * 
     * @return the certificate fingerprint.
     */
    String getCertFingerPrint();

    /**
     * Returns the certificate serial number.
     * 
     * @return the certificate serial number.
     */
    String getCertSerialNumber();

    /**
     * Returns the certificate category.
     * 
     * @return the certificate category.
     */
    String getCategory();

    /**
     * Returns the certificate.
     * 
     * @return the certificate.
     */
    EncryptedContent getEncryptedContent();
}
