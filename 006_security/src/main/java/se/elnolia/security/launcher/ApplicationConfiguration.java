package se.elnolia.security.launcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.parser.ConfigurationAccess;
import se.elnolia.security.launcher.parser.ConfigurationAccessFactory;
import se.elnolia.security.launcher.parser.CustomApplJavaVersion;
import se.elnolia.security.launcher.parser.CustomApplParameters;
import se.elnolia.security.launcher.parser.EmApplication;
import se.elnolia.security.launcher.parser.EmApplicationConfiguration;
import se.elnolia.security.launcher.parser.EmApplicationFile;
import se.elnolia.security.launcher.parser.EmApplicationSee;
import se.elnolia.security.launcher.parser.ParserException;
import se.elnolia.security.launcher.parser.ParserInputEmptyException;
import se.elnolia.security.launcher.util.Log;

/**
 * Configuration of one application, read from a configuration file at a URL together with the
 * files it references. Each parsed URL is registered in ConfigurationFileList and reused from
 * there.
 */
public class ApplicationConfiguration implements ApplicationCacheInterface {

    // The logger
    private static Logger logger = Log.getLogger(ApplicationConfiguration.class.getName());

    /**
     * Empty unless set by a display-name constructor or restored from ConfigurationFileList.
     */
    private String displayName = "";

    // Type of configuration file (front or back)
    private short type = TYPE_NONE;
    /**
     * TYPE_NONE remains only when parsing did not get as far as classifying the file.
     */
    private static final short TYPE_NONE = 0;
    private static final short TYPE_FRONT = 1;
    private static final short TYPE_BACK = 2;

    private ApplicationFileInterface launcherFile = null;

    // A cache implementation for storing application files
    private Cache cache = null;

    // The security state (ticket and URLs)
    private SecurityState securityState = null;

    // The URL used to locate the configuration file for the application
    // (typically an XML file)
    private URL NEAddress;
    /**
     * Starts empty from the no-arg constructor. It is filled with this file's parameters, then
     * inherited ones, then CUSTOM_APPL_REV.
     */
    private Properties applicationParameters;

    // The name of the entry point class within the application defined by this
    // file
    private String applicationEntrypointClass = "";

    /**
     * Filled only for front files or from a stored entry.
     */
    private String SLSUrls = "";

    // The name of the application (typically the name of the entry point class
    // within the application)
    private String applicationName = "";

    // List of applications jar files which are required by the application
    private HashMap applicationJarFiles = new HashMap();

    // The raw content of the configuration file
    private String configFileContent;

    // List of common jar files which are required by the application
    private HashMap commonApplicationJarFiles = new HashMap();

    // List of configuration files from other applications which are referenced
    // from this cfg.xml file
    private Collection referencedXmlFiles = new Vector();

    // The configuration file for this application
    private ApplicationFileInterface configurationFile;

    protected ApplicationConfiguration() {
        super();
        applicationParameters = new Properties();
    }

    private ApplicationConfiguration(URL NEAddress, Cache cache, SecurityState securityState, boolean isThisTopLevel)
                    throws ConfigurationException {
        this();

        this.cache = cache;
        this.NEAddress = NEAddress;

        // A URL already parsed in this process is restored from ConfigurationFileList without
        // parsing. The raw content is re-read from the cache because parents compute a reference's
        // checksum from getConfigFileContent. A cache failure here fails the construction.
        ConfigurationFile storedConfigFile = ConfigurationFileList.getConfigurationFile(NEAddress.toExternalForm());
        if (storedConfigFile != null) {
            try {
                configFileContent = this.cache.getConfigurationFileAsString(this.NEAddress);
            } catch (CacheException e) {
                throw new ConfigurationException("Could not get configuration file", e);
            }
            setFromStoredConfigFile(storedConfigFile);

        } else {
            // The first security state created or passed in becomes the global one. Once a global
            // state exists it is used, even when a different securityState argument is given.
            SecurityState ss = ConfigurationFileList.getGlobalSecurityState();
            if (securityState == null && ss == null) {
                try {
                    this.securityState = new SecurityState(NEAddress);
                    ConfigurationFileList.setGlobalSecurityState(this.securityState);
                } catch (SecurityException e) {
                    throw new ConfigurationException("Could not get security state from NE", e);
                }
            } else {
                if (ss == null) {
                    ss = securityState;
                    ConfigurationFileList.setGlobalSecurityState(securityState);
                }
                this.securityState = ss;
            }
            readFromURL(this.NEAddress, isThisTopLevel);
        }
    }

