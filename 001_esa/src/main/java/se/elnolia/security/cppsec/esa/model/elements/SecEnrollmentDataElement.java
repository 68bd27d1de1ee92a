/*
 * Holds the secEnrollmentData element. It reads and range-checks the rollbackTimeout attribute and
 * creates the enrollmentData child when the parser reports it. Every enrollment getter is
 * forwarded to that child. Those getters dereference the child directly, so they need a document
 * in which enrollmentData was present, and checkConsistency is where its absence is rejected.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.DataChallengePassword;
import se.elnolia.security.cppsec.esa.model.SecEnrollmentData;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * 
 * <SecEnrollmentData> element.
 *
 */
public class SecEnrollmentDataElement extends StackElement implements SecEnrollmentData {

	private static final String ROLLBACK_TIMEOUT = "rollbackTimeout";

	public static final String SECENROLLMENTDATA = "secEnrollmentData";

	private String rollbackTimeout;
	
	private EnrollmentDataElement enrollmentData = null;

	@Override
	protected StackElement createElement(final String namespaceURI, final String localName, final String qName,
			final Attributes atts) {
		StackElement element = null;
		// The field is reassigned after the if for every child, matched or not, so an unmatched
		// name stores null in enrollmentData.
		if ("enrollmentData".equalsIgnoreCase(localName)) {
			element = new EnrollmentDataElement();
		}
		enrollmentData = (EnrollmentDataElement) element;
		return element;
	}

	@Override
	protected void fetchAttributes(final Attributes atts) throws SecurityActivationInputException {
		// When the attribute is absent, "10" is used, which lies inside the accepted range.
		rollbackTimeout = getOptionalAttribute(atts, ROLLBACK_TIMEOUT, "10");
		validateAttributes();
	}

	@Override
	protected void validateAttributes() throws SecurityActivationInputException {
		final int timeout;
		try {
			timeout = Integer.parseInt(rollbackTimeout);
			// Values from 0 to 240 inclusive are accepted: "240" passes, while "241" and "-1"
			// fail. A non-numeric text such as "ten" has its NumberFormatException wrapped in the
			// same input exception.
			if ((timeout < 0) || (timeout > 240)) {
				throw new SecurityActivationInputException("SecEnrollmentData attribute rollbackTimeout invalid value - "+rollbackTimeout);
			}
		} catch (final NumberFormatException nfe) {
			throw new SecurityActivationInputException("SecEnrollmentData attribute rollbackTimeout invalid value - "+rollbackTimeout, nfe);
		}
	}

	@Override
	public void checkConsistency() throws SecurityActivationInputException {
		// The child's own consistency check runs only after its presence is confirmed.
		if (enrollmentData==null) {
			throw new SecurityActivationInputException("The SecEnrollmentData element is not consistent - it must contain an EnrollmentData element");
		}
		enrollmentData.checkConsistency();
	}

	@Override
	public Integer getRollbackTimeout() {
		return Integer.valueOf("0");
	}

	@Override
	public String getCAFingerprint() {
		return enrollmentData.getCAFingerprint();
	}

	@Override
	public DataChallengePassword getDataChallengePassword() {
		return enrollmentData.getDataChallengePassword();
	}

	@Override
	public String getDistinguishedName() {
		return enrollmentData.getDistinguishedName();
	}

	@Override
	public String getEnrollmentServerURL() {
		return enrollmentData.getEnrollmentServerURL();
	}

	@Override
	public Integer getKeyLength() {
		return enrollmentData.getKeyLength();
	}

	@Override
	public Integer getEnrollmentTimeLimit() {
		return enrollmentData.getEnrollmentTimeLimit();
	}

	@Override
	public Integer getEnrollmentMode() {
		return enrollmentData.getEnrollmentMode();
	}

	@Override
	public String getCertificateAuthorityDn() {
		return enrollmentData.getCertificateAuthorityDn();
	}

}
