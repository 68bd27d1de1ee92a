package se.elnolia.security.launcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import se.elnolia.security.launcher.cache.CachedApplication;
import se.elnolia.security.launcher.cache.CachedFile;
import se.elnolia.security.launcher.util.Log;

/**
 * This class knows how to create a classloader and initiate the application.
 *
 */

class ApplicationFactory
{
    private static Logger logger = Log.getLogger(ApplicationFactory.class.getName());

    /**
     * Shared by all factories; numbers the thread groups in launch order.
     */
    static int launchedApplications = 0;
    VersionedLauncherInterface launcher;
    /* The ClassLoader that is created for all applications that implement the MetaLauncher Interface */
    ApplicationClassLoader theCommonClassLoader = null;
    ApplicationClassLoader theCommonSecurityClassLoader = null;
    private LauncherEventDispatcher launcherEventDispatcher = null;
    
    public ApplicationFactory(VersionedLauncherInterface _launcher)
    {
	launcher = _launcher;
    }

    public Launchable createApplication(ApplicationConfiguration emp,
    					boolean is_application,
					CachedApplication[] cachedApps,
					Properties configProps,
					Launchable owner, 
 					ClassLoader parentClassLoader) throws LauncherException
    {
	// First we create a classloader for the new application and then we start up the thread which is responsible
	// for running the application

        ClassLoader cl = parentClassLoader;
        ApplicationClassLoader applicationClassLoader = createClassLoader(cachedApps, cl, false);

	if (launcherEventDispatcher == null) {
	    launcherEventDispatcher = new LauncherEventDispatcher();
	    launcherEventDispatcher.push(launcherEventDispatcher);
    }

	// Cloned so the merge below leaves the configuration's own Properties unchanged. Keys in
	// configProps override those of the configuration.
	Properties applicationParameters = (Properties)emp.getApplicationParameters().clone();     // Add parameters from configuration file to set          
        applicationParameters.putAll(configProps);     // Add parameters from object to above set    

	ApplicationWrapper applicationWrapper = new ApplicationWrapper(applicationClassLoader, emp, is_application,
					        		     applicationParameters.getProperty("hostname"),
					        		     applicationParameters,
						        		launcher,
										owner);
	// For example, the third launch of an application named Editor gets the group "Editor-3".
	String threadGroupName = emp.getApplicationName() + '-' + ++launchedApplications;
	ThreadGroup threadGroup = new ThreadGroup(threadGroupName);
	Thread newThread = new Thread(threadGroup, applicationWrapper);
	newThread.start();
	// Blocks until the new thread has created the application instance, or returns null if that
	// failed.
	return applicationWrapper.getInstance();
    }

    /**
     * Creates the class loader for an application. The common jar files are added to the
     * common class loader and the application jar files get a class loader of their own.
     * @param useCommonClassLoader - if set then both the common and the application jar files
     * are added to the common security class loader, which is returned
     */
    public ApplicationClassLoader createClassLoader(CachedApplication []cachedApps,ClassLoader parentClassLoader,boolean useCommonClassLoader) throws LauncherException
    {
	ApplicationClassLoader applicationClassLoader= null;
	ClassLoader securityClassloader = null;
	URL[] commonUrls = new URL[0];
	URL[] urls = new URL[0];
	// cachedApps[1] holds the common files and cachedApps[0] the application files, so the array
	// needs at least two entries.
	Iterator i = cachedApps[1].iterator();
	Vector jarfiles = new Vector();
	while (i.hasNext())
	{
	    CachedFile file = (CachedFile)i.next();
            logger.finest(file.getFileName());
	    try
	    {
		jarfiles.add(new URL("file", "", file.getFileName()));
	    } catch (MalformedURLException e)
	    {
		throw new LauncherException(e);
	    }
	}
	    
	commonUrls = (URL[])jarfiles.toArray(new URL[0]);
	i = cachedApps[0].iterator();

	jarfiles = new Vector();
	while (i.hasNext())
	{
		CachedFile file = (CachedFile)i.next();
		logger.finest(file.getFileName());
	    try
	    {
		jarfiles.add(new URL("file", "", file.getFileName()));
	    } catch (MalformedURLException e)
	    {
		throw new LauncherException(e);
	    }
	}
	    
	URL[] applicationUrls = (URL[])jarfiles.toArray(new URL[0]);

	// Only in this mode does urls get filled: common jars first, then application jars. With 2
	// common and 3 application jars, urls has 5 entries and the application jars sit at indexes
	// 2–4. Otherwise urls stays empty and the security loader gains nothing.
	if (useCommonClassLoader) {
	    urls = new URL[commonUrls.length+applicationUrls.length];
	    int index = 0;
	    for (int x=0; x < commonUrls.length; x++) {
		urls[index++] = commonUrls[x];
	    }
	    // index already equals commonUrls.length here, so x - commonUrls.length runs from 0 to the
	    // last application URL.
	    for (int x=index; x < commonUrls.length+applicationUrls.length; x++) {
		urls[index++] = applicationUrls[x-commonUrls.length];
	    }
	}
	ClassLoader launcherClassLoader = parentClassLoader;
	
	// The security loader is created on the first call in either mode, with this class's loader as
	// its parent.
	if (theCommonSecurityClassLoader == null) {           
	    theCommonSecurityClassLoader = new ApplicationClassLoader(urls, getClass().getClassLoader(), LauncherInterface.class.getClassLoader());
	}
	else {		
	    theCommonSecurityClassLoader.addURLs(urls);   
	}
	

	if (useCommonClassLoader) {	    
	    securityClassloader = theCommonSecurityClassLoader;
	    applicationClassLoader = (ApplicationClassLoader)securityClassloader;
	}    
	else {
	    securityClassloader = theCommonSecurityClassLoader;	
	 				
	    // A parent equal to the launcher's own loader marks a top-level launch. That launch puts
	    // the shared common loader between the security loader and the application. A nested
	    // launch only adds its common jars to the existing common loader and uses the given
	    // parent.
	    if (parentClassLoader.equals(getClass().getClassLoader())) {	
               // First we need to create a common classloader for all applications which enables them to communicate
               try
               {
                  if (theCommonClassLoader == null)
                  {
                     theCommonClassLoader = new ApplicationClassLoader(commonUrls, securityClassloader, LauncherInterface.class.getClassLoader());
                  }
                  else
                  {
	             theCommonClassLoader.addURLs(commonUrls);
                  }
		  launcherClassLoader = theCommonClassLoader;
               } catch (Exception ex)
               {
                  // On failure the application loader falls back to parentClassLoader as its
                  // parent.
                  System.out.println("Exception when creating common classloader "+ex.getMessage());
                  ex.printStackTrace();
               }
	    } 
	    else {

		if (theCommonClassLoader != null) {		
		    theCommonClassLoader.addURLs(commonUrls);
		}
		else {
		    logger.severe("The common class loader should have been created by now!!!");
		}
		launcherClassLoader = parentClassLoader;
	    }
  	    // Each application gets a loader of its own, so applications share classes only through
  	    // the common and security loaders.
  	    applicationClassLoader = new ApplicationClassLoader(applicationUrls, launcherClassLoader, LauncherInterface.class.getClassLoader()); 	   

	}
	return applicationClassLoader;
    }

}
