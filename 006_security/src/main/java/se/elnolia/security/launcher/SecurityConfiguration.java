package se.elnolia.security.launcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * The security configuration as defined within the application
 * configuration file.
 */
class SecurityConfiguration implements ApplicationCacheInterface
{

	private static final Logger logger = Log.getLogger(SecurityConfiguration.class.getName());

	private URL NEAddress;

	private Collection files;
	private Collection commonFiles;
	private Collection referredFiles = null;

	/**
	 * Construct a security configuration from the enclosing
	 * configuration.
	 * 
	 * @param aci The enclosing configuration.
	 * @param properties The property manager.
	 */
	public SecurityConfiguration(ApplicationCacheInterface aci, PropertyManager properties)
	{
		NEAddress = aci.getNEAddress();
		files = new ArrayList();
		commonFiles = new ArrayList();
		Iterator iterator = aci.getApplicationFiles().iterator();
		String value = properties.getString("se.elnolia.security.launcher.ssu_cxc", false);
		if (value == null) { // if this system property does not exist, use CXC1721554 as default.
			value = "CXC1721554";
		}
		List prodNums = Arrays.asList(value);
		// First add all application configuration files in this SS to the newly created SS
		// which belongs to the application to launch
		while (iterator.hasNext())
		{
			ApplicationFileInterface afi = (ApplicationFileInterface)iterator.next();
			if (prodNums.contains(afi.getProductNumber()))
			{
				files.add(afi);
			}
		}
		if (files.size() == 0)
		{
			logger.fine("No security files are specified in application configuration file");
		}
		
		// Then add all common application file in this SS to the newly created SS
		// which belongs to the application to launch.
		// Reflection is used since the method below is an optional extension.
		Collection cand = null;
		Class[] clarr = aci.getClass().getInterfaces();
		for ( int i=0; i<clarr.length; i++ )
			if ( clarr[i].getName().indexOf("ApplicationCacheInterface")!=-1 ) {
				try {
					clarr[i].getMethod( "getCommonApplicationFiles", new Class[] {} );
					cand = aci.getCommonApplicationFiles(); 
					break;
				} catch (NoSuchMethodException ee ) {
    				// If not found the top implements "ApplicationCacheInterface" is not overridden
					// so we have to check if this a ApplicationConfiguration
					if ( aci instanceof ApplicationConfiguration ) {
						try {
					  		aci.getClass().getMethod( "getCommonApplicationFiles", new Class[] {} );
					  		cand = ((ApplicationConfiguration)aci).getCommonApplicationFiles();
					  		break;
						} catch ( NoSuchMethodException e ) {
							// This should not happen
							System.out.println("This should not happen! The class should have conmtained the method!!!");
						}
					}
				}
			}
		
		if ( cand != null ) {
			Iterator iterator2 = cand.iterator();
			while ( iterator2.hasNext() ) {
				ApplicationFileInterface afi = (ApplicationFileInterface)iterator2.next();
				if ( prodNums.contains(afi.getProductNumber()) ) {
					commonFiles.add(afi);
				}
			}
			if (commonFiles.size() == 0) {
				logger.fine("No files are specified in application configuration file as common files");
			}
		}
		
		// Reflection is used since the method below is an optional extension.
		clarr = aci.getClass().getInterfaces();
		for ( int i=0; i<clarr.length; i++ )
			if ( clarr[i].getName().indexOf("ApplicationCacheInterface")!=-1 ) {
				try {
					clarr[i].getMethod( "getConfigurationFiles", new Class[] {} );
				 	referredFiles = aci.getConfigurationFiles(); 
					break;
				} catch (NoSuchMethodException e) {
					// If not found the top implements "ApplicationCacheInterface" is not overridden
					// so we have to check if this a ApplicationConfiguration
					if ( aci instanceof ApplicationConfiguration ) {
						try {
							aci.getClass().getMethod( "getConfigurationFiles", new Class[] {} );
							referredFiles = ((ApplicationConfiguration)aci).getConfigurationFiles();
							break;
						} catch ( NoSuchMethodException ee ) {
						}
					}
				}
			}
	}

	/* (non-Javadoc)
	 * @see se.elnolia.security.launcher.ApplicationCacheInterface#getNEAddress()
	 */
	public URL getNEAddress()
	{
		return NEAddress;
	}

	/* (non-Javadoc)
	 * @see se.elnolia.security.launcher.ApplicationCacheInterface#getSoftwareServers()
	 */
	public URL[] getSoftwareServers()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see se.elnolia.security.launcher.ApplicationCacheInterface#getApplicationFiles()
	 */
	public Collection getApplicationFiles()
	{
		return files;
	}

	/**
	 * Returns the common security files found in the enclosing configuration.
	 * 
	 * see se.elnolia.security.launcher.ApplicationCacheInterface#getCommonApplicationFiles() 
	 */
	public Collection getCommonApplicationFiles()
	{
		return commonFiles;
	}
  
  /**
   * Returns the configuration files of the enclosing configuration.
   * 
   * @return The collection of files
   * 
   * see se.elnolia.security.launcher.ApplicationCacheInterface#getConfigurationFiles()
   */
  public Collection getConfigurationFiles() {
  	  return referredFiles;
  }
}
