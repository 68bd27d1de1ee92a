package se.elnolia.security.launcher.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ParseXml parses the input file in SAX parser option and handles all incoming
 * events.
 */

class ParseXml
{
 
   /**
    * In total mode, this handler holds every element of the document across all later parse calls.
    */
   MyHandler handler = new MyHandler();
   /**
    * Each instance gets its own factory, configured once.
    */
   SAXParserFactory factory = newFactory();
   SAXParser saxParser;
   boolean fileWasParsed = false;
   boolean partial = false;
   InputSource inputSourceForTotalParsing;
   String inputForParsing;

   /**
    * It is possible to parse the input in filecontent in two ways:
    * 
    * Either the whole file is parsed at first call and subsequentt calls
    * retrieve the elements from the parsed file.
    * 
    * If the file is very large, this may take some time and memory.
    * 
    * The other way is to parse the file on each call and collect only the
    * element that is wanted.
    **/
   ParseXml () 
   {
     fileWasParsed = false;
     partial=false;
     inputForParsing = null;
   }
   
   /**
    * With part true, every parse call reads the whole string again.
    */
   ParseXml (boolean part, String input)
   {
        partial=part;
        inputForParsing = input;
        fileWasParsed = false;
   }
   
   /**
    * The InputSource wraps a reader that can be consumed once, so total mode parses it once and
    * answers later calls from the cache.
    */
   ParseXml (InputSource input)
   {
     inputSourceForTotalParsing = input;
     partial=false;
     fileWasParsed = false;
   }

