/*
 * Represents one IP address entry. The address text is a required attribute named ipAddress, and
 * the type is an optional attribute. fetchAttributes reads both and validates them at once, so the
 * getters return values that have already been checked.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.IpAddress;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class IpAddressElement extends StackElement implements IpAddress {

    private static final String TYPE = "type";

    public static final String IPADDRESS = "ipAddress";

    private String type;

    private String ipAddress;

    protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
        ipAddress = super.getRequiredAttribute(attributes, IPADDRESS);
        // A missing type falls back to "IPV4".
        type = super.getOptionalAttribute(attributes, TYPE, "IPV4");

        validateAttributes();
    }

    protected void validateAttributes() throws SecurityActivationInputException {

        // Only IPV4 and IPV6 pass, in any letter case. For example, "ipv6" is accepted and stored
        // as written, so callers comparing the type should also ignore case.
        if (!(type.equalsIgnoreCase("IPV4") || type.equalsIgnoreCase("IPV6"))) {
            throw new SecurityActivationInputException("IpAddress attribute '" + TYPE + "' invalid value - " + type);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpAddress#getType()
     */
    public String getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpAddress#getIpAddress()
     */
    public String getIpAddress() {
        return ipAddress;
    }
}