    private ApplicationConfiguration(URL NEAddress, Cache cache,
                                    boolean findOutOnlyTheLauncherRevision, boolean isThisTopLevel)
                    throws ConfigurationException {
        this();

        this.cache = cache;
        this.NEAddress = NEAddress;

        // Launcher-revision mode parses only the launcher and Java version tags. It obtains no
        // security state and registers nothing in ConfigurationFileList.
        if (findOutOnlyTheLauncherRevision) {
            readFromURLToFindOutLauncherRevision(this.NEAddress, isThisTopLevel);

        } else {
            ConfigurationFile storedConfigFile = ConfigurationFileList.getConfigurationFile(NEAddress
                            .toExternalForm());
            if (storedConfigFile != null) {
                setFromStoredConfigFile(storedConfigFile);

            } else {
                SecurityState ss = ConfigurationFileList.getGlobalSecurityState();
                if (ss == null) {
                    try {
                        this.securityState = new SecurityState(NEAddress);
                        ConfigurationFileList.setGlobalSecurityState(this.securityState);
                    } catch (SecurityException e) {
                        throw new ConfigurationException("Could not get security state from NE", e);
                    }
                } else {
                    this.securityState = ss;
                }
                readFromURL(this.NEAddress, isThisTopLevel);
            }
        }
    }

    public ApplicationConfiguration(URL NEAddress, Cache cache,
                                    boolean findOutOnlyTheLauncherRevision) throws ConfigurationException {
        // Every public constructor treats the URL as a top-level file, so that file must describe
        // a launcher.
        this(NEAddress, cache, findOutOnlyTheLauncherRevision, true);
    }

    public ApplicationConfiguration(URL NEAddress, Cache cache)
                    throws ConfigurationException {
        this(NEAddress, cache, (SecurityState) null);
    }

    protected ApplicationConfiguration(URL NEAddress, Cache cache,
                                       SecurityState securityState) throws ConfigurationException {
        this(NEAddress, cache, securityState, true);
    }

    public ApplicationConfiguration(URL NEAddress, Cache cache,
                                    String displayName) throws ConfigurationException {
        // displayName is set after the delegated constructor has read the file, so it replaces any
        // display name restored from ConfigurationFileList.
        this(NEAddress, cache);

        this.displayName = displayName;
    }

    public ApplicationConfiguration(URL NEAddress, Cache cache,
                                    String displayName, SecurityState securityState) throws ConfigurationException {
        this(NEAddress, cache, securityState);

        this.displayName = displayName;
    }

    public ApplicationConfiguration(URL NEAddress, Cache cache,
                                    String displayName, boolean findOutOnlyTheLauncherRevision)
                    throws ConfigurationException {
        this(NEAddress, cache, findOutOnlyTheLauncherRevision);

        this.displayName = displayName;
    }

    /**
     * Rebuilds the two file maps keyed by name from the stored vectors. A repeated name there
     * replaces the earlier entry instead of throwing, as parsing does.
     */
    private void setFromStoredConfigFile(ConfigurationFile storedConfigFile) {
        NEAddress = storedConfigFile.getNEAddress();
        SLSUrls = storedConfigFile.getSlsURLs();
        displayName = storedConfigFile.getDisplayName();
        securityState = storedConfigFile.getSecurityState();
        configurationFile = storedConfigFile.getTheConfigurationFile();
        applicationName = storedConfigFile.getApplicationName();
        applicationEntrypointClass = storedConfigFile.getApplicationClassName();
        launcherFile = storedConfigFile.getLauncherFile();
        referencedXmlFiles = storedConfigFile.getTheReferredConfigurationFiles();

        Vector vApp = storedConfigFile.getApplicationFiles();
        Vector vCommonApp = storedConfigFile.getCommonApplicationFiles();

        for (int i = 0; i < vApp.size(); i++) {
            ApplicationFile tmpApp = (ApplicationFile) vApp.elementAt(i);
            applicationJarFiles.put(tmpApp.getName(), tmpApp);
        }

        for (int i = 0; i < vCommonApp.size(); i++) {
            ApplicationFile tmpApp = (ApplicationFile) vCommonApp.elementAt(i);
            commonApplicationJarFiles.put(tmpApp.getName(), tmpApp);
        }
        applicationParameters = storedConfigFile.getApplicationParameters();
    }

    /**
     * Method readFromURL.
     * 
     * @param url
     * @throws ConfigurationException
     */
    private void readFromURL(URL url, boolean isThisTopLevel)
                    throws ConfigurationException {
        String xml;
        try {
            xml = this.cache.getConfigurationFileAsString(url);
            // Null or empty content is rejected here. The revision-only path leaves that case to
            // the parser.
            if (xml == null || xml.length() == 0) {
                throw new ConfigurationException(
                                "Could not get configuration file");
            }
        } catch (VersionException ve) {
            // VersionException propagates as is instead of becoming the cause of a
            // ConfigurationException.
            throw ve;
        } catch (CacheException e) {
            throw new ConfigurationException(
                            "Could not get configuration file", e);
        }

        parseFile(xml, url, isThisTopLevel);

        // A top-level file must end up with a launcher, either directly or through
        // <EM_LAUNCHER_SEE>.
        if (isThisTopLevel && launcherFile == null) {
            throw new ConfigurationException(
                            "Unable to find launcher.jar description");
        }
    }

    /**
     * Method readFromURLToFindOutLauncherRevision.
     * 
     * @param url
     * @throws ConfigurationException
     */
    private void readFromURLToFindOutLauncherRevision(URL url, boolean isThisTopLevel)
                    throws ConfigurationException {
        String xml;
        try {
            xml = this.cache.getConfigurationFileAsString(url);

        } catch (CacheException e) {
            throw new ConfigurationException(
                            "Could not get configuration file", e);
        } catch (VersionException ve) {
            throw ve;
        }

        parseFileToFindOutLauncherRevision(xml, url, isThisTopLevel);

        if (isThisTopLevel && launcherFile == null) {
            throw new ConfigurationException(
                            "Bootstrapper: Unable to find launcher.jar description");
        }
    }

