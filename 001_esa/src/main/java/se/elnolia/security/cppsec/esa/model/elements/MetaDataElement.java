package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.MetaData;
import se.elnolia.security.cppsec.esa.model.util.EsaDateHelper;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains attribute with information about when the certificate was created (creationTime),
 * until when the certificate is valid (notValidAfter), and a logical name for the certificate (logicalName).<br>
 */

public class MetaDataElement extends StackElement implements MetaData {
    private static final String CREATION_TIME = "creationTime";
    private static final String NOT_VALID_AFTER = "notValidAfter";
    private static final String LOGICAL_NAME = "logicalName";


    public static final String METADATA = "metaData";

    private String creationTime;
    private String notValidAfter;
    private String logicalName;

    /**
     * This method retrieves nested attributes.<br>
     *
     * @param attributes
     * @throws SecurityActivationInputException
     */
    @Override
    protected void fetchAttributes(final Attributes attributes) throws SecurityActivationInputException {
        // All three attributes are read in this order and then validated together.
        creationTime = super.getRequiredAttribute(attributes, CREATION_TIME);
        notValidAfter = super.getRequiredAttribute(attributes, NOT_VALID_AFTER);
        // logicalName gets no format check beyond being required.
        logicalName = super.getRequiredAttribute(attributes, LOGICAL_NAME);
        // Validation runs straight after reading, so badly formed times are rejected while the
        // element is parsed.
        validateAttributes();
    }

    /**
     * This method validates the attributes for the class.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    protected void validateAttributes() throws SecurityActivationInputException {
        // Both times must pass EsaDateHelper.checkDateAndTime, with creationTime checked first.
        // The two values are never compared with each other.
        if (!EsaDateHelper.checkDateAndTime(creationTime)) {
            throw new SecurityActivationInputException("MetaData attribute " + CREATION_TIME
                + " is not valid - " + creationTime);
        }

        if (!EsaDateHelper.checkDateAndTime(notValidAfter)) {
            throw new SecurityActivationInputException("MetaData attribute " + NOT_VALID_AFTER
                + " is not valid - " + notValidAfter);
        }
    }

    /**
     * Return the creationTime for the certificate.<br>
     *
     * @return The creationTime for the certificate.
     */
    @Override
     public String getCreationtime() {
        // Returned as the raw attribute string, not parsed into a date.
        return creationTime;
    }

    /**
     * Return the logicalName for the certificate.<br>
     *
     * @return The logicalName for the certificate.
     */
    @Override
    public String getLogicalName() {
        return logicalName;
    }

    /**
     * Return the notValidAfter for the certificate.<br>
     *
     * @return The notValidAfter for the certificate.
     */
    @Override
        public String getNotValidAfter() {
        return notValidAfter;
    }

}
