/*
 * Builds the body of the input document by keeping one reference each to its metaData, ipSec and
 * security children, matched by local name without regard to case. checkConsistency requires
 * metaData and at least one of security or ipSec. It then runs the consistency checks of whichever
 * of those two are present. The getters hand back the same child objects, which are null when
 * absent.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class BodyElement extends StackElement {

    public static final String BODY = "body";

    private MetaDataElement metaDataElement = null;

    private IpSecElement ipSecElement = null;

    private SecurityElement securityElement = null;

    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {

        StackElement result = null;

        // A later child with the same name replaces the earlier reference, so only the last child
        // of each kind is kept.
        if ("metaData".equalsIgnoreCase(localName)) {
            result = new MetaDataElement();
            metaDataElement = (MetaDataElement) result;
        } else if (IpSecElement.IPSEC.equalsIgnoreCase(localName)) {
            result = new IpSecElement();
            ipSecElement = (IpSecElement) result;
        } else if ("security".equalsIgnoreCase(localName)) {
            result = new SecurityElement();
            securityElement = (SecurityElement) result;
        }

        return result;

    }

    /**
     * The order of the checks decides which message is seen: a missing metaData is reported before
     * the security/ipSec rule. The metaData child itself is not checked any further here.
     */
    public void checkConsistency() throws SecurityActivationInputException {
        if (metaDataElement == null) {
            throw new SecurityActivationInputException("The Body element is not consistent - it must contain a MetaData element");
        }
        if ((securityElement == null) && (ipSecElement == null)) {
            throw new SecurityActivationInputException("The Body element is not consistent - it must contain at least one Security or IpSec element");
        }
        // Only children that were actually present are checked, since either one may be null after
        // the rule above.
        if (securityElement != null) {
            securityElement.checkConsistency();
        }
        if (ipSecElement != null) {
            ipSecElement.checkConsistency();
        }
    }

    public MetaDataElement getMetaData() {
        return metaDataElement;
    }

    public IpSecElement getIpSecData() {
        return ipSecElement;
    }

    public SecurityElement getSecurityData() {
        return securityElement;
    }
}