    /**
     * Method parseFile
     * 
     * @throws ConfigurationException
     */
    private void parseFile(String al, URL url, boolean isThisTopLevel)
                    throws ConfigurationException {
        // Parses one configuration file, loads every file it references, fills this object and
        // registers the result under the URL in ConfigurationFileList. The content is kept even
        // when it turns out to be empty.
        this.configFileContent = al;

        if ((al == null) || (al.length() == 0)) {
            throw new ConfigurationException("Could not parse file");
        }

        ConfigurationAccess configAccess = ConfigurationAccessFactory
                        .getConfigurationAccess();

        // SET THE XML FILE CONTENT (the XML file to parse)
        try {
            configAccess.setFileContent(al);
        } catch (ParserInputEmptyException ex) {
            // continue parsing, some data may be returned...
        }

        // For a file part "/apps/x/cfg.xml" this gives the simple name "cfg.xml" and the path
        // "/apps/x".
        String xmlFileName = url.getFile();
        String simpleXmlFileName = xmlFileName.substring(
                        xmlFileName.lastIndexOf("/") + 1, xmlFileName.length());
        String fileNamePath;
        fileNamePath = xmlFileName.substring(0, xmlFileName.lastIndexOf("/"));

        ApplicationFile referredConfigurationFile = null;

        EmApplication emApplication = null;
        EmApplicationConfiguration emApplicationConfiguration = null;

        // Get the XML tags with the information from the XML file.
        Collection emApplicationFile = null;
        Collection emCommonApplicationFile = null;
        Collection emApplicationSee = null;
        Collection emLauncherFile = null;
        Collection emLauncherSee = null;
        Collection customApplParameters = null;
        CustomApplJavaVersion customApplJavaVersion = null;

        // Retrieve the XML File values
        try {
            emApplication = configAccess.getEmApplication(); // The <EM_APPLICATION> tag
            emApplicationConfiguration = configAccess
                            .getEmApplicationConfiguration(); // The <EM_APPLICATION_CONFIG_FILE> tag
            emApplicationFile = configAccess.getEmApplicationFile(); // The collection of all <EM_APPLICATION_FILE> tags
            emCommonApplicationFile = configAccess
                            .getEmCommonApplicationFile(); // The collection of all <EM_COMMON_APPLICATION_FILE>
            // tags
            emApplicationSee = configAccess.getEmApplicationSee(); // The collection of all <EM_APPLICATION_SEE> tags
            emLauncherFile = configAccess.getEmLauncherFile();
            // The collection of all
            // <EM_LAUNCHER_FILE> tags
            emLauncherSee = configAccess.getEmLauncherSee(); // The collection
            // of all <EM_LAUNCHER_SEE> tags
            customApplParameters = configAccess.getCustomApplParameters(); // The collection of all <CUSTOM_APPL_PARAMETERS> tags
            customApplJavaVersion = configAccess.getCustomApplJavaVersion(); // The <CUSTOM_APPL_JAVA_VERSION> tag

            // Top-level files must carry one of the two launcher tag kinds, referenced files may
            // carry neither, and no file may carry both.
            if (isThisTopLevel && emLauncherFile.isEmpty() && emLauncherSee.isEmpty()) {
                throw new ConfigurationException(
                                "ApplicationConfiguration is faulty: missing both <EM_LAUNCHER_FILE> and <EM_LAUNCHER_SEE> tags");
            }
            if (!emLauncherFile.isEmpty() && !emLauncherSee.isEmpty()) {
                throw new ConfigurationException(
                                "ApplicationConfiguration is faulty: conflicting <EM_LAUNCHER_FILE> and <EM_LAUNCHER_SEE> tags");
            }

            // Exactly one of <EM_APPLICATION> (front file) and <EM_APPLICATION_CONFIG_FILE> (back
            // file) must be present.
            if (emApplication.isSet() && !emApplicationConfiguration.isSet()) {
                type = TYPE_FRONT;
            } else if (!emApplication.isSet() && emApplicationConfiguration.isSet()) {
                type = TYPE_BACK;
            } else {
                throw new ConfigurationException(
                                "ApplicationConfiguration is faulty: missing or conflicting <EM_APPLICATION> and <EM_APPLICATION_CONFIG_FILE> tags");
            }
        } catch (ParserInputEmptyException ex) {
            throw new ConfigurationException("Could not find configuration file", ex);
        } catch (ParserException ex) {
            throw new ConfigurationException("Could not parse configuration file", ex);
        }

        // Check Java version
        String version = System.getProperty("java.version");
        String minimumVersion = customApplJavaVersion.getMin();
        String recommendedVersion = customApplJavaVersion.getRecommended();
        if (!javaVersionPossiblyGreaterThan(version, minimumVersion)) {
            String msg = "The Java Runtime Environment version is too old. Minimum: "
                            + minimumVersion;
            if (javaVersionPossiblyGreaterThan(recommendedVersion, minimumVersion)) {
                msg += " (" + recommendedVersion + " recommended)";
            }
            throw new ConfigurationException(msg);
        }

        String configurationFilePrdNo = "";
        String configurationFileRev = "";

        switch (type) {
        case TYPE_FRONT:
            applicationEntrypointClass = emApplication.getCustomApplInitClass();
            applicationName = emApplication.getCustomApplName();
            configurationFilePrdNo = emApplication.getCustomApplProdNo();
            configurationFileRev = emApplication.getCustomApplRev();
            configurationFile = new ApplicationFile(applicationName, "",
                            configurationFilePrdNo, configurationFileRev);

            // Using a front-file instead of <EM_APPLICATION_SEE>, lets make the
            // code believe that there is one
            // and add it to the referencedXmlFiles vector.
            referredConfigurationFile = new ApplicationFile(simpleXmlFileName,
                            fileNamePath, configurationFilePrdNo, configurationFileRev);
            // The checksum ignores every character outside [A-Za-z0-9_], so whitespace, quotes and
            // markup punctuation do not change it. For example <A x="1"/> and <A  x='1' /> both
            // reduce to "Ax1".
            referredConfigurationFile.setCheckSum(configFileContent.replaceAll("\\W", "").hashCode());
            referencedXmlFiles.add(referredConfigurationFile);

            // SLSUrls is taken from the security state only for front files; back files leave it
            // empty. The stored entry gets it in both cases.
            SLSUrls = securityState.getSLSUrls();
            break;
        case TYPE_BACK:
            configurationFilePrdNo = emApplicationConfiguration
                            .getCustomApplProdNo();
            configurationFileRev = emApplicationConfiguration.getCustomApplRev();
            configurationFile = new ApplicationFile(emApplicationConfiguration
                            .getFileName(), fileNamePath, configurationFilePrdNo,
                            configurationFileRev);
            break;
        default:
            logger.severe("Unexpected configuration file type: should have been TYPE_FRONT or TYPE_BACK");
            break;
        }

        // Product number and revision are uppercased with all whitespace removed before caching,
        // so "cxc 123 45" and "r1a" are stored as "CXC12345" and "R1A".
        if (cache.cacheConfigurationFile(configFileContent, configurationFilePrdNo.toUpperCase()
                        .replaceAll("\\s", ""), configurationFileRev.toUpperCase().replaceAll("\\s", ""), simpleXmlFileName) == false) {
            logger.warning("Could not cache configuration file: " + simpleXmlFileName);
        }

        // The entry is registered in ConfigurationFileList only at the very end. A file whose
        // parsing throws is therefore never stored there, although references already loaded stay
        // registered.
        ConfigurationFile storedConfiguration = new ConfigurationFile(applicationName, applicationEntrypointClass);

        storedConfiguration.setNEAddress(url);
        storedConfiguration.setSecurityState(this.securityState);
        storedConfiguration.setSlsURLs(securityState.getSLSUrls());
        storedConfiguration.addTheConfigurationFile(configurationFile);
        if (referredConfigurationFile != null) {
            storedConfiguration.addAReferredConfigurationFile(referredConfigurationFile);
        }

        ApplicationFile tmpFile; // used both for files owned by this xml and
        // <EM_APPLICATION_FILE> / <EM_COMMON_APPLICATION_FILE>


        // Add all <EM_APPLICATION_FILE> files
        for (Iterator it = emApplicationFile.iterator(); it.hasNext();) {
            EmApplicationFile app = (EmApplicationFile) it.next();
            // Build the file
            tmpFile = new ApplicationFile(app.getFileName(), app
                            .getFilePath(), app.getFileProdNo(),
                            app.getFileRev());
            logger.finer("ApplicationFile: " + tmpFile);

            // Add the file to the fileList (if errors, check if necessary!)
            if (applicationJarFiles.containsKey(app.getFileName())) {
                throw new ConfigurationException("File \"" + app.getFileName() + "\" defined multiple times");
            }
            applicationJarFiles.put(app.getFileName(), tmpFile);
            // Store the file
            storedConfiguration.addApplicationFile(tmpFile);
        }
        logger.finer("application wants " + applicationJarFiles.size() + " files");

        for (Iterator it = emCommonApplicationFile.iterator(); it.hasNext();) {
            EmApplicationFile app = (EmApplicationFile) it.next();
            // Build the file
            tmpFile = new ApplicationFile(app.getFileName(), app
                            .getFilePath(), app.getFileProdNo(), app
                            .getFileRev());
            logger.finer("Common ApplicationFile: " + tmpFile);

            // Add the file to the fileList (if errors, check if necessary!)
            if (commonApplicationJarFiles.containsKey(app.getFileName())) {
                throw new ConfigurationException("File \"" + app.getFileName() + "\" defined multiple times");
            }
            commonApplicationJarFiles.put(app.getFileName(), tmpFile);
            // Store the file
            storedConfiguration.addCommonApplicationFile(tmpFile);
        }
        logger.finer("application wants " + commonApplicationJarFiles.size() + " common files");

        // Start off by collecting mappings between URL and see references
        HashMap seeToUrl = new HashMap();
        // seeToUrl is keyed by tag instance and urlToSee by the built URL string. Several tags
        // pointing at the same file therefore load that file only once.
        HashMap urlToSee = new HashMap();
        for (Iterator it = emApplicationSee.iterator(); it.hasNext();) {
            EmApplicationSee see = (EmApplicationSee) it.next();

            String theURL = url.getProtocol() + ":";
            if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                theURL += "//";
            }
            theURL += url.getAuthority() + see.getFilePath() + "/" + see.getFileName();
            logger.finer("ApplicationSee: " + see.toString());

            seeToUrl.put(see, theURL);
            urlToSee.put(theURL, see);
        }
        logger.finer("application wants " + seeToUrl.size() + " references");

