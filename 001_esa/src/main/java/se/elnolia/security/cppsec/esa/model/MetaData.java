package se.elnolia.security.cppsec.esa.model;

/**
 * Encapsulates the metadata content in SecurityConfigurationFile.
 */
public interface MetaData 
{
    /**
     * Gets the creationTime.
     * @return the creationTime
     */
	String getCreationtime();

    /**
     * Gets the notValidAfter.
     * @return the notValidAfter
     */
	String getNotValidAfter();

    /**
     * Gets the logicalName.
     * @return the logicalName
     */
	String getLogicalName();
	
}
