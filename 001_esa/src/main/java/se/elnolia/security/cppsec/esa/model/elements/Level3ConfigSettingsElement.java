package se.elnolia.security.cppsec.esa.model.elements;

import java.util.List;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Level3ConfigSettings;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains specific parameters that are used for security on Level3.<br>
 */
public class Level3ConfigSettingsElement extends StackElement implements Level3ConfigSettings {
    private static final String AUTH_CACHE_TIMEOUT = "authorizationCacheTimeOut";
    private static final String SECURITY_LEVEL3_TIMEOUT = "securityLevel3Timeout";
    public static final String INSTALL_LAAD_DURATION = "installLaadDuration";

    public static final String LEVEL3CONFIGSETTINGS = "level3ConfigSettings";

    private String securityLevel3Timeout;
    private String authorizationCacheTimeOut;
    private String installLaadDuration;

    /**
     * Null until an aaServerIPAddressList child is seen; a later one replaces an earlier one.
     */
    private AAServerIPAddressListElement aaServerIPAddressList = null;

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

        // Only this child name is recognised, compared case-insensitively; any other name returns
        // null.
        if ("aaServerIPAddressList".equalsIgnoreCase(localName)) {
            element = new AAServerIPAddressListElement();
            aaServerIPAddressList = (AAServerIPAddressListElement) element;
        }

        return element;
    }

    /**
     * This method retrieves and validates nested attributes.<br>
     *
     * @param attributes
     * @throws SecurityActivationInputException
     */
    @Override
    protected void fetchAttributes(final Attributes attributes) throws SecurityActivationInputException {
        // The fallbacks 30, 60 and 30 lie inside the ranges validateAttributes checks (5..300,
        // 15..480 and 5..600), so omitted attributes pass.
        securityLevel3Timeout = super.getOptionalAttribute(attributes, SECURITY_LEVEL3_TIMEOUT, "30");
        authorizationCacheTimeOut = super.getOptionalAttribute(attributes, AUTH_CACHE_TIMEOUT, "60");
        installLaadDuration = super.getOptionalAttribute(attributes, INSTALL_LAAD_DURATION, "30");
        // Validating here lets the Integer getters parse these strings without failing.
        validateAttributes();
    }

    /**
     * This method is called to check the consistency for the element and all nested elements.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {
        // The address list child is required; its own check runs only when it is present.
        if (aaServerIPAddressList == null) {
            throw new SecurityActivationInputException("The Level3ConfigSettings element is not consistent - "
                + "must contain an AaServerIPAddressList element");
        }

        aaServerIPAddressList.checkConsistency();
    }

    /**
     * Method for validation of attributes received from the XML file.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    protected void validateAttributes() throws SecurityActivationInputException {
        int i = 0;
        try {
            // Any Throwable from parsing, for example on "" or "1.5", is reported as an input
            // error naming the attribute.
            i = Integer.parseInt(securityLevel3Timeout);
            // Only integer values are supported
        } catch (Throwable e) {
            throw new SecurityActivationInputException("Level3ConfigSettingsElement attribute "
                + SECURITY_LEVEL3_TIMEOUT + " invalid value - " + securityLevel3Timeout, e);
        }

        // Accepted range is 5..300 inclusive.
        if (i < 5 || i > 300) {
            throw new SecurityActivationInputException("Level3ConfigSettingsElement attribute "
                + SECURITY_LEVEL3_TIMEOUT + " invalid value - " + securityLevel3Timeout);
        }

        // Every failed parse throws, so i always holds the freshly parsed value when each range
        // test runs.
        i = 0;
        try {
            i = Integer.parseInt(authorizationCacheTimeOut);
            // Only integer values are supported
        } catch (Throwable e) {
            throw new SecurityActivationInputException("Level3ConfigSettingsElement attribute " + AUTH_CACHE_TIMEOUT
                + " invalid value - " + authorizationCacheTimeOut, e);
        }

        // Accepted range is 15..480 inclusive; for example, 14 is rejected and 480 passes.
        if (i < 15 || i > 480) {
            throw new SecurityActivationInputException("Level3ConfigSettingsElement attribute " + AUTH_CACHE_TIMEOUT
                + " invalid value - " + authorizationCacheTimeOut);
        }
        i = 0;
        try {
            i = Integer.parseInt(installLaadDuration);
            // Only integer values are supported
        } catch (Throwable e) {
            throw new SecurityActivationInputException("Level3ConfigSettingsElement attribute " + INSTALL_LAAD_DURATION
                + " invalid value - " + installLaadDuration, e);
        }

        // Accepted range is 5..600 inclusive, the same as installTrustedCertDuration in
        // Level2ConfigSettingsElement.
        if (i < 5 || i > 600) {
            throw new SecurityActivationInputException("Level3ConfigSettingsElement attribute " + INSTALL_LAAD_DURATION
                + " invalid value - " + installLaadDuration);
        }
    }

    /**
     * This method returns a list of IP Addresses to AA Servers.<br>
     *
     * @return List: The IP Addresses of the AA Servers, or null if no list was given.
     */
    @Override
    public List getAAServerIpAddressList() {
        if (aaServerIPAddressList != null) {
            // Delegates to the nested element, so what comes back for an empty list is decided
            // there.
            return aaServerIPAddressList.getIPAddresses();
        } else {
            return null;
        }
    }

    /**
     * Returns the SecurityLevel3Timeout.<br>
     * Value range: 5..300<br>
     *
     * @return Integer
     */
    @Override
    public Integer getSecurityLevel3Timeout() {
        // Integer.valueOf throws on a null field, so this relies on fetchAttributes having run.
        return Integer.valueOf(securityLevel3Timeout);

    }

    /**
     * Returns the AuthorizationCacheTimeOut.<br>
     * Range: 15..480<br>
     *
     * @return Integer
     */
    @Override
    public Integer getAuthorizationCacheTimeout() {
        return Integer.valueOf(authorizationCacheTimeOut);

    }

    /**
     * Returns the InstallLaadDuration.<br>
     * Range: 5..600<br>
     *
     * @return Integer
     */
    @Override
    public Integer getInstallLaadDuration() {
        return Integer.valueOf(installLaadDuration);
    }
}
