/*
 * Models a certificate file entry with three required attributes (fingerprint, serial number and
 * category) and an encryptedContent child that carries the payload. fetchAttributes reads all
 * three attributes before validateAttributes restricts category to four accepted names, compared
 * without regard to case. checkConsistency then requires the encrypted content child and runs that
 * child's own check. The CertFile getters return the stored strings and the child.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.CertFile;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class CertFileElement extends StackElement implements CertFile {

    private static final String CERT_FINGERPRINT = "certFingerprint";

    private static final String CERT_SERIAL_NUMBER = "certSerialNumber";

    private static final String CATEGORY = "category";

    public static final String CERTFILE = "certFile";

    private String certFingerPrint;

    private String certSerialNumber;

    private String category;

    private EncryptedContentElement encryptedContent;

    /**
     * Returns a new EncryptedContentElement when the child is named encryptedContent, ignoring
     * case, and remembers it as this file's content.
     */
    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {

        StackElement result = null;

        if (EncryptedContentElement.ENCRYPTEDCONTENT.equalsIgnoreCase(localName)) {
            result = new EncryptedContentElement();
        }
        encryptedContent = (EncryptedContentElement) result;
        return result;
    }

    /**
     * The attribute reads run before validation, so category is already set when
     * validateAttributes compares it.
     */
    protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {

        certFingerPrint = super.getRequiredAttribute(attributes, CERT_FINGERPRINT);
        certSerialNumber = super.getRequiredAttribute(attributes, CERT_SERIAL_NUMBER);
        category = super.getRequiredAttribute(attributes, CATEGORY);

        validateAttributes();
    }

    protected void validateAttributes() throws SecurityActivationInputException {

        // The accepted values are corbaPeer, aaServer, localAaDbFileSigner and ipsecPeer in any
        // letter case. For example, "AASERVER" passes and is stored with that spelling, so later
        // comparisons should also ignore case.
        if (!(category.equalsIgnoreCase("corbaPeer") ||

              category.equalsIgnoreCase("aaServer") ||

              category.equalsIgnoreCase("localAaDbFileSigner") || category.equalsIgnoreCase("ipsecPeer"))) {

            throw new SecurityActivationInputException("attribute " + CATEGORY + " on cert invalid value - " + category);
        }
    }

    public void checkConsistency() throws SecurityActivationInputException {

        // Only the presence of the child is tested here; what the child holds is checked by the
        // nested call below.
        if (encryptedContent == null) {
            throw new SecurityActivationInputException("CertFile element is not consistent - must contain an EncryptedContent element");
        }

        // The nested check rejects an encrypted content element with a null or empty value.
        encryptedContent.checkConsistency();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.CertFile#getCertFingerPrint()
     */
    public String getCertFingerPrint() {
        return certFingerPrint;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.CertFile#getCertSerialNumber()
     */
    public String getCertSerialNumber() {
        return certSerialNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.CertFile#getCategory()
     */
    public String getCategory() {
        return category;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.CertFile#getEncryptedContent()
     */
    public EncryptedContent getEncryptedContent() {
        return encryptedContent;
    }
}
