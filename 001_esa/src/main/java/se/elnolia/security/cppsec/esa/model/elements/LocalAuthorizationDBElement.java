package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;
import se.elnolia.security.cppsec.esa.model.LocalAuthorizationDB;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains a nested element with the encrypted content of the local authorization databases.<br>
 */

public class LocalAuthorizationDBElement extends StackElement implements LocalAuthorizationDB {
    public static final String LOCALAUTHORIZATIONDB = "localAuthorizationDB";

    private EncryptedContentElement encryptedContent;

    /**
     * This method creates an instance of an element nested by this element.<br>
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    @Override
    protected StackElement createElement(final String uri, final String localName, final String qName,
                                         final Attributes attributes) {
        StackElement element = null;
        // Only encryptedContent is recognised, compared case-insensitively; any other name yields
        // null.
        if ("encryptedContent".equalsIgnoreCase(localName)) {
            element = new EncryptedContentElement();
        }
        encryptedContent = (EncryptedContentElement) element;
        return element;
    }

    /**
     * This method is called to check the consistency for the element and all nested elements.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {
        // The encrypted content child is required, and its own consistency is checked only after
        // this null test.
        if (encryptedContent == null) {
            throw new SecurityActivationInputException("CertFile element is not consistent -"
                + " must contain an EncryptedContent element");
        }
        encryptedContent.checkConsistency();
    }

    /**
     * This method returns the EncryptedContent object.<br>
     *
     * @return The EncryptedContent object
     */
    @Override
    public EncryptedContent getEncryptedContent() {
        // Null when no encryptedContent child was seen; checkConsistency rejects that case.
        return encryptedContent;
    }
}
