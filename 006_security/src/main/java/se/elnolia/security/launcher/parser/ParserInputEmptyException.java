package se.elnolia.security.launcher.parser;

/**
 * Thrown when there is no XML content to parse.
 */
public class ParserInputEmptyException extends ParserException {

    private static final long serialVersionUID = -2613957310493744315L;

    public ParserInputEmptyException() {
        super("The XML input is empty");
    }
}
