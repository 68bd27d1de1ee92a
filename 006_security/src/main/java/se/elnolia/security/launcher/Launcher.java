package se.elnolia.security.launcher;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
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
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * Implementation class for the Launcher.
 */
public class Launcher implements VersionedLauncherInterface,
      EmNotificationServiceInterface {
   private static final String POA_CALLBACK_ADDRESS = "OAIAddr";
   private static Logger logger = Log.getLogger(Launcher.class.getName());
   private PropertyManager pm = null;
   // Collections used for both applications and resources
   private HashMap applicationConfigurations = null;
   private HashMap resourceConfigurations = null;
   private ApplicationFactory applicationFactory = null;
   private MetaLauncherInterface metaLauncher = null;
   private String manifestVersion = "";
   private String manifestCxc = "";
   private ApplicationClassLoader securityClassLoader = null;
   SplashWindow splashWindow = null;
   private ErrorDialog errorDialog = null;
   private Object theLoginContext = null;
   private Method theLoginMethod = null;
   private boolean prepareSecurityFirstTime = true;

   /**
    * Monitor that maintains a list of notification listeners and notifies them
    * on event.
    */
   private EmNotificationService emNotificationService = new EmNotificationService();

   /**
    * Instantiates a new launcher if not already existing
    */
   Launcher() {
      // Load the properties
      pm = PropertyManager.getInstance(getClass().getClassLoader());
      this.applicationConfigurations = new HashMap();
      this.resourceConfigurations = new HashMap();
      this.setProductAndVersion();
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#runsApp(se.elnolia.security.launcher.Launchable)
    */
   public synchronized boolean runsApp(final Launchable application) {
      // Only applications are checked; running resources give false.
      return this.applicationConfigurations.containsKey(application);
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#getNEAddress(se.elnolia.security.launcher.Launchable)
    */
   public URL getNEAddress(final Launchable application) {
      final ApplicationConfiguration appConf = this
            .getApplOrResourceConfiguration(application);
      if (appConf == null)
         return null;
      return appConf.getNEAddress();
   }

   /**
    * @param loader
    *           a classloader in which to find the launcher
    * @return an instance of the launcher
    */
   public static Launcher getInstance(final ClassLoader loader) {
      try {
         // Load the implementation class
         return (Launcher) loader.loadClass(
               "se.elnolia.security.launcher.Launcher").newInstance();
      } catch (Exception e) {
         logger.warning(e.getMessage());
         return null;
      }
   }

   /**
    * @return Returns the applicationFactory.
    */
   private ApplicationFactory getFactory() {
      // The factory is created lazily on first use and then kept for this launcher.
      if (applicationFactory == null) {
         applicationFactory = new ApplicationFactory(this);
      }
      return applicationFactory;
   }

   /**
    * @param metaLauncher
    *           The metaLauncher to set.
    */
   public void setMetaLauncher(final MetaLauncherInterface metaLauncher) {
      logger.fine("setMetaLauncher called; version=" + getVersion());
      this.metaLauncher = metaLauncher;
   }

   /**
    * Stores the configuration of an application or, if the flag is false, of a
    * resource.
    */
   void putApplicationconfiguration(final Launchable application,
         final ApplicationCacheInterface aci, final boolean application_) {
      if (application_) {
         this.applicationConfigurations.put(application,
               (ApplicationConfiguration) aci);
      } else {
         this.resourceConfigurations.put(application,
               (ApplicationConfiguration) aci);
      }
   }

   /**
    * Removes the configuration of an application.
    */
   private synchronized ApplicationConfiguration removeApplicationconfiguration(
         final Launchable application) {
      return (ApplicationConfiguration) this.applicationConfigurations
            .remove(application);
   }

   /**
    * Looks up the configuration of an application or a resource.
    */
   private synchronized ApplicationConfiguration getApplOrResourceConfiguration(
         final Launchable application) {
      if (application == null) {
         return null;
      }
      ApplicationConfiguration appConf = (ApplicationConfiguration) this.applicationConfigurations
            .get(application);
      // if not found among the applications, it might be a resource
      if (appConf == null) {
         appConf = (ApplicationConfiguration) this.resourceConfigurations
               .get(application);
      }
      return appConf;
   }

   /**
    * Common initial steps when running an application or a resource.
    * 
    * @param appFilePath
    *           The URL path to the launcher configuration file of the
    *           application
    * @param hostname
    *           The host on which the application's URL naming context shall be
    *           resolved
    * @param parameters
    *           Properties that are passed on to the application
    * @param applicationCaller
    *           the application that makes this call (if it is an embedded call,
    *           null otherwise)
    * @param theCollection
    *           either this.applicationConfigurations or this.resourceConfigurations
    * @return the running application/resource
    * @throws LauncherException
    *            if problems occur when trying to run
    */
   private synchronized Launchable
         runApplicationOrResource(String appFilePath, final String hostname,
               final Properties parameters, final Launchable applicationCaller,
               final HashMap theCollection)
               throws se.elnolia.security.launcher.LauncherException {

      // An error dialog is shown only for a top-level call (applicationCaller null); embedded
      // callers get just the exception. The launchertest.silent system property suppresses the
      // dialog in every case.
      if ((appFilePath == null) || appFilePath.equals("")) {
         String report = Localizer.getString("missing_path_to_app");
         report = report + " - " + Localizer.getString("application_cannot_start");
         if(null == applicationCaller) {
            this.errorDialog = new ErrorDialog(Localizer.getString("missing_path"), report);
            this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
         }
         throw new se.elnolia.security.launcher.LauncherException(
               "Missing path to the application");
      }

      // Check if the hostname is not set, and use the hostname as the default
      // value will be used
      if (parameters.getProperty("hostname") == null) {
         // An explicit "hostname" in the parameters is kept. The parameters object must be
         // non-null and is modified in place.
         parameters.setProperty("hostname", hostname);
      }

      // If the call to this method is made from an embedded application or
      // resource we want
      // to use the same class loader when loading and executing embedded
      // applications or resources.
      ClassLoader applicationLoader = null;

      // Embedded launches use the class loader of the calling application, so the caller and the
      // callee share classes.
      if (applicationCaller != null) {
         applicationLoader = applicationCaller.getClass().getClassLoader();
      } else {
         applicationLoader = this.getClass().getClassLoader();
      }

      // Build the URL of the launcher configuration file on the NE
      URL appFileURL;
      try {
         appFileURL = new URL("http://" + hostname + appFilePath);
      } catch (MalformedURLException mue) {
         if(null == applicationCaller) {
            String report = Localizer.getString("inv_ne_address")
                  + " " + hostname + appFilePath + " - "
                  + Localizer.getString("application_cannot_start");
            this.errorDialog = new ErrorDialog(Localizer.getString("invalid_address"), report);
            this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
         }
         throw new ConfigurationException("Invalid NE address", mue);
      }

      // An instance is reused only when its launcher file URL equals the new one and it implements
      // ReusableLaunchable. Reuse skips the splash, the download and the security setup, and the
      // instance simply receives the new hostname and parameters.
      final Launchable alreadyRunningApplication = findRunningAppOrResource(
            appFileURL, theCollection);
      if (alreadyRunningApplication != null) {
         // No need to close down when an application is reused
         logger.fine("Reusing an existing application/resource instance");
         ((ReusableLaunchable) alreadyRunningApplication).reuse(hostname,
               parameters, this, applicationCaller);

         return alreadyRunningApplication;
      } else {
         // Open the splash window
         openSplash();

         // Create the cache
         final Cache cacheManager = new Cache(splashWindow.getDownloadListener(),
               splashWindow.getVerifyListener(), pm);

         String suffix = "";
         if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
            // Setup the default application name used for credentials identification
            // This name will be the origianal application name as provided by the launcher file
            String origAppName = System.getProperty("se.elnolia.security.launcher.origAppName");
            // The original name is seeded from display_name only while it is still unset. Later
            // launches, which overwrite display_name with an indexed name, then do not stack
            // indexes, so the result is never a name like "App0" followed by 1.
            if ((origAppName == null || origAppName.equals(""))
                  && System.getProperty("se.elnolia.security.display_name") != null) {
               System.setProperty("se.elnolia.security.launcher.origAppName", System
                     .getProperty("se.elnolia.security.display_name"));
            }
            // Setup and index used to name each application instance when on ASL
            String applIndex = System.getProperty("se.elnolia.security.launcher.applIndex");
            if (applIndex == null || applIndex.equals("")) {
               System.setProperty("se.elnolia.security.launcher.applIndex", "0");
            }

            // Use application instance number to make unique names of each application instance
            suffix =
                  System.getProperty("se.elnolia.security.launcher.origAppName")
                        + System.getProperty("se.elnolia.security.launcher.applIndex");
         }

         // Read the launcher file into a configuration object
         final ApplicationConfiguration applicationConfiguration;
         try {
            applicationConfiguration = new ApplicationConfiguration(appFileURL,
                  cacheManager, suffix);
         } catch (ConfigurationException ce) {
            closeSplash();
            if(null == applicationCaller) {
               // No application running, so present an error dialog
               String report = ce.getMessage() + " - "
               + Localizer.getString("application_cannot_start");
               this.errorDialog = new ErrorDialog(Localizer.getString("configuration_exception"), report, ce);
               this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
            }
            throw new se.elnolia.security.launcher.LauncherException(
                  "A configuration exception occurred " + ce.getMessage(), ce);
         }

         final String launcherVersion = applicationConfiguration
               .getLauncherFile().getRevision();
         if (launcherVersion == null || launcherVersion.equals("")) {
            logger.info("No required EM Launcher version was specified,"
                  + " continuing with current launcher.");
         } else {
            logger.fine("Required EM Launcher version: " + launcherVersion);
         }

         // if callback address is not set by user, find suitable value
         if (System.getProperty(Launcher.POA_CALLBACK_ADDRESS) == null
               || System.getProperty(Launcher.POA_CALLBACK_ADDRESS).equals(""))
            this.setCallBackAddress(hostname);

         // Get credential if they exist to be used when downloading files
         if (applicationConfiguration.getSecuritystate().isSecurityEnabled()) {
            logger.fine("CORBA Security=ON");

            // On an application server, each secured launch gets a display name of the original
            // name plus the current index, and then the index goes up by one. For example, with
            // origAppName "App" and index 0, the display name becomes "App0" and the index becomes
            // 1. onExit reverses the step by decrementing the index. Non-secured launches never
            // change the index.
            if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
               // Update the application name with the current index
               System.setProperty("se.elnolia.security.display_name", System
                     .getProperty("se.elnolia.security.launcher.origAppName")
                     + System.getProperty("se.elnolia.security.launcher.applIndex"));
               // Increment the application index upon sucess until application exit is received
               System.setProperty("se.elnolia.security.launcher.applIndex", Integer
                     .toString(Integer.parseInt(System
                           .getProperty("se.elnolia.security.launcher.applIndex")) + 1));
            }

            try {
               this.prepareForSecurity(cacheManager, applicationConfiguration,
                     applicationLoader);
            } catch (LauncherException e) {
               closeSplash();
               if(null == applicationCaller) {
                  // No application running, so present an error dialog
                  String report = Localizer.getString("could_not_prepare_security");
                  report = report + " - "
                     + Localizer.getString("application_cannot_start");
                  this.errorDialog = new ErrorDialog(Localizer.getString("security_setup_error"), report, e);
                  this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
               }

               throw e;
            }
         } else {
            logger.fine("CORBA Security=OFF");
         }

         // Download the latest binaries/files if necessary
         final CachedApplication[] cachedFiles;
         try {
            cachedFiles = cacheManager.prepareApplication(applicationConfiguration);
         } catch (final CacheException e) {
            closeSplash();
            if(null == applicationCaller) {
               // No application running, so present an error dialog
               final String message = e.getMessage();
               String report = "A CacheException " + message;
               if (e instanceof VerifyException) {
                  report = Localizer.getString("verification_failure");
               }
               // The localized text is chosen by matching the start of the cache exception's
               // message. The checks run in sequence, so the last one that matches decides the
               // text. If the messages produced by the cache change, the report falls back to the
               // generic "A CacheException" text.
               if (message.startsWith("Tried to download file from illegal URL.")) {
                  report = Localizer.getString("download_from_ill_url") + " " + message
                     .substring("Tried to download file from illegal URL.".length());
               }
               if (message.startsWith("Could not get file ")) {
                  report = Localizer.getString("could_not_get_file")
                     + " " + message.substring("Could not get file ".length());
               }
               if (message.startsWith("File not found")) {
                  report = Localizer.getString("file_not_found");
               }
               if (message.startsWith("Could not create tempfile for ")) {
                  report = Localizer.getString("could_not_create_tempf") + " " + message
                     .substring("Could not create tempfile for ".length());
               }
               if (message.startsWith("Downloaded file ")
                    && message.indexOf("has wrong product number or revision.") != -1) {
                 report = Localizer.getString("downloaded_file") + " " + Localizer.getString("has_mismatching_attributes");
               }
               if (message.startsWith("Could not store downloaded file in cache ")) {
                  report = Localizer.getString("could_not_store_file") + " " + message
                     .substring("Could not store downloaded file in cache "
                           .length());
               }
               if (message.startsWith("Could not find all needed files; the following files are missing:")) {
                  report = Localizer.getString("could_not_find_files")
                     + "; " + Localizer.getString("missing") + ": " + message
                     .substring("Could not find all needed files; the following files are missing: "
                              .length());
               }
               if (message.startsWith("Could not find all needed common files; the following files are missing:")) {
                  report = Localizer.getString("could_not_find_common_files")
                     + "; " + Localizer.getString("missing") + ": " + message
                     .substring("Could not find all needed common files; the following files are missing: "
                              .length());
               }

               report = report + " - " + Localizer.getString("application_cannot_start");
               this.errorDialog = new ErrorDialog(Localizer.getString("cache_error"), report, e);
               this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
            }

            throw new LauncherException(e.getMessage(), e);
         } catch (Exception e) {
            closeSplash();
            if(null == applicationCaller) {
               // No application running, so present an error dialog
               String report = e.getMessage();
               report = report + " - "
                  + Localizer.getString("application_cannot_start");
               this.errorDialog = new ErrorDialog(Localizer.getString("unexpected_exception"), report, e);
               this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
            }

            throw new LauncherException(
                  "An unexpected exception occurred " + e.getClass().getName()
                        + " " + e.getMessage(), e);
         }

         // Set the custom application name for the application
         parameters.setProperty("CUSTOM_APPL_NAME",
               applicationConfiguration.getApplicationName());

         // Create an instance of the launched application
         final Launchable launchedApplication = getFactory().createApplication(
               applicationConfiguration,
               theCollection == this.applicationConfigurations,
               cachedFiles, parameters, applicationCaller, applicationLoader);
         if (launchedApplication == null) {
            logger.fine("Failed to get instance of launched application");
            closeSplash();
            if(null == applicationCaller) {
               // No application running, so present an error dialog
               String report = Localizer.getString("instantiation_failure");
               report = report + " - "
                  + Localizer.getString("application_cannot_start");
               this.errorDialog = new ErrorDialog("INSTANTIATION FAILURE", report);
               this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
            }

            throw new LauncherException("An application instantiation failure occurred");
         }

         // Close the splash window
         closeSplash();

         return launchedApplication;
      }
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#runApplication(java.lang.String,
    *      java.lang.String, java.util.Properties,
    *      se.elnolia.security.launcher.Launchable)
    * @see se.elnolia.security.launcher.VersionedLauncherInterface.runApplication
    */
   public Launchable runApplication(String appFilePath, String hostname,
         Properties parameters, Launchable applicationCaller)
         throws LauncherException {
      logger.fine("Launcher.runApplication() called; launcher version="
            + getVersion());
      return this.runApplicationOrResource(appFilePath, hostname, parameters,
            applicationCaller, this.applicationConfigurations);
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#runResource(java.lang.String,
    *      java.lang.String, java.util.Properties,
    *      se.elnolia.security.launcher.Launchable)
    * @see se.elnolia.security.launcher.VersionedLauncherInterface.runResource (java.lang.String,
    *      java.lang.String, java.util.Properties,
    *      se.elnolia.security.launcher.Launchable)
    */
   public Launchable runResource(String appFilePath, String hostname,
         Properties parameters, Launchable applicationCaller)
         throws LauncherException {
      logger.fine("Launcher version=" + getVersion());

      // A resource can only be run while at least one application is running.
      if (this.applicationConfigurations.size() == 0) {
         if(null == applicationCaller) {
            // No application running, so present an error dialog
            String report = "runResource() "
               + Localizer.getString("may_not_be_called") + " "
               + Localizer.getString("when_no_appl");
            this.errorDialog = new ErrorDialog("RUN_RESOURCE INTERDICTION", report);
            this.errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
         }
         throw new LauncherException(
               "runResource() may not be called when no applications are running");
      }

      return this.runApplicationOrResource(appFilePath, hostname, parameters,
            applicationCaller, this.resourceConfigurations);
   }

   /**
    * Find a running reusable application or resource that should be
    * used rather than launching a new instance.
    * 
    * @param appFileURL
    *           The URL of the configuration file of the application.
    * @param theCOllection
    *           Either this.applicationConfigurations or
    *           this.resourceConfigurations
    * @return the running application if it exists, else null
    */
   private ReusableLaunchable findRunningAppOrResource(final URL appFileURL,
         final HashMap theCollection) {

      // Find out if an application with same origin is already running.
      // If so, use that running application, else start a new application.
      Iterator runningApplications = theCollection.entrySet().iterator();
      while (runningApplications.hasNext()) {
         final Map.Entry entry = (Map.Entry) runningApplications.next();
         final ApplicationConfiguration aconf = (ApplicationConfiguration) entry
               .getValue();
         if (aconf.getNEAddress().equals(appFileURL)) {
            final Launchable l = (Launchable) entry.getKey();
            if (l instanceof ReusableLaunchable) {
               logger.fine("Found existing reusable application/resource for "
                     + appFileURL.toExternalForm());
               return (ReusableLaunchable) l;
            }
         }
      }
      logger.fine("No existing application/resource found for "
            + appFileURL.toExternalForm());
      return null;
   }

   /**
    * Loads the security classloader and creates the login context and methods
    * when needed. Then sends the login request.
    * 
    * @param jarCache
    *           The application cache that contains the files necessary for security
    * @param applicationConfiguration
    *           The application configuration containing url and other needed information
    * @param loader
    *           class loader
    * @throws LauncherException
    *            Could not start application
    * @throws se.elnolia.security.launcher.LauncherException
    *            Could not start application without logon
    */
   private void prepareForSecurity(final Cache jarCache,
         final ApplicationConfiguration applicationConfiguration, ClassLoader loader)
         throws se.elnolia.security.launcher.LauncherException {

      // The security class loader is built only once per launcher instance. Later secured launches
      // reuse it, along with the system properties set below. A second application's own security
      // files and SLS URLs therefore never replace those of the first.
      if (this.securityClassLoader == null) {
         final SecurityConfiguration rpsConfiguration = new SecurityConfiguration(
               applicationConfiguration, pm);

         final CachedApplication[] cachedFiles;
         try {
            cachedFiles = jarCache.prepareApplication(rpsConfiguration);
         } catch (final CacheException e) {
            throw new LauncherException("Could not prepare security because "
                  + "of a CacheException " + e.getMessage(), e);
         }
         this.securityClassLoader = getFactory().createClassLoader(cachedFiles,
               loader, true);

         // Make sure the RPS-related system properties gets set for SSU
         System.setProperty(this.pm
               .getString("ssu.propertyname.enabled", false), "true");
         System.setProperty(this.pm
               .getString("ssu.propertyname.slsurls", false),
               applicationConfiguration.getSLSUrls());
         logger.fine("slsurls: " + applicationConfiguration.getSLSUrls());

      }

      Throwable failure;
      try {

         // Retrieve the slsurls set and if it is not set then use the value
         // from the configuration file.
         final String slsUrls = System.getProperty(this.pm.getString(
               "ssu.propertyname.slsurls", false), applicationConfiguration
               .getSLSUrls());
         // The slsUrls value is read from the system property first; the configuration's SLS URLs
         // are used only when that property is unset. The property was set from the first secured
         // application's configuration, so later applications normally see that value.
         if ((slsUrls == null || slsUrls.length() <= 0)
               && this.prepareSecurityFirstTime) {
            this.prepareSecurityFirstTime = false;
            // The sls is not set.
            logger.warning("The SLS is not defined. "
                  + "Only possible to login using Stand Alone Mode");
            ErrorDialog d = new ErrorDialog("Single Logon Server not defined",
                  "There is no Single Logon Server defined. It is only"
                        + " possible to login using the 'Stand Alone Mode' option.");
            d.setVisible(!Boolean.getBoolean("launchertest.silent"));
         }

         // Retrieve login context and login method from security to be used for
         // login to the rps/sls. The retrieval is done only once.
         if (theLoginContext == null) {
            Class loginContextClass = securityClassLoader
                  .loadClass("se.elnolia.security.login.LoginContext");
            Method theGetInstanceMethod = loginContextClass.getMethod(
                  "getInstance", new Class[] {});
            theLoginContext = theGetInstanceMethod.invoke(null, (Object[]) null);
            theLoginMethod = loginContextClass.getMethod("login",
                  new Class[] {});
         }

         // Each secured launch triggers a login call. An "Already logged in" failure from the
         // login code counts as success, so existing credentials are reused.
         theLoginMethod.invoke(theLoginContext, (Object[]) null);

         return;
      } catch (NoSuchMethodException e) {
         failure = e;
         // Should never happen
         e.printStackTrace();
      } catch (IllegalArgumentException e) {
         failure = e;
         // Should never happen
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         logger.fine(e.getTargetException().getMessage());
         // Check if the user is already logged in
         if ("Already logged in".equals(e.getTargetException().getMessage())) {
            logger.fine("Already logged in. Reusing credentials.");
            return;
         }

         failure = e;
         e.printStackTrace();
         e.getTargetException().printStackTrace();
      } catch (ClassNotFoundException e) {
         failure = e;
         // Should never happen
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         failure = e;
         // Should never happen
         e.printStackTrace();
      }

      logger.severe(Localizer.getString("creds_fetching")
            + " " + Localizer.getString("failed"));
      logger.severe("Could not prepare security because: "
                   + failure.getClass().getName() + ": " + failure.getMessage());
      throw new se.elnolia.security.launcher.LauncherException(
            "Could not prepare security because "
                  + failure.getClass().getName(), failure);
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#NESwitch
    * @see java.lang.String
    */
   public void NESwitch(final String hostname,
         final Launchable applicationCaller)
         throws se.elnolia.security.launcher.LauncherException {
      ApplicationConfiguration appConfig = (ApplicationConfiguration) this.applicationConfigurations
            .get(applicationCaller);
      if (appConfig == null) {
         // if not found among the applications, it might be a resource
         appConfig = (ApplicationConfiguration) this.resourceConfigurations
               .get(applicationCaller);
      }
      // NESwitch fails when the caller is in neither map.
      if (appConfig == null) {
         // if no appConfig, abort (should never happen)
         throw new ConfigurationException(
               "Config for application/resource not found");
      }

      appConfig.changeNE(hostname);
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#getApplVersion
    * @see se.elnolia.security.launcher.Launchable
    */
   public Properties getApplVersion(final Launchable aApplicationCaller) {
      // An unknown caller gets an empty Properties object.
      final Properties result = new Properties();

      final ApplicationConfiguration appConfig = (ApplicationConfiguration) this.applicationConfigurations
            .get(aApplicationCaller);
      if (appConfig == null) {
         // if not found among the applications, it might be a resource
         final ApplicationConfiguration resConfig = (ApplicationConfiguration) this.resourceConfigurations
               .get(aApplicationCaller);
         if (resConfig != null) {
            final String revision = resConfig.getConfigurationFile()
                  .getRevision();
            result.setProperty("CUSTOM_APPL_PROD_NO", resConfig
                  .getConfigurationFile().getProductNumber());
            result.setProperty("CUSTOM_APPL_REV", revision);
         }
      } else {

         final String revision = appConfig.getConfigurationFile()
               .getRevision();
         result.setProperty("CUSTOM_APPL_PROD_NO", appConfig
               .getConfigurationFile().getProductNumber());
         result.setProperty("CUSTOM_APPL_REV", revision);
      }
      return result;
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#hasNESameVersion
    * @see se.elnolia.security.launcher.Launchable)
    */
   public boolean hasNESameVersion(final String neAddress,
         final Launchable applicationCaller) {
      return this.hasNESameVersion(neAddress);
   }

   private boolean hasNESameVersion(final String neAddress) {
      if (null != neAddress && neAddress.length() != 0) {
         // The key sets are copied into a new list because getRunningApplications returns the live
         // view of the map.
         final ArrayList allApplications = new ArrayList(
               this.getRunningApplications());
         allApplications.addAll(this.getRunningResources());

         // Every configuration file of every running application and resource must match. With
         // nothing running, the result is true.
         for (int i = 0; i < allApplications.size(); i++) {
            final Iterator iter = getConfigurationFiles(
                  (Launchable) allApplications.get(i)).iterator();
            while (iter.hasNext()) {
               final ApplicationFile appFile = (ApplicationFile) iter.next();
               final int applicationNECheckSum = appFile.getCheckSum();
               int NECheckSum = 0;
               try {
                  final URL url = new URL("http://" + neAddress
                        + appFile.getFilePath() + "/" + appFile.getName());
                  logger.info("Comparing " + url
                        + " with the one used by the application.");
                  final InputStream ins = url.openStream();
                  try {
                     final InputStreamReader isr = new InputStreamReader(ins);
                     final BufferedReader br = new BufferedReader(isr);

                     String temp = "";
                     String fileContent = "";
                     while ((temp = br.readLine()) != null)
                        fileContent += temp;
                     // Remove all non-word characters
                     fileContent = fileContent.replaceAll("\\W", "");
                     NECheckSum = fileContent.hashCode();

                     isr.close();
                     br.close();
                  } finally {
                     ins.close();
                  }
               } catch (MalformedURLException e) {
                  logger.warning("Incorrect NE address.");
                  // This will catch problems caused by illegal NE addresses.
                  e.printStackTrace();
               } catch (IOException e) {
                  logger.warning("Unable to reach network element.");
                  // This will catch problems caused by network error or
                  // that the connection to the network element is lost.
                  e.printStackTrace();
               }

               // If the file could not be read, NECheckSum stays 0, so it counts as a mismatch
               // unless the stored checksum is also 0. The first mismatch ends the check with
               // false.
               if (applicationNECheckSum != NECheckSum) {
                  logger
                        .info("Mismatching versions of NE configuration files.");
                  return false;
               }
            }
         }
         logger.info("Matching versions of NE configuration files.");
         return true;
      } else {
         logger
               .warning("NE Address is empty; cannot determine NE version");
         return false;
      }
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#hasNESameSecurityState
    * @see java.lang.String
    * @see se.elnolia.security.launcher.Launchable
    */
   public boolean hasNESameSecurityState(final String neAddress,
         final Launchable aApplicationCaller) {
      if (neAddress != null && neAddress.length() != 0) {
         final ApplicationConfiguration appConfig = getApplOrResourceConfiguration(aApplicationCaller);
         // A caller unknown to this launcher is reported as having the same security state.
         if (appConfig == null) {
            return true;
         }
         final SecurityState state;
         String path = null;
         String protocol = null;
         // Create new URL with the general path and the protocol from the
         // originally
         // specified one but the host and port from the new NE address
         path = appConfig.getNEAddress().getPath();
         protocol = appConfig.getNEAddress().getProtocol();
         URL url = null;

         try {
            URL tmp_url = new URL("http://" + neAddress);
            url = new URL(protocol, tmp_url.getHost(), tmp_url.getPort(), path);
         } catch (MalformedURLException e1) {
            logger
                  .warning("Couldn't determine secure state because of malformed URL");
            return false;
         }
         try {
            state = new SecurityState(url);
         } catch (SecurityException e) {
            // A SecurityException "is thrown by the SecurityManager to indicate
            // a security violation".
            e.printStackTrace();
            return false;
         }

         return state.equals(appConfig.getSecuritystate());
      } else {
         logger
               .warning("NE Address is empty; cannot determine NE security state");
         return false;
      }
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#getFile
    * @see java.net.URL.
    */
   public String getFile(URL aFile, DownloadListener aDownloadListener)
         throws LauncherException {
      // The return value is the local cache path of the file, not a URL.
      final String seperator = File.separator;
      String theFilename = null;
      ApplicationFile theApplFile = null;

      try {
         // The application has supplied a filename, retrieve the filename from
         // the URL.
         final String[] URLParts = aFile.getPath().split("/");
         // The file name is the last segment of the URL path; for example "/dl/lib/x.jar" gives
         // "x.jar".
         String filename = URLParts[URLParts.length - 1];

         JarInputStream jis;
         Manifest jarManifest;
         String jarSpecificationVersion;
         String jarImplementationVersion;
         java.util.jar.Attributes mainAttributes;

         // Read the manifest specifing the names and versions
         jis = new JarInputStream(aFile.openStream());
         try {
            jarManifest = jis.getManifest();
            if (jarManifest == null) {
               throw new LauncherException("Could not open manifest from URL: "
                     + aFile.toExternalForm());
            }
            mainAttributes = jarManifest.getMainAttributes();
            jarSpecificationVersion = mainAttributes
                  .getValue(java.util.jar.Attributes.Name.SPECIFICATION_VERSION);
            jarImplementationVersion = mainAttributes
                  .getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION);
            if (jarSpecificationVersion == null || jarImplementationVersion == null) {
               throw new LauncherException("Missing version attributes in manifest from URL: "
                     + aFile.toExternalForm());
            }
            // Jars earlier signed has had alphanumeric version number.
            final String specificationRevision = Revision.rewritePreferred(jarSpecificationVersion
                  .toUpperCase().replaceAll("\\s", ""));
            final String implementationRevision = Revision.rewritePreferred(jarImplementationVersion
                  .toUpperCase().replaceAll("\\s", ""));

            // Read specific cache mapping specific for the NE, within the common
            // cache.
            final String cacheDirName = this.pm.getString(
                  "se.elnolia.security.launcher.cachedirname", true);
            final String filePath = cacheDirName
                  + seperator
                  + specificationRevision
                  + seperator
                  + implementationRevision + seperator;

            // The target's canonical path must lie under the cache directory before anything is
            // downloaded. Manifest versions containing ".." or separators could otherwise place the
            // file elsewhere on disk.
            if (!isInsideDirectory(new File(cacheDirName + seperator), new File(
                  filePath + filename))) {
               throw new LauncherException("Requested file " + filename
                     + " in path " + filePath
                     + " is outside of the cache directory");
            }

            logger.fine("Application requested file " + filename + " in path "
                  + filePath + " to be downloaded if not present.");
            theApplFile = new ApplicationFile(filename, filePath,
                  jarSpecificationVersion, jarImplementationVersion);
            // Create a cache where downloads can occur and start the actual
            // download of the file.
            final Cache cacheManager = new Cache(aDownloadListener,
                  new StubbedVerifyListener(), pm);
            cacheManager.getFile(theApplFile, aFile, true);
            theFilename = filePath + filename;
         } finally {
            jis.close();
         }
      } catch (IOException e) {
         throw new LauncherException("Could not open manifest from URL: "
               + aFile.toExternalForm(), e);
      }

      return theFilename;
   }

   /**
    * Tells whether a file lies within a directory.
    */
   private static boolean isInsideDirectory(final File base, final File target)
         throws IOException {
      String basePath = base.getCanonicalPath();
      // The trailing separator stops a sibling such as "/cache2/x" from passing as inside
      // "/cache". Canonical paths resolve ".." and symbolic links before the comparison.
      if (!basePath.endsWith(File.separator)) {
         basePath = basePath + File.separator;
      }
      return target.getCanonicalPath().startsWith(basePath);
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#onExit
    * @see se.elnolia.security.launcher.Launchable
    */
   public synchronized void onExit(final Launchable aOnExitApplication) {
      ApplicationConfiguration applConf = null;

      // We want to remove the caller application from the
      // correct collection and then, if it was an application, look at the
      // remaining applications to see if this launcher can be closed
      // first see if it is an application, i.e. in applicationConfigurations
      applConf = removeApplicationconfiguration(aOnExitApplication);

      // Applications are checked before resources. A resource exit returns early, so only an
      // application exit, or a caller found in neither map, reaches the credential release and the
      // shutdown check.
      if (applConf != null) {
         // The caller was an application and it was removed
         logger.fine("The application '" + aOnExitApplication.toString()
               + "' was removed from the collection of applications.");
      } else {
         // The caller was not an application, so try to remove a resource
         // instead
         applConf = (ApplicationConfiguration) this.resourceConfigurations
               .remove(aOnExitApplication);
         if (applConf != null) {
            // The caller was an resource and it was removed
            // No further action required
            logger.fine("The resource '" + aOnExitApplication.toString()
                  + "' was removed from the collection of resources.");
            return;
         }
      }
      
      String displayName = "";
      if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
      // When we reach this point the caller was an application, not a resource
      // Update the application instance index after deleting the user credentials
      try {
         // Delete user credentials
         if (applConf != null) {
            // If the caller was in neither map, displayName stays "" and is still passed to
            // releaseCredentials.
            displayName = applConf.getDisplayName();
         }
         if (securityClassLoader != null) {
            final Class loginContextClass = securityClassLoader
                  .loadClass("se.elnolia.security.login.LoginContext");
            final Method theGetInstanceMethod = loginContextClass.getMethod(
                  "getInstance", new Class[] {});
            final Object loginContext = theGetInstanceMethod.invoke(null,
                  (Object[]) null);
            final Method theReleaseCredentialsMethod = loginContextClass
                  .getMethod("releaseCredentials", new Class[] { Class
                        .forName("java.lang.String") });
            theReleaseCredentialsMethod.invoke(loginContext, displayName);
            // Decrement the instance index when an application instance exits.
            System.setProperty("se.elnolia.security.launcher.applIndex", Integer
                  .toString(Integer.parseInt(System
                        .getProperty("se.elnolia.security.launcher.applIndex")) - 1));

         }
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      } catch (NoSuchMethodException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      } catch (IllegalStateException e) {
         // Proceed anyway.
      }
      }

      // Now look at how many applications are running
      logger.fine(this.applicationConfigurations.size()
            + " running applications; " + this.resourceConfigurations.size()
            + " running resources");
      // Once the last application has exited, all resources are terminated and the launcher shuts
      // down. Resources never keep the launcher alive on their own.
      if (this.applicationConfigurations.isEmpty()) {
         //The number of applications are empty, e.g., all applications have called onExit
         logger
               .fine("All applications have called onExit. Terminating all resources.");
         exitAllResources();
         logger.fine("Quitting this launcher instance.");
         // Without a meta launcher, the JVM is ended outright, and nothing after this line runs.
         if (metaLauncher == null) {
            System.exit(0);
         }

         try {
            final Method onExit = metaLauncher.getClass().getMethod("onExitStatic",
                  Class.forName(this.getClass().getPackage().getName() +
                          ".VersionedLauncherInterface"));
            // The reflective lookup above only tests that onExitStatic exists. If it does not, or
            // the interface class cannot be loaded, the instance onExit method of the meta
            // launcher is called instead.
            MetaLauncher.onExitStatic(this);
         }
         catch (NoSuchMethodException nsme) {
            // Fall back to the call to onExit
            try {
               final Method onExit = metaLauncher.getClass().getMethod("onExit",
                     Class.forName(this.getClass().getPackage().getName() +
                             ".VersionedLauncherInterface"));
               onExit.invoke(this.metaLauncher, this);
            } catch (ClassNotFoundException e) {
               // Should never happen
               e.printStackTrace();
            } catch (NoSuchMethodException e) {
               // Should never happen
               e.printStackTrace();
            } catch (IllegalAccessException e) {
               // Should never happen
               e.printStackTrace();
            } catch (InvocationTargetException e) {
               // Should never happen
               e.printStackTrace();
            }
         } catch (ClassNotFoundException cnfe) {
            // Should never happen
            try {
               final Method onExit = metaLauncher.getClass().getMethod("onExit",
                     Class.forName(this.getClass().getPackage().getName() +
                             ".VersionedLauncherInterface"));
               onExit.invoke(this.metaLauncher, this);
            } catch (ClassNotFoundException e) {
               // Should never happen
               e.printStackTrace();
            } catch (NoSuchMethodException e) {
               // Should never happen
               e.printStackTrace();
            } catch (IllegalAccessException e) {
               // Should never happen
               e.printStackTrace();
            } catch (InvocationTargetException e) {
               // Should never happen
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Terminates all running resources.
    */
   private void exitAllResources() {
      // First, extract all keys in a separate array, it needs to be like this
      // in order to avoid a ConcurrentModificationException. This is because
      // after each exit(), this.resourceConfigurations will lose one key...
      Launchable[] keys = (Launchable[]) resourceConfigurations.keySet().toArray(
            new Launchable[resourceConfigurations.keySet().size()]);
      for (int i = 0; i < keys.length; i++) {
         Launchable toBeTerminated = keys[i];
         // Skip keys that are null
         if(null != toBeTerminated) { 
            logger.fine("Before exit of resource:" + keys[i].toString());
            toBeTerminated.exit();
            logger.fine("After exit of resource:" + keys[i].toString());
         }
      }
      // The map is cleared after the loop, so it ends up empty even if some exit() calls do not
      // report back through onExit.
      this.resourceConfigurations.clear();
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#getRunningApplications()
    */
   public synchronized Collection getRunningApplications() {
      // This returns the map's live key view, so it reflects later additions and removals.
      return this.applicationConfigurations.keySet();
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#getRunningResources()
    */
   public synchronized Collection getRunningResources() {
      return this.resourceConfigurations.keySet();
   }

   /**
    * @see se.elnolia.security.launcher.LauncherInterface#getConfigurationFiles
    * @see se.elnolia.security.launcher.Launchable
    */
   public Collection getConfigurationFiles(final Launchable aApplication) {
      final ApplicationConfiguration config = getApplOrResourceConfiguration(aApplication);
      if (config != null) {
         return config.getConfigurationFiles();
      } else {
         return null;
      }
   }

   /**
    * @return the launcher version
    */
   public String getVersion() {
      return this.manifestVersion;
   }

   /**
    * Utility to set product number and revision. Used by the constructor.
    */
   private void setProductAndVersion() {
      CachedJarFile launcherFile = null;
      try {
         // Work with the local file and not the downloaded one.
         final String file = this.getClass().getProtectionDomain()
         .getCodeSource().getLocation().getFile()
               .replaceAll("%20", " ");
         logger.fine(file);
         launcherFile = new CachedJarFile(file, false);
         this.manifestVersion = launcherFile.getAttributes()
               .getRevision();
         this.manifestCxc = launcherFile.getAttributes().getProductNumber();
      } catch (CacheException e) {
         e.printStackTrace();
         logger.warning("Couldn't determine launcher version");
         // The placeholders appear as the product and version on the splash window.
         this.manifestVersion = "_UNKNOWN_";
         this.manifestCxc = "_UNKNOWN_";
      }
   }

   /**
    * This returns null while no splash is open or after closeSplash.
    */
   public ProgressListenerInterface getProgressListener() {
      return this.splashWindow;
   }

   /**
    * Get the ProgressListenerInterface for this launcher instance. The
    * ProgressListenerInterface is used for updating the GUI and can be used to
    * feed a percentage bar.
    * 
    * @return A progresslistener from the splash window shown by showSplash().
    */
   public ProgressListenerInterface openSplash() {
      if (this.splashWindow == null) {
         this.splashWindow = new SplashWindow(this.manifestCxc,
               this.manifestVersion);
      }
      // Marking this launcher as the updater allows closeSplash to close the window; it closes
      // only a splash window owned by this launcher.
      this.splashWindow.setUpdater(this);
      this.splashWindow.showSplash();
      return this.splashWindow;
   }

   /**
    * Set an application's ExceptionHandlerInterface on the system event queue
    * and on the metalauncher.
    * @param application the application that wants to get the exceptions
    * @param ehi class implementing ExceptionHandlerInterface
    */
   public void setExceptionHandler(final Launchable application,
         final ExceptionHandlerInterface ehi) {
      logger.fine("Setting exception handler for "
            + application.getClass().getName());
      
      try {
         // setExceptionHandler is looked up on the runtime class of the system event queue. If
         // that queue does not declare the method, a warning is logged and the handler is still
         // passed to the meta launcher below.
         final EventQueue systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
         final Method setExceptionHandler =
            systemEventQueue.getClass().getMethod("setExceptionHandler",
                  new Class[] {Launchable.class, ExceptionHandlerInterface.class});
             setExceptionHandler.invoke(systemEventQueue, new Object[] {application, ehi});
      } catch (NoSuchMethodException e1) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e1.getMessage());
         e1.printStackTrace();
      } catch (IllegalArgumentException e1) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e1.getMessage());
         e1.printStackTrace();
      } catch (IllegalAccessException e1) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e1.getMessage());
         e1.printStackTrace();
      } catch (InvocationTargetException e1) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e1.getMessage());
         e1.printStackTrace();
      }
      
      // Reflection is used since we don't know which version of the metaLauncher we have
      try {
         // The meta launcher may be of any version, so a missing method is only logged.
         if (this.metaLauncher != null) {
            final Method setExceptionHandler =
               this.metaLauncher.getClass().getMethod("setExceptionHandler",
                     new Class[] {Launchable.class, ExceptionHandlerInterface.class});
            setExceptionHandler.invoke(this.metaLauncher, new Object[] {application, ehi});
         }
      } catch (NoSuchMethodException e) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e.getMessage());
         e.printStackTrace();
      } catch (IllegalArgumentException e) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e.getMessage());
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e.getMessage());
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         // Should never happen. Log and print on stdout
         logger.warning("A problem occured while setting exception handler: "
               + e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Closes the splash window and resets the variable used to determine if the
    * caller can close the splash. This method should be used if an exception
    * has been thrown and the splash window needs to be closed.
    */
   private void closeSplash() {
      if (this.splashWindow != null
            && this.splashWindow.getUpdater() == this) {
         this.splashWindow.close();
         this.splashWindow = null;
      }
   }

   /**
    * This method sets a default value for property name "OAIAddr" if it not
    * set. The value set is the IP address of the local host used when
    * connecting to a NE. This method only sets the property OAIAddr if the
    * property is not set by the user.
    * 
    * @param neAddress
    *           String representing the NE address
    * @throws ConfigurationException
    *            if problems when setting address
    */
   private void setCallBackAddress(final String neAddress)
         throws ConfigurationException {
      try {
         InetAddress targetAddress = null;
         String neHost = neAddress;
         String neHostPort = null;
         // The address is split at the first colon only. For example, "ne1:8080" gives host "ne1"
         // and port 8080. "ne1:" and "ne1" keep port 80, and a leading colon (sep 0) leaves the
         // whole string as the host.
         int sep = neAddress.indexOf(":");
         if (sep > 0) {
            neHost = neAddress.substring(0, sep);
            if (neAddress.length() > sep + 1) {
               neHostPort = neAddress.substring(sep + 1);
            }
         }
         targetAddress = InetAddress.getByName(neHost);
         int port = 80;
         if (neHostPort != null && !neHostPort.equalsIgnoreCase("")) {
            try {
               port = Integer.parseInt(neHostPort);
            } catch (NumberFormatException nfe) {
               logger.fine("NumberFormatException in parseInt of "
                     + neHostPort);
               port = 80;
            }
         }

         logger
               .fine("Will create a socket for getting local host address for setting of OAIAddr");

         Socket socket = null;
         socket = new Socket();
         InetSocketAddress sockAdress = new InetSocketAddress(targetAddress,
               port);
         // The connect timeout comes from sun.net.client.defaultConnectTimeout, in milliseconds,
         // only when that property parses as an integer. Otherwise connect blocks without a
         // timeout, and the 15000 default goes unused.
         boolean doBlock = false;
         int timeWait = 15000; // Default value to wait before timeout.
         final String connectTimeoutProperty = System
               .getProperty("sun.net.client.defaultConnectTimeout");
         if (null != connectTimeoutProperty
               && connectTimeoutProperty.trim().length() > 0) {
            try {
               timeWait = Integer.parseInt(connectTimeoutProperty.trim());
               doBlock = true;
            } catch (NumberFormatException nfe) {
               doBlock = false;
            }
         }

         if (doBlock) {
            socket.connect(sockAdress, timeWait);
         } else {
            socket.connect(sockAdress);
         }

         // Connecting to the NE selects the local interface that routes to it. That interface's
         // address becomes the callback address, which is what the NE can reach.
         System.setProperty(POA_CALLBACK_ADDRESS, socket.getLocalAddress()
               .getHostAddress());
         socket.close();
         logger.fine("OAIAddr: "
               + System.getProperty(POA_CALLBACK_ADDRESS, "Not set!"));
      } catch (Exception e) {
         logger.warning("Exception while trying to get a connection to "
               + neAddress + " for OAIAddr property setting. " + e);
         if (logger.isLoggable(Level.FINE)) {
            e.printStackTrace();
         }
         throw new ConfigurationException(
               "It was not possible to set up a connection to the NE "
                     + neAddress, e);
      }
   }

   /**
    * @see se.elnolia.security.launcher.emnotification.EmNotificationServiceInterface#addEmNotificationListener
    **/
   public void addEmNotificationListener(
         final EmNotificationListenerInterface emNotificationListener) {
      emNotificationService.addEmNotificationListener(emNotificationListener);
   }

   /**
    * @see se.elnolia.security.launcher.emnotification.EmNotificationServiceInterface#removeEmNotificationListener
    */
   public void removeEmNotificationListener(
         final EmNotificationListenerInterface emNotificationListener) {
      emNotificationService
            .removeEmNotificationListener(emNotificationListener);
   }

   /**
    * 
    * Send a notification to all listeners.
    * 
    * @param emEventInterface
    *           The emEventInterface that carries the notification to send.
    */
   public void sendNotification(final EmEventInterface emEventInterface) {
      emNotificationService.sendNotification(emEventInterface);
   }
}
