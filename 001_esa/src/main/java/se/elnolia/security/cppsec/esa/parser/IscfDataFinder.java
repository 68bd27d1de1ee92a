/*
 * Parses an XML configuration file into a SecurityConfigurationModel. A SAX reader streams the
 * file and sends each event to an IscfEventHandler, which builds the element tree as it goes.
 * After parsing finishes, the model is taken from that handler.
 */
package se.elnolia.security.cppsec.esa.parser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.ParserFactory;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.SecurityConfigurationModel;

public class IscfDataFinder {

    protected XMLReader createParser() throws ClassCastException,
            ClassNotFoundException, IllegalAccessException, InstantiationException {
        // ParserFactory loads the named SAX1 driver class by reflection, which is why the
        // reflection exceptions are declared. ParserAdapter wraps it so the SAX2 XMLReader
        // interface and its content handler can be used.
        final Parser parser = ParserFactory.makeParser("com.microstar.xml.SAXDriver");
        XMLReader xmlreader = new ParserAdapter(parser);

        // Resolve every external entity to empty content
        xmlreader.setEntityResolver(new EntityResolver(){

            public InputSource resolveEntity (String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        }
        );

        return xmlreader;
    }

    public SecurityConfigurationModel createModel(final String filename) throws SecurityActivationInputException {
        IscfEventHandler contentHandler = new IscfEventHandler();
        FileInputStream in = null;
        try {
            // Any failure here is wrapped in one SecurityActivationInputException that names the
            // file. This covers creating the parser, opening the file and a SAXException raised by
            // the handler.
            XMLReader reader = createParser();
            reader.setContentHandler(contentHandler);
            in = new FileInputStream(filename);
            reader.parse(new InputSource(in));
        } catch(Exception e) {
            throw new SecurityActivationInputException(
                    "Failed to parse file " + filename, e);
        } finally {
            // in stays null if opening the file failed, so only a stream that was opened gets
            // closed. An error from close is ignored and cannot replace the parse outcome.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // This is null if the document had no secConfData element.
        return contentHandler.getModel();
    }
}
