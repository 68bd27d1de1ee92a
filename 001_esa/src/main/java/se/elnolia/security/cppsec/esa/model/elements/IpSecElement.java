/*
 * Models an IPsec configuration block. It has a required type, optional user label, certificate
 * expiry warning time and auto-update server attributes, and two child elements for certificate
 * files and enrollment data. The attributes are validated right after they are read, and
 * createElement captures the children as they appear. checkConsistency requires both children
 * before running their own checks. The getters return the stored strings, the two children, and
 * the warning time parsed as an Integer.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.IpSec;
import se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData;
import se.elnolia.security.cppsec.esa.model.IpSecFiles;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class IpSecElement extends StackElement implements IpSec {

    private static final String TYPE = "type";

    private static final String USER_LABEL = "userLabel";

    private static final String CERT_EXPIR_WARN_TIME = "certExpirWarnTime";

    private static final String AUTO_UPDATE_CERT_ENROLLMENT_SERVER = "autoUpdateCertEnrollmentServer";

    /**
     * These canonical spellings appear in the error messages, while the type comparisons
     * themselves ignore case.
     */
    public static final String OAM_TYPE = "OAM";

    public static final String TRAFFIC_TYPE = "Traffic";

    public static final String IPSEC = "ipSec";

    private String type;

    private String userLabel;

    private String certExpirWarnTime;

    private String autoUpdateCertEnrollmentServer;

    /**
     * Both children stay null until they are seen, and a repeated child replaces the earlier one.
     */
    private IpSecFilesElement ipsecFiles = null;

    private IpSecEnrollmentDataElement ipsecEnrollmentData = null;

    /**
     * The defaults are an empty user label, a warning time of "90" and an empty auto-update
     * server; type has no default.
     */
    protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
        type = super.getRequiredAttribute(attributes, TYPE);

        userLabel = super.getOptionalAttribute(attributes, USER_LABEL, "");

        certExpirWarnTime = super.getOptionalAttribute(attributes, CERT_EXPIR_WARN_TIME, "90");

        autoUpdateCertEnrollmentServer = super.getOptionalAttribute(attributes, AUTO_UPDATE_CERT_ENROLLMENT_SERVER, "");

        validateAttributes();
    }

    /**
     * Matches child names without regard to case and stores the new element in the matching field
     * before returning it. Any other name yields null.
     */
    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
        StackElement result = null;

        if (IpSecEnrollmentDataElement.IPSECENROLLMENTDATA.equalsIgnoreCase(localName)) {
            result = new IpSecEnrollmentDataElement();
            ipsecEnrollmentData = (IpSecEnrollmentDataElement) result;
        } else if (IpSecFilesElement.IPSECFILES.equalsIgnoreCase(localName)) {
            result = new IpSecFilesElement();
            ipsecFiles = (IpSecFilesElement) result;
        }
        return result;
    }

    /**
     * The type is checked first, so a bad type is reported even when the warning time is also out
     * of range.
     */
    protected void validateAttributes() throws SecurityActivationInputException {
        if (!(type.equalsIgnoreCase("traffic") || type.equalsIgnoreCase("oam"))) {

            throw new SecurityActivationInputException("Wrong value for attribute \"" + TYPE + "\" in IpSec element, " + "type = \"" + type + "\", attribute must be one of \"" + TRAFFIC_TYPE + "\"" + "or \"" + OAM_TYPE
                    + " \"in IpSec element");
        }

        // The warning time is trimmed before parsing, so " 30 " is accepted. It must lie between 2
        // and 365 inclusive: "1" and "366" fail, and the default of 90 passes.
        int expWarnTime = Integer.parseInt(certExpirWarnTime.trim());
        if (!(expWarnTime >= 2 && expWarnTime <= 365)) {

            throw new SecurityActivationInputException("attribute " + CERT_EXPIR_WARN_TIME + " in IpSec element out of range ");

        }

        if (!type.equals("") && !(type.equalsIgnoreCase(OAM_TYPE) || type.equalsIgnoreCase(TRAFFIC_TYPE))) {
            throw new SecurityActivationInputException("The " + TYPE + " attribute in IpSec element has invalid value ");
        }

    }

    /**
     * ipsecFiles is checked before the enrollment data, so a bad certificate file is reported
     * first when both children have problems.
     */
    public void checkConsistency() throws SecurityActivationInputException {

        if ((ipsecFiles == null) || (ipsecEnrollmentData == null)) {
            throw new SecurityActivationInputException("The ipsec element is not consistent - it must contain the " + IpSecFilesElement.IPSECFILES + ", and " + IpSecEnrollmentDataElement.IPSECENROLLMENTDATA + " elements");
        }

        ipsecFiles.checkConsistency();

        ipsecEnrollmentData.checkConsistency();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSec#getEnrollmentData()
     */
    public IpSecEnrollmentData getEnrollmentData() {
        return ipsecEnrollmentData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSec#getCertExpirWarnTime()
     */
    public Integer getCertExpirWarnTime() {
        // Trims again so that the result matches the value parsed during validation.
        return Integer.valueOf(certExpirWarnTime.trim());
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSec#getFiles()
     */
    public IpSecFiles getFiles() {
        return ipsecFiles;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSec#getUserLabel()
     */
    public String getUserLabel() {
        return userLabel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSec#getType()
     */
    public String getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSec#getAutoUpdateCertEnrollmentServer()
     */
    public String getAutoUpdateCertEnrollmentServer() {
        return autoUpdateCertEnrollmentServer;
    }
}
