package se.elnolia.security.cppsec.esa.model;

import se.elnolia.security.cppsec.esa.model.elements.SecConfDataElement;

/**
 * Creates the SecurityConfigurationModel for the content in SecurityConfigurationFile.
 */
public class SecurityConfigurationModelFactory {
	/**
	 * When set, every createModel call returns this shared model and ignores its argument. Setting
	 * it to null restores normal creation.
	 */
	private static SecurityConfigurationModel model;
	
    /**
     * Returns the default model if one is set, otherwise creates a new SecurityConfigurationModel
     * with the given SecConfData as root element.
     * @param root root element of the model.
     * @return the securityConfigurationModel
     */
    public static SecurityConfigurationModel createModel(SecConfDataElement root)
    {
    	// With no default model, each call builds a new model, so two calls never share an
    	// instance.
    	if(model == null){
    		return new SecurityConfigurationModelImpl(root);
    	}
    	return model;
    }

    /**
     * Change the SecurityConfigurationModel.
     * @param model the SecurityConfigurationModel
     */
    public static void setDefaultModel(SecurityConfigurationModel model){
    	SecurityConfigurationModelFactory.model = model;
    }

    private SecurityConfigurationModelFactory() {}
}
