package se.elnolia.security.launcher;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedApplication;
import se.elnolia.security.launcher.cache.CachedJarFile;
import se.elnolia.security.launcher.cache.StubbedVerifyListener;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.emnotification.EmEventInterface;
import se.elnolia.security.launcher.emnotification.EmNotificationListenerInterface;
import se.elnolia.security.launcher.emnotification.EmNotificationService;
import se.elnolia.security.launcher.emnotification.EmNotificationServiceInterface;
import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * The notification methods only delegate to emNotificationService; everything else works on the
 * two configuration maps and the splash, security and meta-launcher fields below.
 */
public class Launcher implements VersionedLauncherInterface, 
	EmNotificationServiceInterface,
	LauncherInterface.RevLATEST {
    
    /**
     * Scheme that runApplicationOrResource joins with PROTOCOL_ADDRESS_DIVIDER, the hostname and
     * the path to form the NE URL.
     */
    private static final String HTTP = "http";
	
	private static final String PROTOCOL_ADDRESS_DIVIDER = "://";
	/**
	 * Argument keys under which the resolved host and port are written back. PROPERTY_PORT is also
	 * read first as the caller's port override.
	 */
	private static final String PROPERTY_ADDRESS = "address";
	private static final String PROPERTY_PORT = "httpPort";
	/**
	 * Default used when the port argument is missing. It parses to -1, the same value URL.getPort
	 * reports when no port is present, so both cases fall through to the scheme default.
	 */
	private static final String PROPERTY_NO_PORT_SUPPLIED = "-1";
	/**
	 * System property holding the local IP address used towards the NE. setCallBackAddress sets
	 * it, and it is not resolved again while it is non-empty.
	 */
	private static final String POA_CALLBACK_ADDRESS = "OAIAddr";

    private static Logger logger = Log.getLogger(Launcher.class.getName());

    /**
     * Source of the cache directory name and of the names of the security system properties. The
     * constructor obtains it from this class's own loader.
     */
    private PropertyManager pm;

    /**
     * Running top-level applications mapped to their ApplicationConfiguration. When onExit leaves
     * this map empty, all resources are exited and the launcher quits.
     */
    private HashMap /*Application, ApplicationConfiguration*/ applicationConfigurations;
    /**
     * Running resources mapped to their configuration. runResource refuses to launch while the
     * application map is empty.
     */
    private HashMap /*Resource, ApplicationConfiguration*/ resourceConfigurations;
    private ApplicationFactory applicationFactory = null;
    private MetaLauncherInterface metaLauncher = null;
    private String manifestVersion = "";
    private String manifestCxc = "";
    /**
     * Loader for the security jars. It is created on the first security-enabled launch and reused
     * afterwards for login and for credential release in onExit.
     */
    private ApplicationClassLoader securityClassLoader = null;
    /**
     * Package-visible shared splash window. closeSplash clears it only when this launcher is its
     * updater.
     */
    SplashWindow splashWindow = null;
    private ErrorDialog errorDialog = null;
    /**
     * The login context and its login method are resolved reflectively once. The method is then
     * invoked again on every security-enabled launch.
     */
    private Object theLoginContext = null;
    private Method theLoginMethod = null;
    /**
     * Limits the warning about an empty SLS URL to the first occurrence. A null SLS URL warns on
     * every call.
     */
    private boolean prepareSecurityFirstTime = true;

    private EmNotificationService emNotificationService = new EmNotificationService();

    /**
     * Package-private, so instances come from getInstance or same-package code. The maps exist
     * before setProductAndVersion reads the jar manifest, and chmodMe then makes the launcher jar
     * world-readable.
     */
    Launcher() {
	pm = PropertyManager.getInstance(this.getClass().getClassLoader());
	applicationConfigurations = new HashMap();
	resourceConfigurations = new HashMap();
	setProductAndVersion();
	chmodMe();
    }
    
    /**
     * Only top-level applications count; a running resource gives false.
     */
    public synchronized boolean runsApp(Launchable app) {
	return applicationConfigurations.containsKey(app);
    }
    
    /**
     * Looks in applications first, then resources. Returns null for a null or unknown app.
     */
    public URL getNEAddress(Launchable app) {
	ApplicationConfiguration ac = getApplOrResourceConfiguration(app);
	if(null == ac) {return null;}
	return ac.getNEAddress();
    }

    /**
     * Loads Launcher through the given loader and instantiates it with the no-argument
     * constructor. The cast succeeds only when cl resolves the name to the same class this code
     * links against. Otherwise the ClassCastException is caught like any other failure, logged,
     * and null is returned.
     */
    public static Launcher getInstance(ClassLoader cl) {
	try {
		Class c = cl.loadClass("se.elnolia.security.launcher.Launcher");
		return (Launcher)c.newInstance();
	} catch (Exception e) {
		logger.warning(e.getMessage());
		return null;
	}
    }

    /**
     * Lazily creates the single factory bound to this launcher. It is reached only from
     * runApplicationOrResource, directly or through prepareForSecurity, so this object's lock is
     * always held here.
     */
    private ApplicationFactory getFactory() {
	if(applicationFactory == null) {
	    applicationFactory = new ApplicationFactory(this);
	}
	return applicationFactory;
    }

    /**
     * The meta launcher is optional. With none set, onExit ends the JVM and setExceptionHandler
     * forwards nothing.
     */
    public void setMetaLauncher(MetaLauncherInterface ml) {
	logger.fine("setMetaLauncher called; version=" + getVersion());
	this.metaLauncher = ml;
    }

    /**
     * 
     * @param application
     * @param ac
     * @param isApplication true if application is started as an application, false if as resource
     */
    void putApplicationconfiguration(Launchable application, ApplicationCacheInterface ac, boolean isApplication) {
		// The cast requires ac to be an ApplicationConfiguration; any other implementation throws
		// ClassCastException. A second put for the same Launchable replaces the earlier
		// configuration.
		if(isApplication) {
			applicationConfigurations.put(application, (ApplicationConfiguration)ac);
		}
		else {
			resourceConfigurations.put(application, (ApplicationConfiguration)ac);
		}
    }

    /**
     * Removes only from the application map; onExit falls back to the resource map itself.
     */
    private synchronized ApplicationConfiguration removeApplicationconfiguration(Launchable application) {
	return (ApplicationConfiguration)applicationConfigurations.remove(application);
    }

    /**
     * A key present in both maps resolves to its application configuration.
     */
    private synchronized ApplicationConfiguration getApplOrResourceConfiguration(Launchable resource) {
	if(resource == null) {
	    return null;
	}
	ApplicationConfiguration ac = (ApplicationConfiguration)applicationConfigurations.get(resource);
	if(ac == null) {
	    ac = (ApplicationConfiguration)resourceConfigurations.get(resource);
	}
	return ac;
	
    }

    /**
     * Runs either a new application or resource. Resources cannot be run, if no application
     * has already been started. If an application/resource, with same NE as provided, is already running,
     * the existing instance will be used (application/resource must implement the ReusableLaunchable interface).
     * 
     * @param path path relative to node for the application or resource to be launched
     * @param hostname the name or ip address for the NE, possibly with port number
     * @param arguments to be sent to the new application/resource
     * @param parentRef  a reference to the launchable application or resource that is 
     * 					sending the request to launch a new resource.
     * <br>If this starts an application then this must be null
     * @param appOrResList the map of running applications or of running resources,
     * which determines whether an application or a resource is handled
     * @return reference to the launched application, if no exception is thrown
     * @throws LauncherException
     */
    private synchronized Launchable runApplicationOrResource(String path, 
	    String hostname, 
	    Properties arguments, 
	    Launchable parentRef, HashMap appOrResList) throws LauncherException {
	// The whole launch runs under this object's lock, so concurrent launches, and onExit, are
	// serialized.
	logger.fine("In runApplicationOrResource. hostname: " + hostname);
	logger.fine("path: " + path);
	logger.fine("arguments: " + arguments);
	// A null or empty path fails before any state changes. This dialog, like every dialog in this
	// method, is shown only for top-level launches (parentRef null), and stays hidden when the
	// launchertest.silent system property is true.
	if(path == null || path.equals("")) {
	    if(parentRef == null) {
		errorDialog = new ErrorDialog( 
	        	Localizer.getString("missing_path_to_app") + " - " +
	        	Localizer.getString("application_cannot_start"));
	        	errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
	    }
	    throw new LauncherException("Missing path to the application");
	}

	ApplicationConfiguration applicationConfiguration;
	URL url;
	// The hostname could have a port number included. If so, it is used when constructing the url.
	// Otherwise the httpPort argument is used, and if that is missing the default port.
	int port;
	String address;
	// arguments must be non-null. It is read and written here and then handed to the reused or new
	// instance. A hostname argument the caller already supplied is kept.
	if ( arguments.getProperty("hostname") == null ) {
		arguments.setProperty("hostname", hostname);
	}
	ClassLoader parentClassLoader;
	// A resource gets its requester's class loader as parent; a top-level launch uses the
	// launcher's own loader.
	if ( parentRef != null ) {
		parentClassLoader = parentRef.getClass().getClassLoader();
	}
	else {
		parentClassLoader = this.getClass().getClassLoader();
	}
	try {
	    logger.fine("Will use url: " + HTTP + PROTOCOL_ADDRESS_DIVIDER + hostname + path);
	    url = new URL(HTTP + PROTOCOL_ADDRESS_DIVIDER + hostname + path);
		int defaultHttpPort = url.getDefaultPort();
	    port = url.getPort();
	    address = url.getHost();
	    // No port in hostname: an httpPort argument of "8081" gives port 8081. Without that
	    // argument, the "-1" default parses to -1 and the http default of 80 is used. The URL is
	    // then rebuilt with the explicit port.
	    if(-1 == port) {
	    	port = Integer.parseInt(arguments.getProperty(PROPERTY_PORT ,PROPERTY_NO_PORT_SUPPLIED));
	    	if ( port == Integer.parseInt(PROPERTY_NO_PORT_SUPPLIED) ) {
	    		port = defaultHttpPort;
	    		logger.fine("No property \"" + PROPERTY_PORT 
	    				+ " inserted\". Using port: " + port);
	    	}
	    	else {
	    		logger.fine("Got property \"" + PROPERTY_PORT 
	    				+ " inserted\". Using port: " + port);
	    	}
				url = new URL(HTTP, address, port, path);
		}
		logger.info("Launcher constructed url: " + url.toString());
	    // Store the resolved address and port in the arguments.
	    arguments.setProperty(PROPERTY_ADDRESS, address);
	    arguments.setProperty(PROPERTY_PORT, Integer.toString(port));
	} catch (MalformedURLException e1) {
	    if(parentRef == null) {
		errorDialog = new ErrorDialog(Localizer.getString("inv_ne_address") + " " + 
			hostname + path + " - " + Localizer.getString("application_cannot_start"));
		errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
	    }
	    throw new ConfigurationException("Invalid NE address", e1);
	} 
	    
	// Reuse matches on the full URL, so the same host with another port or path starts a new
	// instance. The reused instance receives the original hostname string, the updated arguments
	// and this launcher.
	Launchable app = findRunningAppOrResource(url, appOrResList);
	if(app != null) {
	    logger.fine("Reusing an existing application/resource instance");
		ReusableLaunchable reuseApp = (ReusableLaunchable) app;
		reuseApp.reuse(hostname, arguments, this, parentRef);
	    return app;
	}
	// The splash must be open before the Cache is built, because the Cache is constructed with the
	// splash's download and verify listeners. Every failure path below closes it again.
	openSplash();
	
	
	
	Cache cache = new Cache(
		splashWindow.getDownloadListener(),
		splashWindow.getVerifyListener(),
		pm);
	    String displayName = "";
	    // On an application server, each launch gets a display name made of the original name plus
	    // a counter; for example, "Viewer" with index 0 gives "Viewer0". The original name is
	    // captured from the display_name property and the index starts at 0, each only while still
	    // unset or empty. Elsewhere the display name stays empty.
	    if ( Boolean.getBoolean("se.elnolia.security.onapplicationserver") ) {
		String prop = System.getProperty("se.elnolia.security.launcher.origAppName");

		if ( prop == null || prop.equals("") ) {
		    System.setProperty("se.elnolia.security.launcher.origAppName", System.getProperty("se.elnolia.security.display_name"));
		}
		prop = System.getProperty("se.elnolia.security.launcher.applIndex");
		if ( prop == null || prop.equals("") ) {
		    System.setProperty("se.elnolia.security.launcher.applIndex", "0");
		}

		displayName = System.getProperty("se.elnolia.security.launcher.origAppName") +
		    System.getProperty("se.elnolia.security.launcher.applIndex");
	    } 

	try {
	    logger.fine("new ApplicationConfiguration(url...");
	    logger.fine("url: " + url.toString());
	    logger.fine("displayName: " + displayName);
	    // A ConfigurationException from building the configuration surfaces as a LauncherException
	    // carrying the original as its cause.
	    applicationConfiguration = new ApplicationConfiguration(url, cache, displayName);
	} catch (ConfigurationException e) {
	    closeSplash();
	    if(parentRef == null) {
		errorDialog = new ErrorDialog(e.getMessage() + " - " +
			Localizer.getString("application_cannot_start"), e);
		errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
	    }
	    throw new LauncherException("A configuration exception occurred " + 
		    e.getMessage(), e);
	}
	// The launcher revision the configuration asks for is only logged. A difference from
	// getVersion does not stop the launch.
	String requiredRev = applicationConfiguration.getLauncherFile().getRevision();
	String requiredLauncherCxc = applicationConfiguration.getLauncherFile().getProductNumber();
	if (requiredRev == null || requiredRev.equals("")) {
		logger.info("No required EM Launcher version was specified, continuing with current launcher.");
	} else {
		logger.info("Required EM Launcher: " + requiredLauncherCxc + " " + requiredRev);
	}
	
	
	
	// The callback address is resolved once per JVM, so a later launch to another NE keeps the
	// address found for the first one. A failure is rethrown unchanged after the dialog.
	if(System.getProperty(POA_CALLBACK_ADDRESS) == null  || System.getProperty(POA_CALLBACK_ADDRESS).equals("")) {
	    try {
	        setCallBackAddress(address, port);
	    } catch (ConfigurationException e) {
	        closeSplash();
	        if(parentRef == null) {
		    errorDialog = new ErrorDialog(e.getMessage() + " - " +
			    Localizer.getString("application_cannot_start"), e);
		    errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
	        }
	        throw e;
	    }
	}

	    
	if(applicationConfiguration.getSecuritystate().isSecurityEnabled()) {
	    logger.fine("CORBA Security=ON");

	    // With security on and on an application server, display_name is set to the current name
	    // and the index is advanced, for example from 0 to 1, so the next launch gets a new name.
	    // onExit steps the index back.
	    if ( Boolean.getBoolean("se.elnolia.security.onapplicationserver") ) {
		System.setProperty("se.elnolia.security.display_name", System.getProperty("se.elnolia.security.launcher.origAppName") +
				   System.getProperty("se.elnolia.security.launcher.applIndex"));
		System.setProperty("se.elnolia.security.launcher.applIndex", Integer.toString(Integer.parseInt(System.getProperty("se.elnolia.security.launcher.applIndex"))+1));
	    }

	    try {
	        // Security setup and login must complete before the application files are prepared and
	        // the instance is created.
	        prepareForSecurity(cache, applicationConfiguration, parentClassLoader);
	    } catch (LauncherException e1) {
	    	closeSplash();
	        if(parentRef == null) {
		    errorDialog = new ErrorDialog(Localizer.getString("could_not_prepare_security") + " - " + 
			    Localizer.getString("application_cannot_start"), e1);
		    errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
	        }
	        throw e1;
	    } 
	} else {
	    logger.fine("CORBA Security=OFF");
	}
		CachedApplication cachedApplication[];
	    try {
	    	// Downloads or reuses the cached application files. A CacheException keeps its
	    	// message; any other exception is wrapped with its class name.
	    	cachedApplication = cache.prepareApplication(applicationConfiguration);
	    } catch(CacheException ce) {
	    	closeSplash();
	    	String message = ce.getMessage();
	    	if(parentRef == null) {
				errorDialog = new ErrorDialog(message + " - " +
					Localizer.getString("application_cannot_start"), ce);
				errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
		    }
	    	throw new LauncherException(message, ce);
		} catch (Exception e1) {
			closeSplash();
			if(parentRef == null) {
				errorDialog = new ErrorDialog(e1.getMessage() + " - " +
						Localizer.getString("application_cannot_start"), e1);
				errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
		    }
			throw new LauncherException("An unexpected exception occurred " +
					e1.getClass().getName() + " " +  e1.getMessage(),e1);
		} 
		// CUSTOM_APPL_NAME tells the new instance its configured name. Comparing the map reference
		// against applicationConfigurations tells the factory whether this is an application or a
		// resource launch.
		arguments.setProperty("CUSTOM_APPL_NAME", applicationConfiguration.getApplicationName());
		logger.fine("createApplication(...)");
		logger.fine("createApplication arguments: " + arguments);
		app = getFactory().createApplication(applicationConfiguration,
		appOrResList == applicationConfigurations, 
				cachedApplication, 
				arguments, 
				parentRef, 
				parentClassLoader);
		// A null instance from the factory counts as failure, and the splash is closed before the
		// dialog.
		if(app == null) {
			logger.fine("Failed to get instance of launched application");
			closeSplash();
	    	if(parentRef == null) {
				errorDialog = new ErrorDialog(Localizer.getString("instantiation_failure") + " - " +
					Localizer.getString("application_cannot_start"));
				errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
		    }
		    throw new LauncherException("An application instantiation failure occurred");
		}
		// The splash also closes after success. This method does not itself add the new instance
		// to either map.
		closeSplash();
		
	return app;
    }
	
	
    public Launchable runApplication(String path,
	    String hostname, 
	    Properties arguments, 
	    Launchable parentReference) throws LauncherException {

	// parentReference may be non-null here too. It then selects the parent class loader and
	// suppresses the error dialogs.
	logger.fine("Launcher.runApplication() called; launcher version=" + getVersion());
	return runApplicationOrResource(path, hostname, arguments, parentReference, applicationConfigurations);
    }
    /**
     * Runs a resource for an application
     * 
     * @param path path relative to node for the resource to be launched
     * @param hostname, the host name (or IP address) of the NE to call for this resource
     * @param arguments to be sent directly to this resource instance
     * @param parentRef, a reference to the launchable application that is calling for 
     *              the launching of this one; used when reusing an already running instance
     *              and passed on when creating a new one
     * @return a reference to the launched resource
     * @throws LauncherException if no application is running or the resource cannot be started
     */
    public Launchable runResource(String path,
	    String hostname, 
	    Properties arguments, 
	    Launchable parentRef) throws LauncherException {
	logger.fine("Launcher version=" + getVersion());
	// At least one application must be running; otherwise the resource launch is refused with a
	// dialog for top-level callers.
	if (applicationConfigurations.size() == 0) {
		if(parentRef == null) {
			errorDialog = new ErrorDialog("runResource() " +
					Localizer.getString("may_not_be_called") + " " +
					Localizer.getString("when_no_appl"));
			errorDialog.setVisible(! Boolean.getBoolean("launchertest.silent"));
	    }
		throw new LauncherException("runResource() may not be called when no applications are running");
	}
	return runApplicationOrResource(path, hostname, arguments, parentRef, resourceConfigurations);

    }



    /**
     * This method returns a running reusable application/resource with same url, if there is one; null otherwise
     * @param url  // The request url to use to find a match
     * @param map  the running applications or resources to search
     * @return a reference to an already running application with same url, null otherwise
     */
    private ReusableLaunchable findRunningAppOrResource(URL url, HashMap map) {
	// Returns the first entry whose NE address equals url and whose instance is reusable. A
	// matching instance that is not reusable is skipped and the search continues, so null can mean
	// a new instance will be started alongside it.
	Iterator i = map.entrySet().iterator();
	while(i.hasNext()) {
	    Map.Entry entry = (Map.Entry)i.next();
	    ApplicationConfiguration oldAC = (ApplicationConfiguration)entry.getValue();
	    if(oldAC.getNEAddress().equals(url)) {
		Launchable app = (Launchable)entry.getKey();
		if(app instanceof ReusableLaunchable) {
			logger.fine("Found existing reusable application/resource for " + url.toExternalForm());
		    return (ReusableLaunchable)app;
		}
	    }
	}
	    logger.fine("No existing application/resource found for " + url.toExternalForm());
	return null;   
    }


    /**
     * The first call builds the security class loader from a SecurityConfiguration's cached files
     * and sets the enabled and SLS system properties, whose names come from the property manager.
     * Every call then logs in through the reflectively loaded login context. An "Already logged
     * in" reply counts as success; any other reflective failure becomes a LauncherException.
     */
    private void prepareForSecurity(Cache cache, ApplicationConfiguration applicationConfiguration, ClassLoader parentClassLoader) throws LauncherException {


	// Only the first security launch prepares the security jars. Later calls reuse that loader
	// even when parentClassLoader differs.
	if(securityClassLoader == null) {
	    SecurityConfiguration secConfiguration = new SecurityConfiguration(applicationConfiguration, pm);

	    CachedApplication ca[];
	    try {
		ca = cache.prepareApplication(secConfiguration);
	    } catch(CacheException e) {
		throw new LauncherException("Could not prepare security because of a CacheException " + 
			e.getMessage(), e);
	    }

	    securityClassLoader = 
		getFactory().createClassLoader(ca, parentClassLoader,true);

	    String property = pm.getString("ssu.propertyname.enabled", false);
	    System.setProperty(property, "true");
	    String sls = pm.getString("ssu.propertyname.slsurls", false);
		System.setProperty(sls, applicationConfiguration.getSLSUrls());
		logger.fine("slsurls: " + applicationConfiguration.getSLSUrls());
	}
	Throwable cause;
	try {
		String slsKey = pm.getString("ssu.propertyname.slsurls", false);
		// The SLS system property, set on first use above, takes priority over this
		// configuration's SLS URLs.
		String slsUrl = System.getProperty(slsKey, applicationConfiguration.getSLSUrls());
		// A null value warns every time and an empty one only once per launcher. In both cases
		// login is still attempted.
		if (slsUrl == null || ((slsUrl.length() <= 0) && prepareSecurityFirstTime)) {	    	
		    prepareSecurityFirstTime = false;
		    logger.warning("The SLS is not defined. Only possible to login using Stand Alone Mode");
		    ErrorDialog msgDialog = new ErrorDialog("There is no Single Logon Server defined. It is only " +
		    		"possible to login using the 'Stand Alone Mode' option.");
		    msgDialog.setVisible(! Boolean.getBoolean("launchertest.silent")); 
		}

	    if (theLoginContext == null){
		Class c = securityClassLoader.loadClass("se.elnolia.security.login.LoginContext");
		Method m = c.getMethod("getInstance", (Class[])null);
		theLoginContext = m.invoke(null, (Object[])null);
		theLoginMethod = c.getMethod("login", (Class[])null);
	    }
	    // Invoked on every call, so each security-enabled launch passes through login.
	    theLoginMethod.invoke(theLoginContext, (Object[])null);
	    return; // Login OK
	} catch (NoSuchMethodException e) {
	    cause =e;
	    e.printStackTrace();
	} catch (IllegalArgumentException e) {
	    cause =e ;
	    e.printStackTrace();
	} catch (InvocationTargetException e) {
		logger.fine(e.getTargetException().getMessage());
		// An existing login is recognized by the message of the thrown exception
		if ( "Already logged in".equals(e.getTargetException().getMessage()) ) {
			logger.fine("Already logged in. Reusing credentials.");
			return;
		} else {
		    cause = e;
		    e.printStackTrace();
		    e.getTargetException().printStackTrace();
		}
	} catch (ClassNotFoundException e) {
	    cause = e;
	    e.printStackTrace();
	} catch (IllegalAccessException e) {
	    cause = e;
	    e.printStackTrace();
	} 

	// Reached only from the catch blocks that record cause. The successful and already-logged-in
	// paths return earlier.
	logger.severe(Localizer.getString("creds_fetching") + " " + Localizer.getString("failed"));

	logger.severe("Could not prepare security because: " + 
		cause.getClass().getName() + ": " + cause.getMessage());

	throw new LauncherException("Could not prepare security because " +
		cause.getClass().getName(),cause);
    }


    /**
     * Applications are looked up before resources. An unknown caller raises ConfigurationException
     * instead of being ignored.
     */
    public void NESwitch(String NEAddress, Launchable callerApplication) throws LauncherException {
	ApplicationConfiguration ac = (ApplicationConfiguration) applicationConfigurations.get(callerApplication);
	if(ac == null) {
	    ac = (ApplicationConfiguration) resourceConfigurations.get(callerApplication);
	}
	if(ac == null) {
		throw new ConfigurationException("Config for application/resource not found");
	}
	ac.changeNE(NEAddress);
    }

    /**
     * Returns empty Properties for an unknown caller; otherwise it returns the product number and
     * revision of its configuration file.
     */
    public Properties getApplVersion(Launchable callerApplication) {
	Properties result = new Properties();
	ApplicationConfiguration ac = (ApplicationConfiguration) applicationConfigurations.get(callerApplication);
	if(ac == null) {
	    ac = (ApplicationConfiguration) resourceConfigurations.get(callerApplication);
	}
	if(ac != null ) {
	    String thisRev = ac.getConfigurationFile().getRevision();
	    String thisProdNo = ac.getConfigurationFile().getProductNumber();
	    result.setProperty("CUSTOM_APPL_PROD_NO", thisProdNo);
	    result.setProperty("CUSTOM_APPL_REV", thisRev);
	    
	}
	return result;
    }
    
    /**
     * The caller is not used; the check covers every running application and resource.
     */
    public boolean hasNESameVersion(String neAddress, Launchable callerApplication) {
	return hasNESameVersion(neAddress);
    }

    private boolean hasNESameVersion(String neAddress) {
	if(null == neAddress || neAddress.length() == 0) {
	    logger.warning("NE Address is empty; cannot determine NE version");
	    return false;
	}
	// Copies the two live key-set views into one list before the network reads start.
	ArrayList applications = new ArrayList(getRunningApplications());
	applications.addAll(getRunningResources());
	for(int i = 0; i < applications.size(); i++) {
	    Launchable runningApp = (Launchable)applications.get(i);
	    Collection cfgFiles = getConfigurationFiles(runningApp);
	    for(Iterator iterator = cfgFiles.iterator(); iterator.hasNext();) {
		ApplicationFile af = (ApplicationFile) iterator.next();
		// neCheckSum stays 0 when the file cannot be read, so an unreachable NE counts as a
		// mismatch unless the local checksum is also 0.
		int neCheckSum = 0;
		int localCheckSum = af.getCheckSum();
		
		try {
		    URL url = new URL("http://" + neAddress + af.getFilePath() + "/" 
						  + af.getName());
		    logger.info("Comparing " + url + " with the one used by the application.");
		    
		    InputStream in = url.openStream();
		    InputStreamReader inReader = new InputStreamReader(in);
		    BufferedReader buffReader = new BufferedReader(inReader);
		    String neCfg = "";
		    String cfgLine = "";
		    try {
		        while ((cfgLine = buffReader.readLine()) != null) {
			    neCfg += cfgLine;
		        }

		        // Lines are joined without separators and all non-word characters are removed
		        // before hashing, so layout and punctuation do not change the value. For example,
		        // "a = 1;" and "a=1" both reduce to "a1".
		        neCheckSum = neCfg.replaceAll("\\W","").hashCode();
		    } finally {
		        in.close();
		        inReader.close();
		        buffReader.close();
		    }
		} catch (MalformedURLException urle) {
		    logger.warning("Incorrect NE address.");
		    urle.printStackTrace();
		} catch (IOException ioe) {
		    logger.warning("Unable to reach network element.");
		    ioe.printStackTrace();
		}
		// The first differing file ends the check with false. The result is true only when every
		// file of every running instance matches, which includes the case of none running.
		if(localCheckSum != neCheckSum) {
		    logger.info("Mismatching versions of NE configuration files.");
		    return false;
		}
	    }
	}
	logger.info("Matching versions of NE configuration files.");
	return true;
    }

    public boolean hasNESameSecurityState(String neAddress, Launchable callerApplication) {
	// An empty address cannot be checked and counts as a different state.
	if(null == neAddress || neAddress.length() == 0)
	{
	    logger.warning("NE Address is empty; cannot determine NE security state");
	    return false;
	}

	ApplicationConfiguration ac = getApplOrResourceConfiguration(callerApplication);

	// An unknown caller has nothing to compare against and is reported as matching.
	if(null == ac)
	{
	    return true;
	}
	
	URL url = null;

	//Replace original address with new address, but only for host and port
	String path = ac.getNEAddress().getPath();
	String protocol = ac.getNEAddress().getProtocol();
	try {
	    URL tmpUrl = new URL("http://" + neAddress);
	    url = new URL(protocol, tmpUrl.getHost(), tmpUrl.getPort(), path);
	} catch (MalformedURLException e) {
	    logger.warning("Couldn't determine secure state because of malformed URL");
	    return false;
	}
	SecurityState state;
	try {
	    // The state is read from the other NE. Failing to read it gives false.
	    state = new SecurityState(url);
	} catch(SecurityException se1) {
	    se1.printStackTrace();
	    return false;
	}


	// Equality is decided by SecurityState.equals against the caller's stored state.
	return state.equals(ac.getSecuritystate());
    }
    
    /**
     * Reads the jar's manifest to get the product number (Specification-Version) and the revision
     * (Implementation-Version). It then delegates to the five-argument getFile with the last path
     * segment as name; for example, /lib/tools.jar gives tools.jar. The stream is closed in
     * finally, and a close failure is only logged.
     */
    public String getFile(URL fileName, DownloadListener downloadListener)throws LauncherException {
			
		JarInputStream js = null;
		try {
			String []pathDirs = fileName.getPath().split("/");
			String name = pathDirs[pathDirs.length - 1];
			js = new JarInputStream(fileName.openStream());
			Manifest manifest = js.getManifest();
			if (manifest == null) {
				throw new LauncherException("No manifest found in: " + fileName.toExternalForm());
			}
			String prodNo = manifest.getMainAttributes().getValue(Attributes.Name.SPECIFICATION_VERSION );
			String rev = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			
		return getFile(fileName, name, prodNo, rev, downloadListener);
		} catch (IOException  e) {
	    throw new LauncherException("Could not open manifest from URL: " + fileName.toExternalForm(), e);
		} catch (CacheException ce) {
	    throw new LauncherException("Unexpected exception during read or download of "
	    		+ fileName.toExternalForm(), ce);
		} finally {
        if (js != null) {
		    try {
			js.close();
		    } catch(IOException ioe) {
			logger.warning("Could not close the input stream " + fileName.toExternalForm());
		    }
		    js = null;
        }
	}
    }


    /**
     * Removes the instance from whichever map holds it, and a resource exit returns at once. An
     * application exit on an application server releases that launch's credentials and lowers the
     * display-name index. When the last application leaves, all resources are exited and control
     * passes to the meta launcher, or the JVM exits if there is none.
     */
    public synchronized void onExit(Launchable applicationReference) {
	ApplicationConfiguration applConf = removeApplicationconfiguration(applicationReference);
	if(applConf != null) {
	    logger.fine("The application '" +
			applicationReference.toString() + 
			"' was removed from the collection of applications.");
	} else {
	    applConf = (ApplicationConfiguration)resourceConfigurations.remove(applicationReference);
	    if(applConf != null) {
		logger.fine("The resource '" +
			    applicationReference.toString() + 
			    "' was removed from the collection of resources.");
		return;
	    }
	}
	// An unknown reference also arrives here with applConf null, and credentials are then released
	// under the empty name.
	String displayNameToRemove = "";
	if( Boolean.getBoolean("se.elnolia.security.onapplicationserver") ) {
	    if( applConf != null ) {
		displayNameToRemove = applConf.getDisplayName();
	    }
	    if(securityClassLoader != null) {
		try {

		    Class c = securityClassLoader.loadClass("se.elnolia.security.login.LoginContext");
		    Method m = c.getMethod("getInstance", (Class[])null);
		    Object obj = m.invoke(null, (Object[])null);
		    m = c.getMethod("releaseCredentials", Class.forName("java.lang.String"));
		    m.invoke(obj, displayNameToRemove);
		    // Steps the display-name index back, undoing the increment made for a security-enabled
		    // launch.
		    System.setProperty("se.elnolia.security.launcher.applIndex", Integer.toString(Integer.parseInt(System.getProperty("se.elnolia.security.launcher.applIndex"))-1));
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		} catch (NoSuchMethodException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (InvocationTargetException e) {
		    e.printStackTrace();
		} catch (IllegalStateException e) {
		    // ignored
		}
	    }
	}

	logger.fine(applicationConfigurations.size() + 
		" running applications; " + resourceConfigurations.size() + " running resources");
	// Further exit handling runs only once no application remains.
	if(applicationConfigurations.isEmpty()) {
	    logger.fine("All applications have called onExit. Terminating all resources.");
	    exitAllResources();
	    logger.fine("Quitting this launcher instance.");
	    // System.exit does not return, so the code below runs only with a meta launcher.
	    if (metaLauncher == null) {
		System.exit(0);
	    } 
	    // Use the static onExitStatic if the meta launcher has it, otherwise its instance onExit
	    try {
		// Checks for onExitStatic on the meta launcher's runtime class, then calls
		// MetaLauncher.onExitStatic on the statically linked class rather than the method found.
		// If onExitStatic is missing, the instance method onExit(VersionedLauncherInterface) is
		// invoked reflectively instead.
		Class[] attTypes = {Class.forName(this.getClass().getPackage().getName() + ".VersionedLauncherInterface")};
		metaLauncher.getClass().getMethod("onExitStatic", attTypes);
		MetaLauncher.onExitStatic(this);
	    } catch (NoSuchMethodException nsme) {
		try {
		    Class[] attTypes = {Class.forName(this.getClass().getPackage().getName() + ".VersionedLauncherInterface")};
		    Method m = 
			metaLauncher.getClass().getMethod("onExit", attTypes);
		    m.invoke(metaLauncher, this);
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		} catch (NoSuchMethodException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (InvocationTargetException e) {
		    e.printStackTrace();
		} 
	    } catch(ClassNotFoundException cnfe) {
		    try {
			Class[] attTypes = {Class.forName(this.getClass().getPackage().getName() + ".VersionedLauncherInterface")};
			Method m = 
			metaLauncher.getClass().getMethod("onExit", attTypes);
			m.invoke(metaLauncher, this);
		    } catch (ClassNotFoundException e) {
			e.printStackTrace();
		    } catch (NoSuchMethodException e) {
			e.printStackTrace();
		    } catch (IllegalAccessException e) {
			e.printStackTrace();
		    } catch (InvocationTargetException e) {
			e.printStackTrace();
		    } 

	    }
	}
    }

    /**
     * Works on a snapshot of the keys, so the loop does not walk the map itself while each exit()
     * runs. The map is cleared afterwards regardless of what exit() did.
     */
    private void exitAllResources() {
	Launchable [] resourceArray = 
	    (Launchable [])resourceConfigurations.keySet().
          toArray(new Launchable[resourceConfigurations.keySet().size()]);

	for(int i = 0; i < resourceArray.length; i++) {
	    Launchable resource = resourceArray[i];
	    if ( null != resource ) {
		logger.fine("Before exit of resource:" + resourceArray[i].toString());
		resource.exit();
		logger.fine("After exit of resource:" + resourceArray[i].toString());
	    }
	}
	resourceConfigurations.clear();
    }

    /**
     * Returns the HashMap's live key-set view rather than a copy, so it reflects later launches
     * and exits.
     */
    public synchronized Collection getRunningApplications() {
	return applicationConfigurations.keySet();
    }

    public synchronized Collection getRunningResources() {
	return resourceConfigurations.keySet();
    }
    
    /**
     * Returns null for an unknown app instead of an empty collection.
     */
    public Collection getConfigurationFiles(Launchable app) {
	ApplicationConfiguration ac = getApplOrResourceConfiguration(app);
	if(ac == null) {
	    return null;
	}
	return ac.getConfigurationFiles();
    }

    public String getVersion() {
	return manifestVersion;
    }
	
    public String getProductNumber() {
	return manifestCxc;
    }	
    
    private void setProductAndVersion(){
	String name;
	// Reads the revision and product number from the manifest of the jar this class was loaded
	// from. On a CacheException both become "_UNKNOWN_", which getVersion and the splash then
	// show.
	try {
	    name = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
	    // Decode URL-encoded spaces in the path
	    name = name.replaceAll("%20", " ");
	    logger.fine(name);
	    CachedJarFile jf = new CachedJarFile(name, true);
	    manifestVersion = jf.getAttributes().getRevision();
	    manifestCxc = jf.getAttributes().getProductNumber();
	} catch (CacheException e) {
	    e.printStackTrace();
	    logger.warning("Couldn't determine launcher version");
	    manifestVersion = "_UNKNOWN_";
	    manifestCxc = "_UNKNOWN_";
	}
	
    }

    /**
     * May return null when no splash is open.
     */
    public ProgressListenerInterface getProgressListener() {
	return splashWindow;
    }
    
    /**
     * Creates the window once and takes it as updater only if none is set, so only the launcher
     * that claimed it can close it.
     */
    public ProgressListenerInterface openSplash() {
	if(splashWindow == null) {
	    splashWindow = new SplashWindow(manifestCxc, manifestVersion);
	}
	if ( null == splashWindow.getUpdater() ) {
	    splashWindow.setUpdater(this);
	}
	splashWindow.showSplash();
	return splashWindow;
    }

    /**
     * Invokes setExceptionHandler(Launchable, ExceptionHandlerInterface) reflectively on the
     * current system event queue. This works only if that queue's runtime class declares such a
     * public method, which java.awt.EventQueue itself does not; otherwise the
     * NoSuchMethodException is logged. The same call is then forwarded to the meta launcher when
     * one is set. No failure reaches the caller.
     */
    public void setExceptionHandler(Launchable l, ExceptionHandlerInterface eh) {
	logger.fine("Setting exception handler for " + l.getClass().getName());
	try {
        EventQueue instance = Toolkit.getDefaultToolkit().getSystemEventQueue();
        Method m = instance.getClass().getMethod("setExceptionHandler", 
        	new Class[]{Launchable.class, ExceptionHandlerInterface.class});
        Object[] arglist = new Object[2];
        arglist[0] = l;
        arglist[1] = eh;
        m.invoke(instance, arglist);
	} catch (NoSuchMethodException e) {
        logger.warning("A problem occured while setting exception handler: " + e.getMessage());
        e.printStackTrace();
    } catch (IllegalArgumentException e) {
        logger.warning("A problem occured while setting exception handler: " + e.getMessage());
        e.printStackTrace();
    } catch (IllegalAccessException e) {
        logger.warning("A problem occured while setting exception handler: " + e.getMessage());
        e.printStackTrace();
    } catch (InvocationTargetException e) {
    	logger.warning("A problem occured while setting exception handler: " + e.getMessage());
        e.printStackTrace();
    }

	if (metaLauncher == null) {
		return;
	}
	try {
		Method m = metaLauncher.getClass().getMethod("setExceptionHandler", 
				new Class[]{Launchable.class, ExceptionHandlerInterface.class});
		Object[] arglist = new Object[2];
		arglist[0] = l;
		arglist[1] = eh;
		m.invoke(metaLauncher, arglist);
	} catch (NoSuchMethodException e) {
		logger.warning("A problem occured while setting exception handler: " + e.getMessage());
		e.printStackTrace();
	} catch (IllegalArgumentException e) {
		logger.warning("A problem occured while setting exception handler: " + e.getMessage());
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		logger.warning("A problem occured while setting exception handler: " + e.getMessage());
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		logger.warning("A problem occured while setting exception handler: " + e.getMessage());
		e.printStackTrace();
	}
	
	
    }

    private void closeSplash() {
	
	// Leaves a splash owned by another updater open.
	if(splashWindow != null) {
	    if(splashWindow.getUpdater() == this) {
	    	splashWindow.close();
	    	splashWindow = null;
	    }
	}
    }

    /**
     * Connects a plain TCP socket to the NE's host and HTTP port only to learn which local
     * interface is used towards it. That IP is stored in the callback property and the socket is
     * closed.
     */
    private void setCallBackAddress(String address, int iport) throws ConfigurationException {
	logger.fine("setCallBackAddress");
	logger.fine("address: " + address);
	logger.fine("iPort: " + iport);

	try {
	    InetAddress iaddr = null;
	    iaddr = InetAddress.getByName(address);
	    // Connect a socket to the NE to find out which local address is used towards it
	    logger.fine("Will create a socket for getting local host address for setting of " + POA_CALLBACK_ADDRESS);
	    Socket aSocket = null;
	    aSocket = new Socket();
	    InetSocketAddress inetSocAddr = new InetSocketAddress(iaddr, iport);
	    boolean gotTimeout = false;
    	int timeout = 15000;
    	// A timed connect is used only when sun.net.client.defaultConnectTimeout parses as an int
    	// in milliseconds, for example " 5000 " after trimming. Otherwise connect is called
    	// without an explicit timeout.
    	String timeoutStr = System.getProperty("sun.net.client.defaultConnectTimeout");
    	if(null != timeoutStr) 
    	{
    		if(timeoutStr.trim().length() > 0)
    		{	
    			try 
    			{	
    				timeout = Integer.parseInt(timeoutStr.trim());
    				gotTimeout = true;
    			}
    			catch(NumberFormatException ee)
    			{
    				gotTimeout = false;
    			}
    		}
    	}
    	if(gotTimeout)
    	{	
    		aSocket.connect(inetSocAddr, timeout);
    	}
    	else
    	{
    		aSocket.connect(inetSocAddr);
    	}
	    InetAddress localIp = aSocket.getLocalAddress();
	    System.setProperty(POA_CALLBACK_ADDRESS, localIp.getHostAddress());
	    aSocket.close();
	    logger.fine(POA_CALLBACK_ADDRESS + ": " + System.getProperty(POA_CALLBACK_ADDRESS, "Not set!"));
	}
	catch(Exception exep)
	{
		// Any failure, including name lookup, becomes a ConfigurationException. The stack trace is
		// printed only when FINE logging is enabled.
		logger.warning("Exception while trying to get a connection to " + address 
			+ " with port " + iport + " for " + POA_CALLBACK_ADDRESS + " property setting. " + exep);
		if(logger.isLoggable(Level.FINE)) {
			exep.printStackTrace();
		}
		throw new ConfigurationException("It was not possible to set up a connection to the NE " + address,
				exep);
	}
    }

    /**
     * The listener, removal and send methods delegate unchanged to the notification service.
     */
    public void addEmNotificationListener(EmNotificationListenerInterface listener){
	emNotificationService.addEmNotificationListener(listener);
	
    }

    public void removeEmNotificationListener(EmNotificationListenerInterface listener){
	emNotificationService.removeEmNotificationListener(listener);
	
    }

    public void sendNotification(EmEventInterface note){
	emNotificationService.sendNotification(note);
	
    }
    
	/**
	 * Builds the cache path cachedir/product/revision/. The product number and revision are each
	 * upper-cased, stripped of whitespace and passed through Revision.rewritePreferred; for
	 * example, "abc 123" becomes "ABC123" before that rewrite. Both must be non-null. A throwaway
	 * Cache with the caller's download listener and a stubbed verify listener fetches the file
	 * there, and the full local path is returned.
	 */
	public String getFile(URL fileName, String productName, String productNumber, String productRevision, DownloadListener downloadListener) throws VerifyException, LauncherException {
		
		String dirDelimiter = File.separator;
		JarInputStream js = null;
		String cxcWithoutSpaceAndSlash  = Revision.rewritePreferred(productNumber.toUpperCase().replaceAll("\\s", ""));
		String revWithoutSpaceAndSlash = Revision.rewritePreferred(productRevision.toUpperCase().replaceAll("\\s", ""));
		
		try {
			String []pathDirs = fileName.getPath().split("/");
			// The file keeps its remote name, the last segment of the URL path.
			String name = pathDirs[pathDirs.length - 1];
			String filePath = pm.getString("se.elnolia.security.launcher.cachedirname", true) + dirDelimiter + cxcWithoutSpaceAndSlash + dirDelimiter + revWithoutSpaceAndSlash + dirDelimiter;
			logger.fine("Application requested file " + name + " " + productNumber + " " + productRevision + " in path " + filePath + " to be downloaded if not present."); 
			ApplicationFileInterface af = new ApplicationFile(name, filePath, productNumber, productRevision);
			Cache tempCache = new Cache(downloadListener, new StubbedVerifyListener(), pm);
			tempCache.getFile(af, fileName, true);
			return filePath+name;
		} catch(VerifyException ve){
			logger.warning(ve.getMessage());
			throw ve;
	} catch (CacheException ce) {
		throw new LauncherException("Unexpected exception during read or download of " +
				fileName.toExternalForm(), ce);
	} finally {
		
		if (js != null) {
			try {
				js.close();
			} catch(IOException ioe) {
				logger.warning("Could not close the input stream " + fileName.toExternalForm());
			}
			js = null;
		}
	}
 }
    
    /**
     * Collects the application and common files of the first application configuration whose
     * configuration file equals appFileI, then of the first such resource configuration.
     * Duplicates are dropped by equals. The result is empty if neither map matches.
     */
    public Collection getUsedJars(ApplicationFileInterface appFileI){
	Vector jars = new Vector();
	Iterator iterOverAppConfigs = applicationConfigurations.values().iterator();      
	boolean found = false;    
	while(iterOverAppConfigs.hasNext() && !found){
	    ApplicationConfiguration appC = (ApplicationConfiguration) iterOverAppConfigs.next();	
	    if(appC.getConfigurationFile().equals(appFileI)){
		addUniqueApplicationFileInterface(appC.getApplicationFiles(), jars);
		addUniqueApplicationFileInterface(appC.getCommonApplicationFiles(), jars);		
		found = true;			
	    }
	}
	
	found = false;
	Iterator iterOverResourcesConfigs = resourceConfigurations.values().iterator();
	
	while(iterOverResourcesConfigs.hasNext() &!found ){
	    ApplicationConfiguration appC = (ApplicationConfiguration) iterOverResourcesConfigs.next();
	    if(appC.getConfigurationFile().equals(appFileI)){
		addUniqueApplicationFileInterface(appC.getApplicationFiles(), jars);
		addUniqueApplicationFileInterface(appC.getCommonApplicationFiles(), jars);		
		found = true;
	    }
	}
	return jars;
    }
    
    /**
     * Appends in iteration order, skipping any file already present by equals.
     */
    private void addUniqueApplicationFileInterface(Collection applicationFiles, Vector jarContainer){
	Iterator iter = applicationFiles.iterator();
	while(iter.hasNext()){
	    ApplicationFileInterface afi = (ApplicationFileInterface) iter.next();
	    if(!jarContainer.contains(afi)){
		jarContainer.add(afi);
	    }
	}
    }
    
    /**
     * Makes the launcher's own jar world-readable. A missing code-source location surfaces as
     * NullPointerException and is only logged.
     */
    private void chmodMe(){
	try {
	    File launcherFile = new File(Launcher.class.
	    	getProtectionDomain().
	    	getCodeSource().
	    	getLocation().
	    	getPath().replaceAll("%20", " "));
	    chmodFile(launcherFile);
	}catch (NullPointerException e){
	    logger.warning("Could not change file permissions on launcher.jar (NullPointer).");
	}
    }
    
    /*
     * This method can be used to set file permissions on an existing file or
     * directory.
     * @param	A File to change permissions on.
     * @return	Boolean, true if permission changed, otherwise false.
     * @see chmod in unix, only possible to set a+r and +x attributes for all users.
     */
    public boolean chmodFile(File targetFileOrDir){
    	// On Windows it returns true without doing anything. Elsewhere it runs chmod a+r on a file
    	// or a+rx on a directory, and returns true only when that process exits with 0. A missing
    	// target or any exec failure gives false.
    	boolean result = false;
    	if(!EmasUtilities.runningOnWindows()){
	    	if(!targetFileOrDir.exists()){
	    		logger.warning("Could not change permission on "+targetFileOrDir.getPath()+" since it didn't exist.");
	    	}else{
	    		String chmodCmd = "chmod a+r";
	    		if(targetFileOrDir.isDirectory()){
	    			chmodCmd+="x";
	    		}
	    		Runtime rt = Runtime.getRuntime();
	    		logger.info("Changing file permissions on "+targetFileOrDir.getPath());
	    		try{
		    		// Splitting "chmod a+rx" on the space gives the program and the mode. The path
		    		// is passed as its own array element, so spaces in it need no quoting.
		    		String[] cmdParts = chmodCmd.split(" ");
		    		Process p = rt.exec(new String[] {cmdParts[0], cmdParts[1], targetFileOrDir.getPath()});
		    		if(p.waitFor()==0){
		    			result = true;
		    		}
	    		}catch(Exception e){
	    			logger.warning("Could not do change the permissions on "+ targetFileOrDir.getPath()+".");
	    		}
	    	}
    	}else{
    		result = true;
    	}
    	return result;
    }
    
    /*
     * This method is used to fetch a file of a URL.
     * The fetched file will be set with CHMOD a+r on unix.
     * If the file is already in the cacheDirectory it is not downloaded, but CHMOD a+r will still be set.
     * @param	cacheDirectory the directory where the file will be and is.
     * @param	wantedFile is the URL with the file that shall be downloaded if not present.
     * @return	A file in the cacheDirectory, specified at the corresponding URL.
     * @exception	Exception if the download fails.
     */
    public File getAndChmodFile(File cacheDirectory, URL wantedFile) throws Exception{
		String urlFileName = wantedFile.getFile();
		// Keeps the last segment together with its leading slash; for example, "/dist/tool.jar"
		// gives "/tool.jar", which the File(parent, child) constructor places under
		// cacheDirectory.
		urlFileName = urlFileName.substring(urlFileName.lastIndexOf("/"));
		
		File targetFile = new File(cacheDirectory,urlFileName);
		// An existing file of that name is used as it is, without checking size or content.
		if(!targetFile.exists()){
			logger.info("Will download file: "+wantedFile.getPath()+" since it doesn't exist on path.");
			ReadableByteChannel readChannel = null;
			FileChannel fileChannel = null;
			FileOutputStream fileOutputStream=null;
			InputStream inputStream = null;
			boolean completed = false;
			try {
				inputStream = wantedFile.openStream();
				readChannel = Channels.newChannel(inputStream);
				// Copies through a 131072-byte direct buffer. Each filled buffer is flipped for
				// writing and cleared before the next read.
				ByteBuffer buffer = ByteBuffer.allocateDirect(0x00020000);
				fileOutputStream = new FileOutputStream(targetFile);
				fileChannel = fileOutputStream.getChannel();
				while(readChannel.read(buffer) != -1) {
					buffer.flip();
					fileChannel.write(buffer);
					buffer.clear();
				}
				completed = true;
			} catch (IOException e) {
				logger.warning("Exception while trying to download: "+targetFile.getPath()+"\nMessage:"+e.getMessage());
				throw new Exception("Error while trying to get file:"+targetFile.getPath()+"\n"+e.getMessage());		
			}finally {
				try {
					if(fileChannel != null) fileChannel.close();
					if(readChannel != null) readChannel.close();
					if(fileOutputStream != null) fileOutputStream.close();
					if(inputStream != null) inputStream.close();
				} catch (IOException e) {logger.severe("Could not close file, read channels or output, input streams.\n"+e.toString());}
				// An unfinished copy is deleted, so a later call downloads again instead of
				// reusing a partial file.
				if(!completed) targetFile.delete();
			}
		}else{
			logger.info("File:"+targetFile.getPath()+" already exists." );
		}
		// Permissions are set on both new and existing files, and the chmod result is not checked.
		chmodFile(targetFile);
		return targetFile;
	}
}
