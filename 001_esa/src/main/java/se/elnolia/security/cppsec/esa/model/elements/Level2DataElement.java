package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Level2ConfigSettings;
import se.elnolia.security.cppsec.esa.model.Level2Data;
import se.elnolia.security.cppsec.esa.model.Level2Files;
import se.elnolia.security.cppsec.esa.model.SecEnrollmentData;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains different parameters that are used for security on Level2.<br>
 */
public class Level2DataElement extends StackElement implements Level2Data {
    public static final String LEVEL2 = "level2";

    private Level2ConfigSettingsElement level2ConfigSettings = null;
    private Level2FilesElement level2Files = null;
    private SecEnrollmentDataElement secEnrollmentData = null;

    /**
     * This method creates an instance of an element nested by this element.<br>
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    protected StackElement createElement(final String uri, final String localName, final String qName,
        final Attributes attributes) {
        StackElement element = null;

        // Child names match case-insensitively, and a repeated child replaces the earlier one, so
        // only the last is kept. Unknown names return null.
        if (Level2ConfigSettingsElement.LEVEL2CONFIGSETTINGS.equalsIgnoreCase(localName)) {
            element = new Level2ConfigSettingsElement();
            level2ConfigSettings = (Level2ConfigSettingsElement) element;
        } else if (Level2FilesElement.LEVEL2FILES.equalsIgnoreCase(localName)) {
            element = new Level2FilesElement();
            level2Files = (Level2FilesElement) element;
        } else if ("secEnrollmentData".equalsIgnoreCase(localName)) {
            element = new SecEnrollmentDataElement();
            secEnrollmentData = (SecEnrollmentDataElement) element;
        }

        return element;
    }

    /**
     * This method is called to check the consistency for the element and all nested elements.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {

        // All three children are mandatory; a missing one fails before any child's own check runs.
        if (level2ConfigSettings == null || level2Files == null || secEnrollmentData == null) {
            throw new SecurityActivationInputException("The Level2 element is not consistent - "
                + "it must contain the Level2ConfigSettings, Level2Files, and the SecEnrollmentData elements");
        } else {
            // Children are checked in this order, and the first inconsistency is the one thrown.
            level2ConfigSettings.checkConsistency();
            level2Files.checkConsistency();
            secEnrollmentData.checkConsistency();
        }
    }

    @Override
    public Level2ConfigSettings getLevel2Configuration() {
        // Null when the document had no level2ConfigSettings child; checkConsistency rejects that
        // case.
        return level2ConfigSettings;
    }

    @Override
    public Level2Files getFiles() {
        return level2Files;
    }

    @Override
    public SecEnrollmentData getEnrollmentData() {
        return secEnrollmentData;
    }
}
