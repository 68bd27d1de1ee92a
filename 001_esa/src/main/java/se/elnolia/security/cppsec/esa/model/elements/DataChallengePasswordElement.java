/*
 * Wraps a data challenge password whose only content is one encryptedContent child element.
 * createElement creates that child when the local name matches, ignoring case. checkConsistency
 * requires the child and runs its nested value check. getEncryptedContent returns the child
 * through the EncryptedContent interface.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.DataChallengePassword;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class DataChallengePasswordElement extends StackElement implements DataChallengePassword {

    public static final String DATACHALLENGEPASSWORD = "dataChallengePassword";

    private EncryptedContentElement encryptedContent;

    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {

        StackElement result = null;

        if (EncryptedContentElement.ENCRYPTEDCONTENT.equalsIgnoreCase(localName)) {
            result = new EncryptedContentElement();
        }
        encryptedContent = (EncryptedContentElement) result;
        return result;
    }

    /**
     * A missing child is reported here, while an empty value inside the child is reported by the
     * child's own check.
     */
    public void checkConsistency() throws SecurityActivationInputException {

        if (encryptedContent == null) {
            throw new SecurityActivationInputException("DataChallengePassword element is not consistent - it must contain an EncryptedContent element");
        }

        encryptedContent.checkConsistency();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.DataChallengePassword#getEncryptedContent()
     */
    public EncryptedContent getEncryptedContent() {
        return encryptedContent;
    }

}