        for (Iterator it = emLauncherSee.iterator(); it.hasNext();) {
            EmApplicationSee see = (EmApplicationSee) it.next();

            String theURL = url.getProtocol() + ":";
            if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                theURL += "//";
            }
            theURL += url.getAuthority() + see.getFilePath() + "/" + see.getFileName();

            seeToUrl.put(see, theURL);
            urlToSee.put(theURL, see);
        }
        logger.finer("application wants " + urlToSee.size() + " referenced XML files");

        // Add the files referenced by application :s
        for (Iterator it = urlToSee.keySet().iterator(); it.hasNext();) {
            String theURL = (String) it.next();

            try {
                URL seeURL = new URL(theURL);
                // Referenced files are loaded as non-top-level, so they need no launcher tag, and
                // they share this file's security state. Each one registers itself in
                // ConfigurationFileList. A URL referenced again, from here or from another file,
                // is then restored from there instead of being parsed a second time.
                ApplicationConfiguration appConf = new ApplicationConfiguration(seeURL, cache, this.securityState, false); // use parent's secState
                launcherFile = appConf.getLauncherFile();
                // Replaces the EmApplicationSee value with the loaded ApplicationConfiguration and
                // returns the old tag. Changing the value of an existing key is not a structural
                // change, so the keySet iteration carries on normally. The loops further down cast
                // urlToSee values to ApplicationConfiguration, so they must run after this one.
                EmApplicationSee see = (EmApplicationSee) urlToSee.put(theURL, appConf);

                referredConfigurationFile = new ApplicationFile(see.getFileName(), see.getFilePath(),
                                appConf.getConfigurationFile().getProductNumber(), appConf.getConfigurationFile()
                                                .getRevision());
                storedConfiguration.addAReferredConfigurationFile(referredConfigurationFile);
                referredConfigurationFile.setCheckSum(appConf.getConfigFileContent().replaceAll("\\W", "").hashCode());

                referencedXmlFiles.add(referredConfigurationFile);
            } catch (MalformedURLException e) {
                logger.warning("Failed to create URL " + theURL);
            }
        }


        // This file's own parameters go in first. The loop below adds a referenced file's
        // parameter only when the name is still absent, so this file's values win, and among
        // references the earliest <EM_APPLICATION_SEE> wins.
        for (Iterator it = customApplParameters.iterator(); it.hasNext();) {
            CustomApplParameters theProperty = (CustomApplParameters) it.next();
            applicationParameters.setProperty(theProperty.getParameterName(), theProperty.getValue());
        }

        // Add the files referenced by application :s
        for (Iterator it = emApplicationSee.iterator(); it.hasNext();) {
            EmApplicationSee see = (EmApplicationSee) it.next();
            String theURL = (String) seeToUrl.get(see);
            ApplicationConfiguration appConf = (ApplicationConfiguration) urlToSee.get(theURL);
            ApplicationFile appFile = (ApplicationFile) appConf.applicationJarFiles.get(see.getRefName());
            if (appFile == null) {
                appFile = (ApplicationFile) appConf.commonApplicationJarFiles.get(see.getRefName());
                if (appFile == null) {
                    throw new ConfigurationException("Unable to find <EM_APPLICATION_FILE> or <EM_COMMON_APPLICATION_FILE> for <EM_APPLICATION_SEE REF_NAME=\""
                                    + see.getRefName() + "\" ... >");
                } else {
                    if (commonApplicationJarFiles.containsKey(see.getRefName())) {
                        throw new ConfigurationException("File \"" + see.getRefName() + "\" defined multiple times");
                    }
                    commonApplicationJarFiles.put(see.getRefName(), appFile);
                    storedConfiguration.addCommonApplicationFile(appFile);
                }
            } else {
                if (applicationJarFiles.containsKey(see.getRefName())) {
                    throw new ConfigurationException("File \"" + see.getRefName() + "\" defined multiple times");
                }
                applicationJarFiles.put(see.getRefName(), appFile);
                storedConfiguration.addApplicationFile(appFile);
            }

            Properties parameters = appConf.getApplicationParameters();
            Enumeration parameterNames = parameters.propertyNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = (String) parameterNames.nextElement();
                if (!applicationParameters.containsKey(parameterName)) {
                    applicationParameters.setProperty(parameterName, parameters.getProperty(parameterName));
                }
            }
        }
        logger.finer("application wants " + applicationJarFiles.size() + " files after resolving references");

        String revision = this.getConfigurationFile().getRevision();
        // Set after merging, so CUSTOM_APPL_REV always holds this file's revision, even if a
        // parameter of that name came from this file or a referenced one.
        applicationParameters.setProperty("CUSTOM_APPL_REV", revision);

        // These two loops run after the reference loop and override the launcher taken from each
        // loaded reference. A file with both tag kinds was already rejected, so at most one loop
        // does anything, and with several tags the last one wins. A non-top-level file with
        // neither tag keeps the launcher of the last reference loaded, in HashMap key order.
        for (Iterator it = emLauncherSee.iterator(); it.hasNext();) {
            EmApplicationSee see = (EmApplicationSee) it.next();
            String theURL = (String) seeToUrl.get(see);
            ApplicationConfiguration applicationConfiguration = (ApplicationConfiguration) urlToSee.get(theURL);
            launcherFile = applicationConfiguration.getLauncherFile();
        }

        for (Iterator it = emLauncherFile.iterator(); it.hasNext();) {
            EmApplicationFile file = (EmApplicationFile) it.next();
            launcherFile = new ApplicationFile(file.getFileName(), file.getFilePath(), file.getFileProdNo(), file
                            .getFileRev());
        }

        storedConfiguration.setApplicationParameters(applicationParameters);

        // set the launcher file to the ConfigurationFileList object...
        storedConfiguration.setLauncherFile(launcherFile);
        // add storedConfiguration to ConfigurationFileList
        ConfigurationFileList.addConfigurationFile(url.toExternalForm(), storedConfiguration);

    }

    /**
     * Method parseFileToFindOutLauncherRevision
     * 
     * @throws ConfigurationException
     */
    private void parseFileToFindOutLauncherRevision(String al, URL url, boolean isThisTopLevel)
                    throws ConfigurationException {
        ConfigurationAccess configAccess = ConfigurationAccessFactory
                        .getConfigurationAccess();
        // SET THE XML FILE CONTENT (the XML file to parse)
        try {
            configAccess.setFileContentForPartialParsing(al);
        } catch (ParserInputEmptyException ex) {
            // continue parsing, some data may be returned...
        }
        // Get the XML tags with the information from the XML file.
        Collection emLauncherFile = null;
        Collection emLauncherSee = null;
        CustomApplJavaVersion customApplJavaVersion = null;

        try {
            emLauncherFile = configAccess.getEmLauncherFile();
            // The collection of all
            // <EM_LAUNCHER_FILE> tags
            emLauncherSee = configAccess.getEmLauncherSee(); // The collection
            // of all <EM_LAUNCHER_SEE> tags

            customApplJavaVersion = configAccess.getCustomApplJavaVersion(); // The <CUSTOM_APPL_JAVA_VERSION> tag

            if (isThisTopLevel && emLauncherFile.isEmpty() && emLauncherSee.isEmpty()) {
                throw new ConfigurationException(
                                "ApplicationConfiguration is faulty: missing both <EM_LAUNCHER_FILE> and <EM_LAUNCHER_SEE> tags");
            }
            if (!emLauncherFile.isEmpty() && !emLauncherSee.isEmpty()) {
                throw new ConfigurationException(
                                "ApplicationConfiguration is faulty: conflicting <EM_LAUNCHER_FILE> and <EM_LAUNCHER_SEE> tags");
            }
        } catch (ParserInputEmptyException ex) {
            throw new ConfigurationException("Could not find configuration file", ex);
        } catch (ParserException ex) {
            throw new ConfigurationException("Could not parse configuration file", ex);
        }

        // Check Java version
        String version = System.getProperty("java.version");
        String minimumVersion = customApplJavaVersion.getMin();
        String recommendedVersion = customApplJavaVersion.getRecommended();
        if (!javaVersionPossiblyGreaterThan(version, minimumVersion)) {
            String msg = "The Java Runtime Environment version is too old. Minimum: "
                            + minimumVersion;
            if (javaVersionPossiblyGreaterThan(recommendedVersion, minimumVersion)) {
                msg += " (" + recommendedVersion + " recommended)";
            }
            throw new ConfigurationException(msg);
        }

        // In revision mode only <EM_LAUNCHER_SEE> references are followed, and they are also read
        // in revision mode.
        HashMap urlToSee = new HashMap();
        for (Iterator it = emLauncherSee.iterator(); it.hasNext();) {
            EmApplicationSee see = (EmApplicationSee) it.next();

            String theURL = url.getProtocol() + ":";
            if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                theURL += "//";
            }
            theURL += url.getAuthority() + see.getFilePath() + "/" + see.getFileName();

            urlToSee.put(theURL, see);
        }

        // Add the files referenced by application :s
        for (Iterator it = urlToSee.keySet().iterator(); it.hasNext();) {
            String theURL = (String) it.next();

            try {
                URL seeURL = new URL(theURL);
                ApplicationConfiguration appConf = new ApplicationConfiguration(seeURL, cache, true, false);
                launcherFile = appConf.getLauncherFile();
                urlToSee.put(theURL, appConf);
            } catch (MalformedURLException e) {
                logger.warning("Failed to create URL " + theURL);
            }
        }

        for (Iterator it = emLauncherFile.iterator(); it.hasNext();) {
            EmApplicationFile file = (EmApplicationFile) it.next();
            launcherFile = new ApplicationFile(file.getFileName(), file
                            .getFilePath(), file.getFileProdNo(), file
                            .getFileRev());
        }

    }

    /**
     * @return Returns the displayName.
     */
    public String getDisplayName() {
        return displayName;
    }

    /*
     * Get Launcher 
     */
    public ApplicationFileInterface getLauncherFile() {
        return launcherFile;
    }

    /**
     * Determines whether or not the installed version of Java is possibly
     * greater than a required minimum.
     * <p>
     * JVM version numbers are compared in the standard format, for example,
     * {@code 1.6.0.2}. A component may carry a reform number after an
     * underscore, for example {@code 1.6.0.25_05}.
     * 
     * @param version
     * @param minimumVersion
     * @return true if it is possible that version might be greater than
     *         minimumVersion, false if it is certain that version is
     *         older than minimumVersion.
     */
    protected static boolean javaVersionPossiblyGreaterThan(String version, String minimumVersion) {
        // Equal versions count as possibly greater, and so does anything that cannot be parsed.
        // Examples: "1.6.0" vs "1.6.0" is true, "1.6.0_25" vs "1.6.0_20" is true, "1.6.0" vs
        // "1.6.0_20" is false, "1.6" vs "1.6.0" is false, and "1.6.0" vs "1.6" is true.
        if (version == null || minimumVersion == null) {
            return true; // better safe than sorry
        }

        String vTok[] = version.split("\\.");
        String mTok[] = minimumVersion.split("\\.");

        // split drops trailing empty strings, so an input such as "." yields no tokens.
        if (vTok.length == 0 || mTok.length == 0) {
            return true;
        }

        int v = 0;
        int m = 0;
        // The loop runs over the version's tokens. mTok[i] stays in range because equal tokens at
        // the last index of minimumVersion return true at the bottom of the loop.
        for (int i = 0; i < vTok.length; i++) {
            boolean vNotNumber;
            boolean mNotNumber;

            try {
                v = Integer.parseInt(vTok[i]);
                vNotNumber = false;
            } catch (NumberFormatException e1) {
                vNotNumber = true;
            }

            try {
                m = Integer.parseInt(mTok[i]);
                mNotNumber = false;
            } catch (NumberFormatException e1) {
                mNotNumber = true;
            }

            // A token that is not a plain integer is split at "_". The part before it is the
            // component and the part after it is the reform number, so "0_25" gives 0 and 25.
            if (vNotNumber || mNotNumber) {
                String vTok2[] = vTok[i].split("_");
                String mTok2[] = mTok[i].split("_");
                // A token of "_" alone splits into no parts. It is then skipped, and only the
                // length check at the bottom applies.
                if (vTok2.length > 0 && mTok2.length > 0) {

                    // special case of comparing 1.7.0_03 free txt with 1.7.0_03-b04-internal
                    // m1.7.0_03 should not be possible considered greater than 1.7.0_03-b04-internal

                    int vVersion = 0;
                    int mVersion = 0;

                    try {
                        vVersion = Integer.parseInt(vTok2[0]);
                        mVersion = Integer.parseInt(mTok2[0]);
                    } catch (NumberFormatException e) {
                        return true; // just comparing 1.7.0_03 with
                        // 1.7.0_03-b04-internal is sufficient,
                        // do not compare further
                    }

                    if (mVersion > vVersion) {
                        return false; // m is newer
                    } else if (vVersion > mVersion) {
                        return true; // v is newer
                    }

                    // at this point we have
                    // 1.6.0.25_05 or 1.6.0.25 vs.
                    // 1.6.0.25_05 or 1.6.0.25, equal patch level

                    if (mTok.length - 1 > i) {
                        return false; // m > v since v has no more digits left
                    }

                    if (vTok.length - 1 > i) {
                        return true; // v > m since m has no more digits left
                    }

                    // The components are equal at the last index here. A reform number beats none,
                    // so "1.6.0_20" is above "1.6.0", and equal tokens without a reform number
                    // count as possibly greater.
                    if (vTok2.length > 1 && mTok2.length == 1) {
                        // v has reform data, m- does not, v > m
                        return true;
                    } else if (vTok2.length == 1 && mTok2.length > 1) {
                        // m has reform data, v- does not, m > v
                        return false;
                    } else if (vTok2.length == 1 && mTok2.length == 1) {
                        return true;
                    }

                    try {
                        vVersion = Integer.parseInt(vTok2[1]);
                        mVersion = Integer.parseInt(mTok2[1]);
                    } catch (NumberFormatException e) {
                        return true;
                        // just comparing 1.7.0_03_9 with 1.7.0_03_10 is sufficient, do not compare further
                    }

                    if (vVersion > mVersion) {
                        return true; // v is newer
                    } else if (vVersion < mVersion) {
                        return false; // m is newer
                    }
                    // same reform level

                }
            } else if (v < m) {
                return false;
            } else if (v > m) {
                return true;
            }
            // After equal components, a minimumVersion with no tokens left means the version is
            // equal or longer, e.g. "1.6.0" vs "1.6".
            if (i >= mTok.length - 1) {
                return true; // m has no further digits, so must be older
            }
        }

        // Reached only when the version ran out of tokens first with all compared parts equal,
        // e.g. "1.6" vs "1.6.0".
        return false;
    }

    /**
     * Compares two configurations to make sure that their are the same version.
     * This is checked by inspecting the configuration file from each application
     * and the list of all application files and making sure that they are equal.
     * 
     * @param other
     * @return true if the versions are the same
     */
    boolean sameVersion(ApplicationConfiguration other) {
        if (other == null) {
            return false;
        }

        if (!getConfigurationFile().equals(other.getConfigurationFile())) {
            logger.fine("Difference found in config files:\n  this="
                            + getConfigurationFile().toString() + "\n that="
                            + other.getConfigurationFile().toString());
            return false;
        }

        // Convert the collections to arrays.
        ApplicationFile[] thisFiles = (ApplicationFile[]) getApplicationFiles().toArray(new ApplicationFile[] {});
        ApplicationFile[] otherFiles = (ApplicationFile[]) other.getApplicationFiles().toArray(
                        new ApplicationFile[] {});

        if (thisFiles.length != otherFiles.length) {
            logger.fine("File lists have different lengths: this=" + thisFiles.length + " that="
                            + otherFiles.length);
            return false;
        }

        // Compare each file
        for (int i = 0; i < thisFiles.length; i++) {
            if (!thisFiles[i].equals(otherFiles[i])) {
                logger.fine("Difference found:\n this=" + thisFiles[i] + "\n that=" + otherFiles[i]);
                return false;
            }
        }

        // Convert the collections to arrays.
        thisFiles = (ApplicationFile[]) getConfigurationFiles().toArray(new ApplicationFile[] {});
        otherFiles = (ApplicationFile[]) other.getConfigurationFiles().toArray(
                        new ApplicationFile[] {});

        if (thisFiles.length != otherFiles.length) {
            logger.fine("Config file lists have different lengths: this=" + thisFiles.length
                            + " that=" + otherFiles.length);
            return false;
        }

        // Compare each file
        for (int i = 0; i < thisFiles.length; i++) {
            if (!thisFiles[i].equals(otherFiles[i])) {
                logger.fine("Difference found in cfg files:\n this=" + thisFiles[i] + "\n that="
                                + otherFiles[i]);
                return false;
            }
        }
        logger.fine("Files are identical");
        return true;
    }

    /**
     * @return Returns the NEAddress.
     */
    public URL getNEAddress() {
        return NEAddress;
    }

    /**
     * The security state keeps a SLS Ticket which can't be generated without
     * knowing the string representation for the hostname in the NE Address.
     * Therefore this method allows hosts/applications to update the NE Address
     * after the instantiation phase, resulting in a new security state.
     * 
     * @param host
     *            the host portion of a URL.
     * @throws ConfigurationException
     */
    public void changeNE(String host) throws ConfigurationException {
        if (host == null || host.equals("")) {
            throw new ConfigurationException("Could not change network element since NEAddress was null/empty");
        }

        try {
            // Keeps the protocol, port and path of the current address and replaces only the host;
            // the query part is not carried over. NEAddress itself stays unchanged, and only the
            // security state is replaced.
            URL newNEAddress = new URL(NEAddress.getProtocol(), host, NEAddress.getPort(), NEAddress.getPath());
            this.securityState = new SecurityState(newNEAddress);
        } catch (MalformedURLException ex) {
            throw new ConfigurationException("Could not change network element due to URL fault.", ex);
        } catch (SecurityException e) {
            throw new ConfigurationException("Could not get security state", e);
        }
    }

    /**
     * @return Returns the applicationEntrypointClass.
     */
    public String getApplicationClass() {
        return applicationEntrypointClass;
    }

    /**
     * @return Returns the SLSUrls.
     */
    public String getSLSUrls() {
        return SLSUrls;
    }

    public URL[] getSoftwareServers() {
        return null;
    }

    /**
     * @return Returns the applicationName.
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @return Returns properties fetched from application configuration file.
     *         Empty (but never null) if no parameters were specified in the
     *         configuration file.
     */
    public Properties getApplicationParameters() {
        return applicationParameters;
    }

    /**
     * @return Returns the applicationJarFiles.
     */
    public Collection getApplicationFiles() {
        return applicationJarFiles.values();
    }

    /**
     * @return Returns the commonApplicationJarFiles.
     */
    public Collection getCommonApplicationFiles() {
        return commonApplicationJarFiles.values();
    }

    public Collection getConfigurationFiles() {
        return referencedXmlFiles;
    }

    /**
     * @return Returns the securityState.
     */
    public SecurityState getSecuritystate() {
        return securityState;
    }

    /**
     * @return Returns the configurationFile.
     */
    public ApplicationFileInterface getConfigurationFile() {
        return configurationFile;
    }

    public String getConfigFileContent() {
        return this.configFileContent;
    }
}
