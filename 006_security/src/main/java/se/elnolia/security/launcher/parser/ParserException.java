package se.elnolia.security.launcher.parser;

/**
 * Exception used when errors are encourred in parsing XML file.
 * 
 * ParserException is wrapper class for Exception classes that might be thrown 
 * when doing XML parsing.
 */
public class ParserException extends Exception {

    /**
     * A fixed id keeps serialized instances readable across builds while the class stays
     * compatible.
     */
    private static final long serialVersionUID = -5178840213094475166L;

    /**
     * Constructor that creates  an ParserException reusing an existing exception type.
     * 
     * @param errMsg - a text describing the corresponding error.
     * @param th - the exception that generated this ParserException.
     */
    public ParserException(String errMsg, Throwable th) {
        // Keeps both a custom message and the original cause.
        super(errMsg, th);
    }

    /**
     * Constructor that creates  an ParserException using an error message.
     * 
     * @param errMsg - a text describing the corresponding error.
     */
    public ParserException(String errMsg) {
        super(errMsg);
    }

    /**
     * Constructor that creates  an ParserException using an generated exception
     * 
     * @param th - the exception that generated this ParserException
     */
    public ParserException(Throwable th) {
        // Wraps the SAX, I/O and parser configuration exceptions raised by ParseXml. The message
        // becomes the cause's toString().
        super(th);
    }

}
