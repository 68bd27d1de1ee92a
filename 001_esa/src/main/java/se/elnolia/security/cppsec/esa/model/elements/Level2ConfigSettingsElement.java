package se.elnolia.security.cppsec.esa.model.elements;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Level2ConfigSettings;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains different parameters that are used for security on Level2.<br>
 */
public class Level2ConfigSettingsElement extends StackElement implements Level2ConfigSettings {
    private static final String INSTALL_TRUSTED_CERTS_DURATION = "installTrustedCertDuration";
    private static final String CERT_EXPIR_WARN_TIME = "certExpirWarnTime";
    private static final String AUTO_UPDATE_CERT_ENROLLMENT_SERVER = "autoUpdateCertEnrollmentServer";

    public static final String LEVEL2CONFIGSETTINGS = "level2ConfigSettings";

    private String certExpirWarnTime;
    private String installTrustedCertDuration;
    private String autoUpdateCertEnrollmentServer;

    /**
     * Stays null until the first logonServerAddress child is seen, so the getter returns null
     * rather than an empty list when none were given.
     */
    private ArrayList logonServerAddresses = null;

    /**
     * This method creates an instance of an element nested by this element.<br>
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    protected StackElement createElement(final String uri, final String localName, final String qName,
            final Attributes attributes) {
        StackElement element = null;

        // The child name is compared case-insensitively; any other name returns null and nothing
        // is stored.
        if (LogonServerAddressElement.LOGONSERVERADDRESS.equalsIgnoreCase(localName)) {
            element = new LogonServerAddressElement();

            if (logonServerAddresses == null) {
                logonServerAddresses = new ArrayList();
            }
            // Addresses are kept in document order, and duplicates are all kept.
            logonServerAddresses.add(element);
        }

        return element;
    }

    /**
     * This method retrieves and validates nested attributes.<br>
     *
     * @param attributes
     * @throws SecurityActivationInputException
     */
    protected void fetchAttributes(final Attributes attributes) throws SecurityActivationInputException {
        // The fallbacks passed here (90 and 30) lie inside the ranges that validateAttributes
        // checks (2..365 and 5..600), so an element without these attributes passes.
        certExpirWarnTime = super.getOptionalAttribute(attributes, CERT_EXPIR_WARN_TIME, "90");
        installTrustedCertDuration = super.getOptionalAttribute(attributes, INSTALL_TRUSTED_CERTS_DURATION, "30");
        // This attribute gets no format or range check, so any string is accepted.
        autoUpdateCertEnrollmentServer = super.getOptionalAttribute(attributes, AUTO_UPDATE_CERT_ENROLLMENT_SERVER, "");
        // Validation runs straight after the attributes are read, so the Integer getters below can
        // parse the stored strings without failing.
        validateAttributes();
    }

    /**
     * Method for validation of attributes received from the XML file.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    protected void validateAttributes() throws SecurityActivationInputException {
        try {
            // A value that is not a plain decimal int, such as "30d" or "", throws
            // NumberFormatException and is rethrown as an input error naming the attribute.
            int i = Integer.parseInt(certExpirWarnTime); // Only integer values are supported

            // Valid values: 2..365
            if (i < 2 || i > 365) {
                throw new SecurityActivationInputException("Level2ConfigSettingsElement attribute "
                        + CERT_EXPIR_WARN_TIME + " invalid value - " + certExpirWarnTime);
            }
        } catch (NumberFormatException e) {
            throw new SecurityActivationInputException("Level2ConfigSettingsElement attribute " + CERT_EXPIR_WARN_TIME
                    + " invalid value - " + certExpirWarnTime, e);
        }

        // Any Throwable from parsing is wrapped here, and the range test sits after the try, so
        // its own exception is never caught.
        int i = 0;
        try {
            i = Integer.parseInt(installTrustedCertDuration);
        } catch (Throwable e) {
            throw new SecurityActivationInputException("Level2ConfigSettings attribute "
                    + INSTALL_TRUSTED_CERTS_DURATION + " invalid value - " + installTrustedCertDuration, e);
        }

        // Accepted range is 5..600 inclusive; for example, 4 and 601 are rejected.
        if (i < 5 || i > 600) {
            throw new SecurityActivationInputException("Level2ConfigSettings attribute "
                    + INSTALL_TRUSTED_CERTS_DURATION + " invalid value - " + installTrustedCertDuration);
        }
    }

    /**
     * This method is called to check the consistency for the element and all nested elements.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {
        // At least one address is required; each is then checked in order, and the first failure
        // is thrown.
        if (logonServerAddresses == null || logonServerAddresses.size() == 0) {
            throw new SecurityActivationInputException("Level2ConfigSettings element is not consistent - "
                    + "it must contain at least one LogonServerAddress element");
        } else {
            for (int i = 0, n = logonServerAddresses.size(); i < n; i++) {
                ((LogonServerAddressElement) logonServerAddresses.get(i)).checkConsistency();
            }
        }
    }

    /**
     * Returns the logon server address elements, or null if none were given.<br>
     *
     * @return The logon server address elements.
     */
    @Override
    public List getLogonServerAddresses() {
        return logonServerAddresses;
    }

    /**
     * Returns the CertExpirWarnTime.<br>
     * Value range: 2..365<br>
     *
     * @return Integer The CertExpirWarnTime.
     */
    @Override
    public Integer getCertExpirWarnTime() {
        // Parses the stored string on every call; Integer.valueOf throws on a null field, so this
        // relies on fetchAttributes having run.
        return Integer.valueOf(certExpirWarnTime);
    }

    /**
     * Returns the InstallTrustedCertDuration.<br>
     * Range: 5..600<br>
     *
     * @return Integer
     */
    @Override
    public Integer getInstallTrustedCertDuration() {
        return Integer.valueOf(installTrustedCertDuration);
    }

    /**
     * Returns the AutoUpdateCertEnrollmentServer. If it is not set, an empty string is returned.<br>
     *
     * @return String
     */
    @Override
    public String getAutoUpdateCertEnrollmentServer() {
        return autoUpdateCertEnrollmentServer;
    }

}
