/*
 * Holds an encrypted payload together with its PBKDF2 salt and iteration count. The salt and count
 * are read as required attributes and validated as soon as they are fetched. The payload text
 * comes from the inherited value field and is checked only later, by checkConsistency. The getters
 * return the salt and content as strings and the iteration count parsed again as an Integer.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;
import se.elnolia.security.cppsec.esa.parser.StackElement;

public class EncryptedContentElement extends StackElement implements EncryptedContent {

    private static final String PBKDF2_SALT = "PBKDF2salt";

    private static final String PBKDF2_ITERATION_COUNT = "PBKDF2iterationCount";

    public static final String ENCRYPTEDCONTENT = "encryptedContent";

    private String PBKDF2_salt;

    /**
     * Kept as the raw attribute text. validateAttributes has already proven that it parses, so the
     * getter's second parse succeeds after a successful fetch.
     */
    private String PBKDF2_iterationCount;

    protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {

        PBKDF2_salt = super.getRequiredAttribute(attributes, PBKDF2_SALT);
        PBKDF2_iterationCount = super.getRequiredAttribute(attributes, PBKDF2_ITERATION_COUNT);

        validateAttributes();

    }

    protected void validateAttributes() throws SecurityActivationInputException {

        int iterationCount = 0;

        // Any parse failure, such as "abc" or "1e4", is wrapped together with the offending text
        // and the original cause.
        try {
            iterationCount = Integer.parseInt(PBKDF2_iterationCount);
        } catch (Throwable th) {
            throw new SecurityActivationInputException("attribute " + PBKDF2_ITERATION_COUNT + " in EncryptedContent is invalid - " + PBKDF2_iterationCount, th);
        }

        // Counts below 1000 are rejected: "999" fails and "1000" passes.
        if (!(iterationCount >= 1000)) {
            throw new SecurityActivationInputException("attribute " + PBKDF2_ITERATION_COUNT + " in EncryptedContent is not >= 1000- " + PBKDF2_iterationCount);
        }

    }

    public void checkConsistency() throws SecurityActivationInputException {

        // Both null and the empty string count as having no value.
        if ((value == null) || (value.equals(""))) {
            throw new SecurityActivationInputException("EncryptedContent element is not consistent - must specify a value");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EncryptedContent#getPBKDF2_salt()
     */
    public String getPBKDF2_salt() {
        return PBKDF2_salt;
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EncryptedContent#getPBKDF2_iterationCount()
     */
    public Integer getPBKDF2_iterationCount() {
        // Parses the stored text again on each call instead of caching an int.
        return Integer.valueOf(PBKDF2_iterationCount);
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.elnolia.security.cppsec.esa.model.EncryptedContent#getContent()
     */
    public String getContent() {
        return value;
    }
}
