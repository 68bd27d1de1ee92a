package se.elnolia.security.cppsec.esa.model.elements;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.LogonServerAddress;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains a logon server address as its value.<br>
 */
public class LogonServerAddressElement extends StackElement implements LogonServerAddress {
    public static final String LOGONSERVERADDRESS = "logonServerAddress";

    /**
     * This method returns the logon server address.<br>
     *
     * @return String - The logon server address.
     * */
    @Override
    public String getLogonServerAddress() {
        // Returns the inherited value field unchanged, which may be null or empty until
        // checkConsistency has passed.
        return value;
    }

    /**
     * This method checks that the element has a non-empty value.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {
        // Rejects only null and the exact empty string, so a value made only of whitespace passes.
        if (value == null || value.equals("")) {
            throw new SecurityActivationInputException("LogonServerAddress element is not consistent -"
                + " must specify a value");
        }
    }
}
