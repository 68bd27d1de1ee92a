package se.elnolia.security.cppsec.esa.model.elements;

import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * 
 * <WantedIpSecLevel> element
 *
 */
public class WantedIpSecLevelElement extends StackElement {

	/** The element name */
	public static final String WANTEDIPSECLEVEL = "wantedIpSecLevel";
}
