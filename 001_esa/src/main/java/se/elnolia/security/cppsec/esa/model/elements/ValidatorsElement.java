/*
 * Holds the validators element's required hash and hmac attributes and exposes them through the
 * Validators interface. It creates no child elements of its own.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Validators;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class ValidatorsElement extends StackElement implements Validators {

	private static final String HMAC = "hmac";
	private static final String HASH = "hash";
	public static final String VALIDATORS = "validators";

	private String hash;
	private String hmac;

	@Override
	protected void fetchAttributes(final Attributes atts) throws SecurityActivationInputException {
		hash = getRequiredAttribute(atts, HASH);
		hmac = getRequiredAttribute(atts, HMAC);
	}

	@Override
	public void checkConsistency() throws SecurityActivationInputException {
		// The element must be empty: any text content stored in the inherited value makes the
		// document inconsistent.
		if (value!=null) {
			throw new SecurityActivationInputException("The Validators element is not consistent - should not specify a value");
		}
	}

	public String getHash() {
		return hash;
	}

	public String getHmac() {
		return hmac;
	}
}
