/*
 * Represents the root of the configuration document during parsing. It reads the fileFormatVersion
 * attribute, creates and keeps the body and validators children as the parser reports them, and
 * exposes the body's IpSec data, metadata and security data plus the validators through the
 * SecConfData interface. The children are built here but filled in by the parser, so the getters
 * return meaningful data only once parsing is done. checkConsistency then walks the body first and
 * the validators second.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.IpSec;
import se.elnolia.security.cppsec.esa.model.MetaData;
import se.elnolia.security.cppsec.esa.model.SecConfData;
import se.elnolia.security.cppsec.esa.model.SecurityData;
import se.elnolia.security.cppsec.esa.model.Validators;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * 
 * Top level element for the configuration data
 *
 */
public class SecConfDataElement extends StackElement implements SecConfData {

	private static final String FILE_FORMAT_VERSION = "fileFormatVersion";

	public static final String SECCONFDATA = "secConfData";

	private BodyElement body = null;
	private ValidatorsElement validators;
	
	private String fileFormatVersion;

	
	/**
	 * Child names are matched case-insensitively, so "Body" and "BODY" both create the body. Any
	 * other name returns null and leaves both fields untouched. A repeated child replaces the
	 * earlier reference.
	 */
	protected StackElement createElement(final String namespaceURI, final String name, final String qName,
			final Attributes attributes) {
		StackElement newChildElement = null;
		
		if ("body".equalsIgnoreCase(name)) {
			newChildElement = new BodyElement();
			body = (BodyElement) newChildElement;
		} else if (ValidatorsElement.VALIDATORS.equalsIgnoreCase(name)) {
			validators = new ValidatorsElement();
			newChildElement = validators;
		}

		return newChildElement;
	}

	
	public void fetchAttributes(final Attributes attributes) throws SecurityActivationInputException {
		fileFormatVersion = getRequiredAttribute(attributes, FILE_FORMAT_VERSION);
		validateAttributes();
	}
	
	protected void validateAttributes() throws SecurityActivationInputException {
		// Only version 1.0 is accepted, in any letter case; "2.0" or "1" raise the input
		// exception.
		if (!fileFormatVersion.equalsIgnoreCase("1.0")) {
			throw new SecurityActivationInputException("The SecConfData attribute fileFormatVersion is invalid - "+fileFormatVersion);
		}
	}
	
	
	public void checkConsistency() throws SecurityActivationInputException {
		// The body is checked before the validators, so a document missing both reports the
		// missing body first.
		if (body==null) {
			throw new SecurityActivationInputException("The SecConfData element is not consistent - must contain a Body element");
		}
		body.checkConsistency();
		
		if (validators==null) {
			throw new SecurityActivationInputException("The SecConfData element is not consistent - must contain a Validators element");
		}
		validators.checkConsistency();
	}

	@Override
	public String getFileFormatVersion() {
		return fileFormatVersion;
	}

	@Override
	public IpSec getIpSecData() {
		return body!= null? body.getIpSecData() : null;
	}

	@Override
	public MetaData getMetaData() {
		return body!=null? body.getMetaData() : null;
	}

	@Override
	public SecurityData getSecurityData() {
		return body!=null? body.getSecurityData() : null;
	}

	@Override
	public Validators getValidators() {
		return validators!=null ? validators : null;
	}

}
