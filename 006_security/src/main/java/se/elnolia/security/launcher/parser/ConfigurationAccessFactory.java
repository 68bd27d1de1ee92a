package se.elnolia.security.launcher.parser;

/**
 * 
 * The parsing of the fileComponent can be made once in a
 * ConfiguratioAccessImpl class and thereafter it can be used for many
 * purposes (i.e many different data items) without performing a new parse
 * for every item.
 * 
 *
 */
public class ConfigurationAccessFactory {

	/**
	 * Creates a ConfigurationAccess for the given XML content. 
	 * 
	 * @param fileContent arg1
	 * @return ConfigurationAccess 
	 * 		ConfigurationAccess, access to parameters value in a xml-file. 
	 */
	
	public static ConfigurationAccess getConfigurationAccess(String fileContent) 
	{
		// Every call builds a new ConfigurationAccessImpl with its own parser, so nothing parsed
		// is shared between calls.
		return new ConfigurationAccessImpl(fileContent);
	}	
	
	/**
	 * Creates a ConfigurationAccess for the given XML content. 
	 * 
	 * @param fileContent arg1
	 * @return ConfigurationAccess 
	 * 		ConfigurationAccess, access to parameters value in a xml-file. 
	 */
	
	public static ConfigurationAccess getConfigurationAccess(String fileContent, boolean partial) 
	{
		// With partial true, every query parses the whole content again and keeps only the
		// requested element.
		return new ConfigurationAccessImpl(fileContent, partial);
	}

	public static ConfigurationAccess getConfigurationAccess() 
	{
		// Queries throw ParserInputEmptyException until content has been set.
		return new ConfigurationAccessImpl();
	}

}
