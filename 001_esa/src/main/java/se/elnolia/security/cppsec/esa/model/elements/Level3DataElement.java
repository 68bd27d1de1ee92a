package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Level3ConfigSettings;
import se.elnolia.security.cppsec.esa.model.Level3Data;
import se.elnolia.security.cppsec.esa.model.Level3Files;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains different parameters that are used for security on Level3.<br>
 */
public class Level3DataElement extends StackElement implements Level3Data {
    public static final String LEVEL3 = "level3";

    private Level3ConfigSettingsElement level3ConfigSettings = null;
    private Level3FilesElement level3Files = null;

    /**
     * This method creates an instance of an element nested by this element.<br>
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    @Override
    protected StackElement createElement(final String uri, final String localName, final String qName,
                                         final Attributes attributes) {
        StackElement element = null;

        // Child names match case-insensitively, and a repeated child replaces the earlier one.
        // Unknown names return null.
        if (Level3ConfigSettingsElement.LEVEL3CONFIGSETTINGS.equalsIgnoreCase(localName)) {
            element = new Level3ConfigSettingsElement();
            level3ConfigSettings = (Level3ConfigSettingsElement) element;
        } else if (Level3FilesElement.LEVEL3FILES.equalsIgnoreCase(localName)) {
            element = new Level3FilesElement();
            level3Files = (Level3FilesElement) element;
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

        // Both children are required; settings are checked before files, and the first
        // inconsistency is the one thrown.
        if (level3ConfigSettings == null || level3Files == null) {
            throw new SecurityActivationInputException("The Level3 element is not consistent - it must contain "
                + "the Level3ConfigSettings and the Level3Files elements");
        }

        level3ConfigSettings.checkConsistency();
        level3Files.checkConsistency();
    }

    @Override
    public Level3ConfigSettings getLevel3Configuration() {
        // Null when the document had no level3ConfigSettings child; checkConsistency rejects that
        // case.
        return level3ConfigSettings;
    }

    @Override
    public Level3Files getFiles() {
        return level3Files;
    }
}
