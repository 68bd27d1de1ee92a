package se.elnolia.security.cppsec.esa.model;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;

/**
 * Encapsulates the SecConfData content in SecurityConfigurationFile.
 */
public interface SecConfData 
{
    /**
     * Gets the fileFormatVersion.
     *
     * @return The FileFormatVersion.
     */
	String getFileFormatVersion();

    /**
     * Gets the metaData.
     *
     * @return The MetaData.
     */
	MetaData getMetaData();
	
    /**
     * Gets the securityData.
     *
     * @return The SecurityData.
     */
	SecurityData getSecurityData();
	
    /**
     * Gets the ipsecData.
     *
     * @return The IpSec.
     */
	IpSec getIpSecData();

    /**
     * Gets the validators.
     *
     * @return Validators.
     */
	Validators getValidators();
	
    /**
     * Checks the consistency of the data.
     * @throws SecurityActivationInputException Thrown if the data is not consistent.
     */
	void checkConsistency() throws SecurityActivationInputException;

}
