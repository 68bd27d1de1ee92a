package se.elnolia.security.cppsec.esa.model;

import java.util.List;

/**
 * Encapsulates the Level 2 files content e.g. corbaPeerCerts in SecurityConfigurationFile.
 */
public interface Level2Files
{
    /**
     * Returns the list of corbaPeer certFiles.
     *
     * @return list of corbaPeer certFiles. 
     */
	List getCorbaPeerCerts();
}