   /**
    * Creates the parser factory with external entity resolution turned off.
    */
   private static SAXParserFactory newFactory()
   {
     SAXParserFactory saxFactory = SAXParserFactory.newInstance();
     try
      {
        // With external general and parameter entities off, the parser does not load outside
        // content that the document refers to. If the parser rejects either feature, its defaults
        // stay.
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
       catch (ParserConfigurationException | SAXException e)
      {
        // The parser does not support these features; keep its defaults.
      }
     return saxFactory;
   }
   
   /**
    * Parses the input data in iod method when request is made. 
    * 
    * @param elementname name of element.
    * @return ArrayList A collection of data for this element.
    */
   ArrayList parse(String elementName) throws ParserException {
    //Specific parser version for a partial parse of a large file.

    if (partial)
     { 
      // A fresh handler on each call keeps results from an earlier element name out of this call's
      // result.
      handler = new MyHandler(partial);
      try 
      {
      saxParser = factory.newSAXParser();
     
      // Set before parsing so that startElement records only elements with this name.
      handler.setElementName(elementName);
      saxParser.parse(new InputSource(new StringReader(inputForParsing)), handler);      
      
      return handler.getResult();
     } 
      catch (SAXException e) { throw new ParserException(e);}
       catch (IOException e) { throw new ParserException(e); }
        catch (ParserConfigurationException e) {throw new ParserException(e);}
        catch (NullPointerException e) {e.printStackTrace();}
     }
    else
       if (!fileWasParsed)
         {
         //Specific parser version for a total parse of a small file. 
           parseAll(inputSourceForTotalParsing);
           // The flag is set only after parseAll returns without throwing.
           fileWasParsed = true;
        }
     // This returns the handler's own list, not a copy, so changes made by a caller show up in
     // later calls for the same name.
     return handler.getElement(elementName);   
    }

   /**
    * Parses the whole input and stores all elements in the handler.
    * 
    * @param input
    *            the XML input to parse.
    */
    void parseAll(InputSource input) throws ParserException
    {
     try 
      {
         saxParser = factory.newSAXParser();
         saxParser.parse(input, handler);
      } 
       catch (SAXException e) { throw new ParserException(e);}
        catch (IOException e) { throw new ParserException(e); }
        catch (ParserConfigurationException e) {throw new ParserException(e);}
        catch (NullPointerException e) {e.printStackTrace();}
    }


    /**
     * My own handler class answers the messages from SAX parser.
     */
    static class MyHandler extends DefaultHandler {
        ArrayList partialResult;
        Hashtable theParsedFile;
        String elementName = null;

        /**
         * Constructor allocates a Hashtable for the whole file. Elements are
         * stored in collections under the element name as key. Attributes of
         * element are stored in a collection, each in a NameValue class.*
         */
        public MyHandler() {
         // Total mode: element name maps to a list with one attribute list per occurrence.
         theParsedFile = new Hashtable();
        }

        /**
         * Constructor allocates an ArrayList for a partial parsing of the file.
         * Elements found are stored in collections, each attribute in a
         * NameValue class.
         * 
         * @param partial
         *            = true
         */
        MyHandler(boolean partial) {
            // Only a partial handler gets a result list. With false, both partialResult and
            // theParsedFile stay null.
            if (partial)
                partialResult = new ArrayList(20);

        }

        /**
         * Gets the collection for name that is given. Stored as name-collection
         * pairs of HashTables.
         * 
         * @param name
         *            name of collection to get.
         * @return Collection for this element. Consists of NameValue objects.
         */
        ArrayList getElement(String name) {
            // An unknown name gets a new empty list, which is not stored.
            ArrayList o = (ArrayList) theParsedFile.get(name);
            if (o == null)
                return new ArrayList(20);

            return o;
        }

        /**
         * Method to indicate to the handler that this is a Partial parse.
         */
        void setElementName(String n) {
            elementName = n;
        }

        /**
         * Starts the process.
         */
        public void startDocument() {

        }

        /**
         * ends the process.
         */
        public void endDocument() {

        }

        /**
         * Get a message that a startelement is encountered. The QName argument
         * is used as element name.
         */
        public void startElement(String namespaceuri, String lname,
                String qname, Attributes attr) throws SAXException {

            // Each element occurrence gets its own attribute list.
            ArrayList attlist = new ArrayList(10);
            ArrayList elemlist = null;
            String locname;

            // A null elementName means total mode and every element is recorded. Otherwise only
            // elements whose qualified name matches are recorded.
            if (elementName == null || elementName.equals(qname)) {
                if (attr != null) {
                    int noOfAttr = attr.getLength();
                    for (int i = 0; i < noOfAttr; i++) 
                    {
                        // When the parser reports no local name, as without namespace awareness,
                        // the qualified name is used as the attribute name.
                        locname = attr.getLocalName(i);
                        if ("".equals(locname)) {
                            locname = attr.getQName(i);
                        }
                        attlist.add(new NameValue(locname, attr.getValue(i)));
                    }

                    // Hashtables with collections, every collection is tied to
                    // an element name which is the key.
                    // Inside the collection every new element will add their
                    // attributes as name,value pair.
                    if (elementName == null) {
                        // Example: two <F a="1"/> elements give F -> [[a=1], [a=1]].
                        elemlist = (ArrayList) theParsedFile.get(qname);
                        if (elemlist == null)
                            //it was not in the list so it must be first time.
                            elemlist = new ArrayList(20);

                        elemlist.add(attlist);
                    } else
                        //create collection for partial parsing.
                        partialResult.add(attlist);

                }
                // The list fetched above is the one put back, so earlier occurrences of the
                // element are kept, not replaced.
                if (elementName == null)
                   {
                    //put it in the table, if it already exists it is overwritten.
                   
                      theParsedFile.put(qname, elemlist);
              
                   }
            } ;


        }

        /**
         * Get a message that a endelement is encountered.
         */
        public void endElement(String namespaceuri, String lname, String qname)
                throws SAXException {

        }

        /**
         * Receive a message about a error in the parsing file.
         */
        public void error(SAXParseException e) throws SAXException {

            String message = "Error in file \"" + e.getSystemId() + "\""
                    + ", line #" + e.getLineNumber() + ": " + e.toString();
            if ("file:H:/xmlTest.xml".equals(e.getSystemId())) {
                throw new SAXException(message);
            }
        }

        /**
         * Receive a message about a warning in the parsing file.
         */
        public void warning(SAXParseException e) {
        }

        /**
         * Receive a message about a fatal error in the parsing file.
         */

        public void fatalError(SAXParseException e) throws SAXException {
            // File and line go into the message, and parse wraps the SAXException in
            // ParserException.
            String message = "Fatal Error in file \"" + e.getSystemId() + "\""
                    + ", line #" + e.getLineNumber() + ": " + e.toString();
            throw new SAXException(message);
        }

        /**
         * Method to return result.
         */
        ArrayList getResult() {
            // Null unless the handler was built for partial parsing.
            return partialResult;
        }

    }

}
