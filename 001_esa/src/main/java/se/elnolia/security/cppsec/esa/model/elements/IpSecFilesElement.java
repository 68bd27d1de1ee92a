/*
 * Collects the certificate file children of an ipsecFiles element into a list. Each child named
 * certFile, compared without regard to case, gets a CertFileElement. checkConsistency requires at
 * least one entry and then runs each collected certificate's own check in the order the
 * certificates were added.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.IpSecFiles;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class IpSecFilesElement extends StackElement implements IpSecFiles {

    public static final String IPSECFILES = "ipsecFiles";

    /**
     * Created lazily on the first child, so null here means no child was seen.
     */
    private ArrayList certFiles = null;

    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {

        StackElement result = null;

        if (CertFileElement.CERTFILE.equalsIgnoreCase(localName)) {
            result = new CertFileElement();
        }

        if (certFiles == null) {
            certFiles = new ArrayList();
        }

        certFiles.add(result);

        return result;
    }

    public void checkConsistency() throws SecurityActivationInputException {
        if ((certFiles == null) || (certFiles.size() == 0)) {
            throw new SecurityActivationInputException("ipsecFiles element is not consistent - it must contain at least one CertFile element");
        } else {
            int i = 0;
            int certLen = certFiles.size();

            // Each entry is cast to CertFileElement and checked. The first failing certificate
            // throws, and the later ones are not checked.
            while (i < certLen) {
                ((CertFileElement) certFiles.get(i)).checkConsistency();
                i++;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecFiles#getIpSecPeerCerts()
     */
    public List getIpSecPeerCerts() {
        // Returns the internal list itself, which is null if no child was seen.
        return certFiles;
    }
}
