/*
 * Implements the SAX1 Parser interface on top of the JDK's JAXP SAX parser, building a new parser
 * on each parse call. A Forwarder passes each SAX2 event, by qualified name, to whichever SAX1
 * handler was set, and skips events whose handler is null. A fatal error is rethrown after the
 * error handler sees it.
 */
package com.microstar.xml;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the SAX1 driver of the Ælfred XML parser, which 001_esa loads by name. It implements
 * the SAX1 {@link Parser} interface and hands the parsing on to the JDK's own SAX parser, passing
 * each event on to the SAX1 handlers it was given.
 */
@SuppressWarnings("deprecation")
public class SAXDriver implements Parser {

	private DocumentHandler documentHandler;
	private EntityResolver entityResolver;
	private DTDHandler dtdHandler;
	private ErrorHandler errorHandler;

	public void setLocale(Locale locale) throws SAXException {
		// Messages come from the JDK parser in its own language.
	}

	public void setEntityResolver(EntityResolver resolver) {
		entityResolver = resolver;
	}

	public void setDTDHandler(DTDHandler handler) {
		dtdHandler = handler;
	}

	public void setDocumentHandler(DocumentHandler handler) {
		documentHandler = handler;
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	public void parse(String systemId) throws SAXException, IOException {
		parse(new InputSource(systemId));
	}

	public void parse(InputSource source) throws SAXException, IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, new Forwarder());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** Passes the JDK parser's SAX2 events on as SAX1 events. */
	private class Forwarder extends DefaultHandler {

		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			return entityResolver != null ? entityResolver.resolveEntity(publicId, systemId) : null;
		}

		public void notationDecl(String name, String publicId, String systemId) throws SAXException {
			if (dtdHandler != null) {
				dtdHandler.notationDecl(name, publicId, systemId);
			}
		}

		public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
			if (dtdHandler != null) {
				dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
			}
		}

		public void setDocumentLocator(Locator locator) {
			if (documentHandler != null) {
				documentHandler.setDocumentLocator(locator);
			}
		}

		public void startDocument() throws SAXException {
			if (documentHandler != null) {
				documentHandler.startDocument();
			}
		}

		public void endDocument() throws SAXException {
			if (documentHandler != null) {
				documentHandler.endDocument();
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (documentHandler != null) {
				AttributeListImpl list = new AttributeListImpl();
				for (int i = 0; i < attributes.getLength(); i++) {
					list.addAttribute(attributes.getQName(i), attributes.getType(i), attributes.getValue(i));
				}
				documentHandler.startElement(qName, list);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (documentHandler != null) {
				documentHandler.endElement(qName);
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (documentHandler != null) {
				documentHandler.characters(ch, start, length);
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			if (documentHandler != null) {
				documentHandler.ignorableWhitespace(ch, start, length);
			}
		}

		public void processingInstruction(String target, String data) throws SAXException {
			if (documentHandler != null) {
				documentHandler.processingInstruction(target, data);
			}
		}

		public void warning(SAXParseException e) throws SAXException {
			if (errorHandler != null) {
				errorHandler.warning(e);
			}
		}

		public void error(SAXParseException e) throws SAXException {
			if (errorHandler != null) {
				errorHandler.error(e);
			}
		}

		public void fatalError(SAXParseException e) throws SAXException {
			if (errorHandler != null) {
				errorHandler.fatalError(e);
			}
			throw e;
		}
	}
}
