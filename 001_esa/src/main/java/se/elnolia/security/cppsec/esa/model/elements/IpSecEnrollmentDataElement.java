/*
 * Holds IPsec enrollment data: two optional subject alternative name attributes on this element
 * and an enrollmentData child that carries the general enrollment settings. Most getters forward
 * to that child, so the object acts as one flat view of both levels. The forwarding getters need
 * the child to be present, which checkConsistency enforces. Attribute validation runs when the
 * element is opened, before the child exists.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.DataChallengePassword;
import se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class IpSecEnrollmentDataElement extends StackElement implements IpSecEnrollmentData {

    private static final String SUBJECTALTNAMETYPE = "subjectAltNameType";

    private static final String SUBJECTALTNAME = "subjectAltName";

    public static final String IPSECENROLLMENTDATA = "ipsecEnrollmentData";

    private String subjectAltNameType;

    private String subjectAltName;

    private EnrollmentDataElement enrollmentData = null;

    protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
        // The alt name type defaults to "0" and the alt name to an empty string.
        subjectAltNameType = super.getOptionalAttribute(attributes, SUBJECTALTNAMETYPE, "0");
        subjectAltName = super.getOptionalAttribute(attributes, SUBJECTALTNAME, "");

        validateAttributes();
    }

    protected void validateAttributes() throws SecurityActivationInputException {

        int altNameType = Integer.parseInt(subjectAltNameType);
        // Only the values 0 (the default) to 2 are accepted, and any other number throws below.
        if (altNameType >= 0 && altNameType <= 2) {
            return;
        }

        // Reached only when the parsed value lies outside 0 to 2, for example "3".
        throw new SecurityActivationInputException("The IpSecEnrollmentData attribute " + SUBJECTALTNAMETYPE + " has an invalid value - " + subjectAltNameType);
    }

    /**
     * Only an enrollmentData child, matched without regard to case, is created and kept; the
     * IPsec-specific attributes stay on this element.
     */
    protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
        StackElement result = null;

        if (EnrollmentDataElement.ENROLLMENTDATA.equalsIgnoreCase(localName)) {
            result = new EnrollmentDataElement();
            enrollmentData = (EnrollmentDataElement) result;
        }

        return result;
    }

    /**
     * The nested check applies the enrollment mode rule, so a missing password under mode 0 or 2
     * is also reported through this call.
     */
    public void checkConsistency() throws SecurityActivationInputException {

        if (enrollmentData == null) {
            throw new SecurityActivationInputException("The ipsecEnrollment element is not consistent - it must contain the EnrollmentData element");
        }

        enrollmentData.checkConsistency();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getSubjectAltNameType()
     */
    public Integer getSubjectAltNameType() {
        // Parsed again from the stored text, which was validated during fetchAttributes.
        return Integer.valueOf(subjectAltNameType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getSubjectAltName()
     */
    public String getSubjectAltName() {
        return subjectAltName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getCAFingerprint()
     */
    public String getCAFingerprint() {
        // Each forwarding getter dereferences enrollmentData, so calling one while the child is
        // absent throws a NullPointerException.
        return enrollmentData.getCAFingerprint();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getDistinguishedName()
     */
    public String getDistinguishedName() {
        return enrollmentData.getDistinguishedName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getEnrollmentServerURL()
     */
    public String getEnrollmentServerURL() {
        return enrollmentData.getEnrollmentServerURL();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getKeyLength()
     */
    public Integer getKeyLength() {
        return enrollmentData.getKeyLength();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getDataChallengePassword()
     */
    public DataChallengePassword getDataChallengePassword() {
        // Returns null when the child's mode is 1 and no password was given.
        return enrollmentData.getDataChallengePassword();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getEnrollmentTimeLimit()
     */
    public Integer getEnrollmentTimeLimit() {
        return enrollmentData.getEnrollmentTimeLimit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getEnrollmentMode()
     */
    public Integer getEnrollmentMode() {
        return enrollmentData.getEnrollmentMode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.IpSecEnrollmentData#getCertificateAuthorityDn()
     */
    public String getCertificateAuthorityDn() {
        return enrollmentData.getCertificateAuthorityDn();
    }
}
