/*
 * Turns SAX events into a tree of StackElement objects and keeps the open elements on a stack. The
 * root tags InitialSecConfData and secConfData are matched by local name, ignoring case, and
 * pushed directly. Any other tag is created by the element on top of the stack, so a tag its
 * parent does not accept fails the parse. Text is collected in a buffer and handed to an element
 * when it closes, and then the element is evaluated. At document end a model is built from the
 * last secConfData element seen, if there was one.
 */
package se.elnolia.security.cppsec.esa.parser;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.SecurityConfigurationModel;
import se.elnolia.security.cppsec.esa.model.SecurityConfigurationModelFactory;
import se.elnolia.security.cppsec.esa.model.elements.SecConfDataElement;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapper;
import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

public class IscfEventHandler extends DefaultHandler {

    /**
     * Holds the most recent secConfData element; endDocument turns it into the model.
     */
    private SecConfDataElement secConfElement;

    private StringBuffer buffer;

    /**
     * Holds the open elements with the outermost at the bottom. It exists only between
     * startDocument and endDocument, so startDocument must come first.
     */
    private Stack context;

    private StackElement currentElement = null;

    /**
     * Set when an InitialSecConfData element opens. It is pushed like any element, but endDocument
     * does not use it to build the model.
     */
    public InitialSecConfData initialSecConfData = null;

    private final MessageLogWrapper logger = MessageLogWrapperFactory
            .getLogger(this.getClass());

    private SecurityConfigurationModel model;

    @Override
    public void startDocument() throws SAXException {
        buffer = new StringBuffer();
        context = new Stack();
    }

    @Override
    public void endDocument() throws SAXException {
        buffer = null;
        context = null;

        if (null != secConfElement) {
            model = SecurityConfigurationModelFactory
                    .createModel(secConfElement);
        }
    }

    @Override
    public void startElement(final String uri, final String localName,
            final String qName, final Attributes attributes)
            throws SAXException {
        int l = attributes.getLength();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l; i++) {
            b
                    .append(", ").append(attributes.getQName(i)).append('=')
                    .append(attributes.getValue(i));
        }
        logger.trace(1, "Received startElement " + getTagPath() + "/"
                + localName + b.toString());

        try {
            if (localName.equalsIgnoreCase("InitialSecConfData")) {
                initialSecConfData = new InitialSecConfData();
                initialSecConfData.fetchAttributes(attributes);
                context.push(initialSecConfData);
            } else if (localName.equalsIgnoreCase("secConfData")) {
                secConfElement = new SecConfDataElement();
                secConfElement.fetchAttributes(attributes);
                context.push(secConfElement);
            } else {
                // The parent on top of the stack decides whether the tag is allowed and which
                // StackElement subclass represents it.
                this.currentElement = ((StackElement) context.peek())
                        .startElement(uri, localName, qName, attributes);
                context.push(currentElement);
            }
        } catch (SecurityActivationInputException e) {
            // The input error is wrapped so it can pass through the SAX interface.
            // IscfDataFinder.createModel then wraps it again with the file name.
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(final String uri, final String localName,
            final String qName) throws SAXException {
        currentElement = (StackElement) context.pop();
        // The buffer is cleared only after an element closes. It therefore holds all text read
        // since the previous end tag, including any text that came before a child's start tag.
        // Text that is only whitespace trims to an empty string, and value is then left unchanged.
        String aValue = buffer.toString().trim();
        if ("".equals(aValue)) {
            logger.trace(1, "Received endElement " + getTagPath() + ":value="
                    + null);
        } else {
            logger.trace(1, "Received endElement " + getTagPath() + ":value="
                    + aValue);
            currentElement.setValue(aValue);
        }
        // The order is: set value, run the endElement hook, then evaluate.
        currentElement.endElement();
        try {
            currentElement.evaluate();
        } catch (SecurityActivationInputException e) {
            throw new SAXException(e);
        }
        flushText();
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
            throws SAXException {
        buffer.append(ch, start, length);
    }

    /**
     * Joins the short class names of the open elements, for example "/SecConfDataElement/Child".
     * In endElement it is called after the pop, so the closing element is not in the path.
     */
    private String getTagPath() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < context.size(); i++) {
            b.append('/').append(((StackElement) context.elementAt(i)).getShortName());
        }
        return b.toString();
    }

    protected void flushText() {
        buffer.setLength(0);
    }

    /**
     * Returns null until endDocument has run after a secConfData element.
     */
    public SecurityConfigurationModel getModel() {
        return this.model;
    }
}
