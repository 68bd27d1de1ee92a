package se.elnolia.security.cppsec.esa.model.elements;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Level2Files;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains the CORBA peer certificates.<br>
 */

public class Level2FilesElement extends StackElement implements Level2Files {
    public static final String LEVEL2FILES = "level2Files";

    /**
     * Null until the first certFile child is seen, so getCorbaPeerCerts returns null rather than
     * an empty list when there were none.
     */
    private ArrayList certFiles = null;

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
        // Every certFile child is kept in document order, whatever its category.
        if ("certFile".equalsIgnoreCase(localName)) {
            element = new CertFileElement();

            if (certFiles == null) {
                certFiles = new ArrayList();
            }
            certFiles.add(element);
        }

        return element;
    }

    /**
     * This method is called to check the consistency for the element and all nested elements.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {
        // At least one cert file is required; each is then checked in order, and the first failure
        // stops the loop.
        if (certFiles == null || certFiles.size() == 0) {
            throw new SecurityActivationInputException("Level2Files element is not consistent - "
                + "it must contain at least one CertFile element");
        }

        for (int i = 0, n = certFiles.size(); i < n; i++) {
            ((CertFileElement) certFiles.get(i)).checkConsistency();
        }
    }

    /**
     * Get a list of all CORBA Peer Certificates (CertFiles).<br>
     *
     * @return List All CORBA Peer Certificates
     */
    @Override
    public List getCorbaPeerCerts() {
        // Returns the internal list itself, so callers share it with this element.
        return certFiles;
    }
}
