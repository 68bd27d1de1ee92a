package se.elnolia.security.cppsec.esa.model;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;

/**
 * Handles the content in SecurityConfigurationFile.
 */
public interface SecurityConfigurationModel
{
    /**
     * Returns the secConfData element in the SecurityConfigurationFile.
     * @return the secConfData
     */
	SecConfData getRoot();
	
    /**
     * Checks the consistency of the data.
     * @throws SecurityActivationInputException Thrown if the data is not consistent.
     */
	void checkConsistency() throws SecurityActivationInputException;
}
