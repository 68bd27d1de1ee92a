/*
 * Models the certificate enrollment settings: three required attributes, four optional ones with
 * defaults, and an optional dataChallengePassword child. fetchAttributes range-checks the
 * enrollment mode as soon as it is read, and then validateAttributes range-checks the key length
 * and the time limit. checkConsistency demands the password child only when the mode is not 1. The
 * numeric settings are kept as strings and parsed again by each Integer getter.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.DataChallengePassword;
import se.elnolia.security.cppsec.esa.model.EnrollmentData;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class EnrollmentDataElement extends StackElement implements EnrollmentData {

    private static final String CA_FINGERPRINT = "cAFingerprint";

    private static final String DISTINGUISHED_NAME = "distinguishedName";

    private static final String ENROLLMENT_SERVER_URL = "enrollmentServerURL";

    private static final String KEY_LENGTH = "keyLength";

    private static final String ENROLLMENT_TIME_LIMIT = "enrollmentTimeLimit";

    private static final String ENROLLMENT_MODE = "enrollmentMode";

    private static final String CERTIFICATE_AUTHORITY_DN = "certificateAuthorityDn";

    public static final String ENROLLMENTDATA = "enrollmentData";

    private String cAFingerprint;

    private String distinguishedName;

    private String enrollmentServerURL;

    private String keyLength;

    private String enrollmentTimeLimit;

    private String enrollmentMode;

    private String certificateAuthorityDn;

    /**
     * Stays null unless a dataChallengePassword child is seen, and checkConsistency decides
     * whether null is allowed.
     */
    private DataChallengePasswordElement dataChallengePasswordElement = null;

    /**
     * Only a child whose local name matches dataChallengePassword, ignoring case, gets an element
     * object here.
     */
    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
        StackElement result = null;

        if (DataChallengePasswordElement.DATACHALLENGEPASSWORD.equalsIgnoreCase(localName)) {
            result = new DataChallengePasswordElement();
        }

        dataChallengePasswordElement = (DataChallengePasswordElement) result;

        return result;
    }

    protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
        cAFingerprint = super.getRequiredAttribute(attributes, CA_FINGERPRINT);
        distinguishedName = super.getRequiredAttribute(attributes, DISTINGUISHED_NAME);
        enrollmentServerURL = super.getRequiredAttribute(attributes, ENROLLMENT_SERVER_URL);

        // The defaults are key length "0", time limit "120", mode "0" and an empty CA DN. Each
        // numeric default lies inside the range checked for it below.
        keyLength = super.getOptionalAttribute(attributes, KEY_LENGTH, "0");
        enrollmentTimeLimit = super.getOptionalAttribute(attributes, ENROLLMENT_TIME_LIMIT, "120");
        // The mode is checked here rather than in validateAttributes, so a bad mode is reported
        // before any key length or time limit problem.
        enrollmentMode = validateMode(super.getOptionalAttribute(attributes, ENROLLMENT_MODE, "0"));
        certificateAuthorityDn = super.getOptionalAttribute(attributes, CERTIFICATE_AUTHORITY_DN, "");

        validateAttributes();
    }

    /**
     * Each numeric attribute is parsed and then range-checked. For example, keyLength "2" parses
     * but fails the range test, while "x" fails the parse and is wrapped with its cause.
     */
    protected void validateAttributes() throws SecurityActivationInputException {
        int i = 0;
        int j = 0;

        try {
            i = Integer.parseInt(keyLength);
        } catch (Throwable th) {
            throw new SecurityActivationInputException("attribute " + KEY_LENGTH + " invalid value - " + keyLength, th);
        }

        // Only 0 and 1 are accepted as the key length.
        if (i < 0 || i > 1)
            throw new SecurityActivationInputException("attribute " + KEY_LENGTH + " invalid value - " + keyLength);

        try {
            j = Integer.parseInt(enrollmentTimeLimit);
        } catch (Throwable th) {
            throw new SecurityActivationInputException("attribute " + ENROLLMENT_TIME_LIMIT + " invalid value - " + enrollmentTimeLimit, th);
        }
        // The time limit must lie between 120 and 1800 inclusive: "60" and "3600" fail, while
        // "120" and "1800" pass.
        if (j < 120 || j > 1800) {
            throw new SecurityActivationInputException("attribute " + ENROLLMENT_TIME_LIMIT + " invalid value - " + enrollmentTimeLimit);
        }
    }

    /**
     * Mode 1 skips the password requirement entirely, while modes 0 and 2 need the child and run
     * its nested check. For example, mode "2" without a dataChallengePassword child throws.
     */
    public void checkConsistency() throws SecurityActivationInputException {

        if (getEnrollmentMode().intValue() != 1) {
            if (dataChallengePasswordElement == null) {
                throw new SecurityActivationInputException("The EnrollmentData Element is not consistent. It must contaion a DataChallengePassword element");
            }
            dataChallengePasswordElement.checkConsistency();
        }

    }

    /**
     * Parses the mode text and returns it unchanged if it is 0, 1 or 2. For example, "3" and "-1"
     * throw with a message that names the accepted range.
     */
    protected String validateMode(String mode) throws SecurityActivationInputException {

        if (Integer.parseInt(mode) < 0 || Integer.parseInt(mode) > 2) {
            throw new SecurityActivationInputException("attribute enrollment mode invalid value - " + mode + " It must be 0 to 2");
        } else
            return mode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getCAFingerprint()
     */
    public String getCAFingerprint() {
        return cAFingerprint;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getDistinguishedName()
     */
    public String getDistinguishedName() {
        return distinguishedName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getEnrollmentServerURL()
     */
    public String getEnrollmentServerURL() {
        return enrollmentServerURL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getEnrollmentMode()
     */
    public Integer getEnrollmentMode() {
        // Parsed again from the stored text, which validateMode has already shown to be a number
        // from 0 to 2.
        return Integer.valueOf(enrollmentMode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getCertificateAuthorityDn()
     */
    public String getCertificateAuthorityDn() {
        return certificateAuthorityDn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getKeyLength()
     */
    public Integer getKeyLength() {
        return Integer.valueOf(keyLength);
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getDataChallengePassword()
     */
    public DataChallengePassword getDataChallengePassword() {
        // Returns null when no password child was given, which checkConsistency allows only for
        // mode 1.
        return dataChallengePasswordElement;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EnrollmentData#getEnrollmentTimeLimit()
     */
    public Integer getEnrollmentTimeLimit() {
        return Integer.valueOf(enrollmentTimeLimit);
    }
}
