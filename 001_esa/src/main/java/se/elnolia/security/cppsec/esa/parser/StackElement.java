/*
 * Base class for the nodes of the parsed document. Each subclass chooses the child tags it accepts
 * by overriding createElement, and its attributes by overriding fetchAttributes. By default an
 * element accepts no children and no attributes, so any unexpected tag or attribute raises
 * SecurityActivationInputException. The handler calls startElement on the parent to get each
 * child. When the child closes, the handler calls setValue, endElement and evaluate on it.
 */
package se.elnolia.security.cppsec.esa.parser;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;

public abstract class StackElement {

    /**
     * Holds the trimmed text of the element. It stays null when the element had no text other than
     * whitespace.
     */
    public String value = null;

    /**
     * Takes the part after the last '.' or '$', so a nested class a.b.Outer$Inner gives "Inner".
     * Used in log paths and error messages.
     */
    public String getShortName() {
        final String className = this.getClass().getName();
        return className.substring(
                Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
    }

    /**
     * createElement picks the child subclass, then the child reads its own attributes. A null
     * result means the tag is not allowed under this element.
     */
    protected StackElement startElement(final String uri,
            final String localName, final String qName,
            final Attributes attributes) throws SecurityActivationInputException {
        final StackElement subElement = createElement(uri, localName, qName,
                attributes);
        if (subElement == null) {
            throw new SecurityActivationInputException(
                    "Illegal element found " + getShortName() + ": " + localName);
        }
        subElement.fetchAttributes(attributes);
        return subElement;
    }

    protected StackElement createElement(final String uri,
            final String localName, final String qName,
            final Attributes attributes) {
        return null;
    }

    /**
     * The default rejects any attribute and names only the first one in the error.
     */
    protected void fetchAttributes(final Attributes attributes)
            throws SecurityActivationInputException {
        if (attributes.getLength() != 0) {
            throw new SecurityActivationInputException(
                    "Unknown attribute for element " + getShortName() + ": "+ attributes.getQName(0));
        }
    }

    protected void setValue(final String aValue) {
        this.value = aValue;
    }

    protected void evaluate() throws SecurityActivationInputException {}

    /**
     * Checks the attribute values read by fetchAttributes. Override if required.
     */
    protected void validateAttributes() throws SecurityActivationInputException {}

    /**
     * Checks that the element and its children form a complete whole once the document is read.
     * Override if required.
     */
    public void checkConsistency() throws SecurityActivationInputException {}

    /**
     * Looks up the attribute by qualified name and returns defaultValue only when it is absent. An
     * empty value is returned as it is.
     */
    protected String getOptionalAttribute(final Attributes attributes,
            final String name, final String defaultValue) {
        final String value = attributes.getValue(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Unlike getOptionalAttribute, a missing attribute raises an input error. An empty value still
     * counts as present.
     */
    protected String getRequiredAttribute(final Attributes attributes,
            final String name) throws SecurityActivationInputException {
        final String value = attributes.getValue(name);
        if (value != null) {
            return value;
        } else {
            throw new SecurityActivationInputException(
                    "Missing required attribute: " + name);
        }
    }

    protected void endElement() {
        // Override if required
    }
}
