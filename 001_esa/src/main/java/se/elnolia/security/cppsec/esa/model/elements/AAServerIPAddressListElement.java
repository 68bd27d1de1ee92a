/*
 * Collects the IP address children of an AA server address list element into a list. Each child
 * named ipAddress, compared without regard to case, gets an IpAddressElement. checkConsistency
 * then demands at least one collected entry. getIPAddresses exposes the same list that the
 * children were added to, so it stays null until the first child arrives.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.AAServerIPAddressList;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class AAServerIPAddressListElement extends StackElement implements AAServerIPAddressList {

    public static final String AASERVERIPADDRESSLIST = "aaServerIPAddressList";

    /**
     * Created lazily on the first child, so null here means no child element was seen.
     */
    private ArrayList aaServerIpAddresses = null;

    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {

        StackElement result = null;

        if (IpAddressElement.IPADDRESS.equalsIgnoreCase(localName)) {
            result = new IpAddressElement();
        }

        if (aaServerIpAddresses == null) {
            aaServerIpAddresses = new ArrayList();
        }

        aaServerIpAddresses.add(result);

        return result;
    }

    public void checkConsistency() throws SecurityActivationInputException {
        // Both a null list and an empty list fail, since both mean no addresses were given.
        if ((aaServerIpAddresses == null) || (aaServerIpAddresses.size() == 0)) {
            throw new SecurityActivationInputException("The AaServerIpAddresses element is not consistent - it must contain at least one IpAddress element");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.AAServerIPAddressList#getIPAddresses()
     */
    public List getIPAddresses() {

        // Returns the internal list itself, not a copy, and it is null if no child was seen.
        return aaServerIpAddresses;
    }
}
