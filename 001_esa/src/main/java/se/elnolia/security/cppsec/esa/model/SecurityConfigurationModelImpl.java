package se.elnolia.security.cppsec.esa.model;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.elements.SecConfDataElement;

/**
 * Handles the content in SecurityConfigurationFile.
 */
public class SecurityConfigurationModelImpl implements SecurityConfigurationModel 
{

    /**
     * The secConfDataElement element.
     */
	private SecConfDataElement secConfDataElement;


    /**
     * Creates the SecurityConfigurationModel and uses the SecConfData as root element.
     * @param secConfDataElement root element of the model.
     */
    public SecurityConfigurationModelImpl(SecConfDataElement secConfDataElement)
    {
        // The element is stored as given. A null element is accepted here; getRoot then returns
        // null and checkConsistency throws NullPointerException.
        this.secConfDataElement = secConfDataElement;
    }
    
    /**
     * Returns the secConfData element in the SecurityConfigurationFile.
     * @return the secConfData
     */
    public SecConfData getRoot()
    {
        // This returns the very object the model holds, so changes made through it are seen by
        // checkConsistency.
        return secConfDataElement;
    }

    /**
     * Checks the consistency of the data.
     * @throws SecurityActivationInputException Thrown if the data is not consistent.
     */
	public void checkConsistency() throws SecurityActivationInputException 
	{
		secConfDataElement.checkConsistency();
	}


}
