package se.elnolia.security.starter;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.LogManager;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.download.FileNotFoundException;
import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.testmode.TmPropertiesLoader;
import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.launcher.testmode.TmUtilities;
import se.elnolia.security.launcher.testmode.TmUtilitiesExt;
import se.elnolia.security.launcher.ui.NEAddressDialog;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.starter.investigator.EmApplicationInfo;
import se.elnolia.security.starter.investigator.EmApplicationInfoFactory;
import se.elnolia.security.starter.investigator.NodeTypeInvestigator;
import se.elnolia.security.utils.CliArguments;
import se.elnolia.security.utils.EmLogger;

/**
 * This class starts up a client and tries to connect to the server responsible for the NE.
 * If no server is running, an instance of the Server class is created and started.
 * 
 *
 */
public class Starter
{
    private final static EmLogger LOG = EmLogger.STARTER;

    private static final String HTTP = "http"; // the HTTP protocol

    /** Java system property name of file name for java logging configuration. **/
    private static final String LOGGING_CONFIG_FILE_KEY = "java.util.logging.config.file";

    /** If true, allow to call System.exit, i.e. in case of error. */
    private static final boolean OK_TO_CALL_SYSTEM_EXIT = !Boolean.getBoolean("se.elnolia.security.launcher.noExitOnError");
    /** If true, allow ErrorDialog to be set visible, true by default. **/
    private static final boolean OK_TO_SHOW_DIALOG = !Boolean.getBoolean("launchertest.silent");
    private static final String PROTOCOL_ADDRESS_DIVIDER = "://";

    private static final int SOCKET_TIMEOUT = 20000;


    private static final long START_TIME = System.currentTimeMillis();
    private static final String SYS_PROPERTY_APPLICATION_INDEX = "se.elnolia.security.launcher.applIndex";

    // Some specific MO properties and its keys
    private static final String SYS_PROPERTY_DISPLAY_NAME = "se.elnolia.security.display_name";
    private static final String SYS_PROPERTY_ON_APPLICATION_SERVER = "se.elnolia.security.onapplicationserver";
    private static final String SYS_PROPERTY_ORIGINAL_APPLICATION_NAME = "se.elnolia.security.launcher.origAppName";

    private static boolean isWaiting = false;

    private Exception exceptionInLocalRunAppl = null;

    /** Property manager **/
    private PropertyManager propertyManager;

    private boolean serverStartedByMe = false;


    /**
     * Main method for the Starter.
     * 
     * @param argv
     *            program arguments.
     * @throws Exception
     *             when starting the application fails.
     */
    public static void main(final String[] argv) throws Exception {

        // 0. Handle and read command line arguments
        CliArguments.CLI_ARGUMENTS.initArguments(argv);

        // 1. Set context properties for revision handling
        final EProps rev = EProps.getRevisionProperties();
        rev.set(EKEY.ENV_COMMAND_LINE, CliArguments.CLI_ARGUMENTS.toString());
        rev.set(EKEY.ENV_USER, System.getProperty("user.name"));
        rev.set(EKEY.REV_OS_VERSION, System.getProperty("os.name") + ", " + System.getProperty("os.arch") + ", " + System.getProperty("os.version"));
        rev.set(EKEY.REV_JAVA_VERSION, System.getProperty("java.vm.name") + ", " + System.getProperty("java.vm.version"));
        rev.set(EKEY.ENV_CASHE_DIR, System.getProperty("se.elnolia.security.launcher.cachedirname"));
        rev.set(EKEY.ENV_INSTALL_DIR, System.getenv("lax.root.install.dir"));
        rev.set(EKEY.ENV_CLASSPATH, System.getProperty("java.class.path"));
        rev.set(EKEY.ENV_EXT_DIRS, System.getProperty("java.ext.dirs"));

        // 2. Handle loading of properties for Test Mode
        TmPropertiesLoader.loadProperties();

        // 3 Handle replacement of the java logging configuration
        if (TmProperty.LOGGING_CONFIG_FILE.isSet()) {
            final String oldLoggingConfigFile = System.getProperty(LOGGING_CONFIG_FILE_KEY);
            final String newLoggingConfigFile = TmProperty.LOGGING_CONFIG_FILE.getValue();
            System.setProperty(LOGGING_CONFIG_FILE_KEY, newLoggingConfigFile);
            LogManager.getLogManager().readConfiguration();

            LOG.info(TmUtilities.getLogMessage("Replaced java logging config file:{0}{1}{0}with{0}{2}{0}"), "\n      ", oldLoggingConfigFile,
                    newLoggingConfigFile);
        }

        // 3. Inspect class loader for this class, system class loader and associated methods and class hierarchy

        LOG.info("CLI arguments: {0}", CliArguments.CLI_ARGUMENTS.toString());

        // All kinds of logging (properties and arguments)
        LOG.finest("Properties after Test Mode properties has been taken care of: {0}", CliArguments.CLI_ARGUMENTS.getProperties());

        final ClassLoader clThis = Starter.class.getClassLoader();
        System.out.println(" System class loader : " + ClassLoader.getSystemClassLoader());
        System.out.println(" This class loader   : " + clThis);
        ClassLoader clPrev = null;
        for (ClassLoader cl = clThis.getParent(); cl != null; cl = cl.getParent()) {
            System.out.println(" Parent class loader : " + cl);
            if (clPrev == cl) {
                // guard against a class loader being its own parent
                break;
            }
            clPrev = cl;
        }

        System.out.println("java.ext.dirs = " + System.getProperty("java.ext.dirs"));
        System.out.println("java.class.path" + System.getProperty("java.class.path") + "\n");

        for (final Method m : clThis.getClass().getDeclaredMethods()) {
            System.out.println("   Publ method : " + m.toString());
        }
        for (final Class c : clThis.getClass().getInterfaces()) {
            System.out.println("   Imlemented Interfaces : " + c.toString());
        }
        for (Class c = clThis.getClass(); c != null; c = c.getSuperclass()) {
            System.out.println("   Superclass : " + c.toString());
            if (c == Object.class) {
                break;
            }
        }
        System.out.println("\n");

        // Dump known Test Mode properties
        for (final TmProperty tmProp : TmProperty.values()) {
            System.out.println(tmProp);
        }
        System.out.println("\n\n");
        // End of 3

        // 4. Handle start of Stubbed WebServer according to TmProperties
        if ((TmProperty.HTTP_ROOT.isSet()) && (TmProperty.SEMLA.isSet())) {
            try {
                TmUtilitiesExt.startStubbedWebServer();
                // Log again according to possible changes up until now
                LOG.fine("Properties when stubbed WEB server has started: {0}", CliArguments.CLI_ARGUMENTS.getProperties());
            } catch (final Exception e) {
                exitDueToProblemWithStubbedEnvironment("Failed starting stubbed WEB server!", e);
            }
        }
        // 5. Start the CLI glue logic
        final Starter starter = new Starter();

        // 5.1 Ask to start an application using CliArguments
        LOG.fine("About to start an application.");
        starter.startApplication();
        LOG.fine("Start of application is done.");

        // 5.2 Clean up non server spawning starter, i.e. Applications
        if (OK_TO_CALL_SYSTEM_EXIT && !starter.isServerStartedByMe()) {
            LOG.fine("This Starter did not start the Server, kill the process to avoid hangings.");
            System.exit(0);
        }
    }

    public static boolean isWaiting() {
        return isWaiting;
    }

    /** Log SEVERE and call System.exit() */
    private static void exitDueToProblemWithStubbedEnvironment(final String msg, final Exception e) {
        LOG.severe(TmUtilities.getLogMessage(msg), e);
        System.exit(1);
    }

    public Starter() {
        propertyManager = PropertyManager.getInstance(getClass().getClassLoader());

    }

    public boolean isServerStartedByMe() {
        return serverStartedByMe;
    }

    public void setServerStartedByMe(final boolean serverStartedByMe) {
        this.serverStartedByMe = serverStartedByMe;
    }

    /** Starts the application described by the CliArguments properties. **/
    private void startApplication() throws Exception {

        LOG.finest("Initial properties for startApplication(): {0}", CliArguments.CLI_ARGUMENTS.getProperties());
        final Properties properties = CliArguments.CLI_ARGUMENTS.getProperties();

        // 1 Handle -I alias presence/icon-path
        if (CliArguments.CLI_ARGUMENTS.iconPathExist()) {
            final String iconPath = findIconFile(CliArguments.CLI_ARGUMENTS.getIconPath());
            properties.setProperty("TOOL_ICON", iconPath);
        }

        // 2 Handle -h IP address: Part 1
        URL url;
        final String hostName = "hostname";
        if (properties.containsKey(hostName)) {
            final String value = properties.getProperty(hostName);
            url = getUrl(value);
            if (url != null) {
                setHostProperties(properties, url, value);
            }
        }

        final String remote_host = System.getProperty("se.elnolia.security.launcher.remote_host");
        url = getUrl(remote_host);
        if (url != null) {
            setHostProperties(properties, url, remote_host);
        }

        // Log properties
        LOG.finest("Initial properties for startApplication() after modification: {0}", CliArguments.CLI_ARGUMENTS.getProperties());

        // 3 Handle -h IP address: Part 2
        if (!properties.containsKey(hostName)) {
            showNEAddressDialog(properties);

        } else {

            final String appToStart = properties.getProperty("applicationToStart", "");
            if (appToStart.equalsIgnoreCase("em")) {
            }
            if (!properties.containsKey("applPath")) {
                // we don't have path to current emapplications.xml yet, try get it from node
                LOG.info("PROPERTY_APPLPATH not set, trying to download configuration");
                final NodeTypeInvestigator investigator = new NodeTypeInvestigator();

                investigator.init();
                final URL nodeUrl = getUrl(properties.getProperty(hostName));
                if (nodeUrl == null && OK_TO_CALL_SYSTEM_EXIT) {
                    System.exit(1);
                }
                if (nodeUrl != null && investigator.contactWithNode(nodeUrl)) {
                    LOG.info("Investigator has contact with Node, url=" + nodeUrl.toString(), nodeUrl);
                    final ArrayList<EmApplicationInfo> emApps = getEmAppInfo(investigator, nodeUrl);
                    if (emApps != null) {
                        // the last entry with type EM wins
                        for (int i = 0; i < emApps.size(); i++) {
                            if ("EM".equals(emApps.get(i).getApplicationType())) {
                                LOG.info("Set PROPERTY_APPLPATH to = " + emApps.get(i).getConfigFileName());
                                properties.setProperty("applPath", emApps.get(i).getConfigFileName());
                            }
                        }
                    }
                } else if (nodeUrl != null) {
                    LOG.info("Investigator has NO contact with Node, url=" + nodeUrl.toString(), nodeUrl);
                }

            }
            if (!properties.containsKey("applPath")) {
                LOG.info("No application path specified and could not be downloaded.");
                final ErrorDialog errorDialog = new ErrorDialog(Localizer.getString("missing_path_to_app") + " - " + Localizer.getString("application_cannot_start"));
                errorDialog.setVisible(OK_TO_SHOW_DIALOG);
                if (OK_TO_CALL_SYSTEM_EXIT) {
                    System.exit(1);
                }
            }
        }

        // Log properties again
        LOG.finest("Initial properties for startApplication() after user intervention: {0}", CliArguments.CLI_ARGUMENTS.getProperties());

        // Nothing to start without an address
        if (properties.getProperty("address") == null) {
            return;
        }

        // 4 GO START ASKED APPLICATION
        // 4.1 Prepare application parameters
        LOG.finest("applPath now: " + properties.getProperty("applPath"));

        if (Boolean.getBoolean(SYS_PROPERTY_ON_APPLICATION_SERVER)) {
            // se.elnolia.security.launcher.origAppName and se.elnolia.security.launcher.applIndex will point to the selected EM application
            System.setProperty(SYS_PROPERTY_ORIGINAL_APPLICATION_NAME, System.getProperty(SYS_PROPERTY_DISPLAY_NAME)); // origAppName
            System.setProperty(SYS_PROPERTY_APPLICATION_INDEX, "0"); // applIndex
        }

        properties.setProperty("StartTime", Long.toString(START_TIME));
        final String address = properties.getProperty("address");
        final String newPort = properties.getProperty("httpPort");

        Socket socket = null;
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        final String root_path = propertyManager.getString("se.elnolia.security.launcher.launcherdir", true) + System.getProperty("file.separator") + ".launcher";

        final String hostPathPart = getEnvOrProperty("HOST", "localhost");
        final String displayPathPart = getEnvOrProperty("DISPLAY", "a_display");

        EProps.getRevisionProperties().set(EKEY.ENV_LOCAL_HOST, hostPathPart);
        EProps.getRevisionProperties().set(EKEY.ENV_LOCAL_DISPLAY, displayPathPart);

        // 4.2 ASK FOR CONNECTION INFO
        ConnInfoHandler connInfoHandler = ConnInfoHandler.getInstance();
        connInfoHandler.init(new String[] { hostPathPart, displayPathPart }, root_path, address);

        int existingPort = 0;
        boolean exit = false;
        try {
            existingPort = connInfoHandler.getPort();
            // Part1
            if (existingPort == 0) {
                LOG.fine("C: Server for " + address + " not started, starting it...");

                final String timeout = propertyManager.getString("se.elnolia.security.launcher.connecttimeout", false);
                if (timeout != null) {
                    System.setProperty("sun.net.client.defaultConnectTimeout", timeout);
                }
                createServerAndRunApplication(new String[] { hostPathPart, displayPathPart }, root_path, address, newPort, properties, false, connInfoHandler);

                exit = true;
                LOG.fine("C: Server for " + address + " started");
            }
        } catch (final IOException e) {
            e.printStackTrace();
            if (OK_TO_CALL_SYSTEM_EXIT) {
                System.exit(1);
            }
            exit = true;
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            if (OK_TO_CALL_SYSTEM_EXIT) {
                System.exit(1);
            }
            exit = true;
        }
        if (!exit) {

            // 4.3 GET PRODUCED CONNECTION INFO
            // Part2
            boolean isConnected = false;
            boolean serverRestarted = false;
            while (isConnected == false) {
                try {
                    LOG.fine("Connecting to server");
                    socket = new Socket("localhost", existingPort);

                    socket.setSoTimeout(SOCKET_TIMEOUT);
                    out = new ObjectOutputStream(socket.getOutputStream());
                    in = new ObjectInputStream(socket.getInputStream());
                    isConnected = true;
                } catch (final UnknownHostException e) {
                    if (Boolean.getBoolean("se.elnolia.security.launcher.debug")) {
                        e.printStackTrace();
                    }
                    if (OK_TO_CALL_SYSTEM_EXIT) {
                        System.exit(1);
                    }
                    exit = true;
                    break;
                } catch (final IOException e) {
                    if (!serverRestarted) {
                        // Part3
                        // The stored connection info is stale, start a new server
                        createServerAndRunApplication(new String[] { hostPathPart, displayPathPart }, root_path, address, newPort, properties, true, connInfoHandler);

                        exit = true;
                        isConnected = true;
                        serverRestarted = true;
                        continue;
                    }
                    if (Boolean.getBoolean("se.elnolia.security.launcher.debug")) {
                        e.printStackTrace();
                    }
                    if (OK_TO_CALL_SYSTEM_EXIT) {
                        System.exit(1);
                    }
                    exit = true;
                    break;
                }
            }
        }
        if (!exit) {
            try {
                LOG.fine("Start authentication towards server");
                boolean auth = true;
                final Authenticator authenticator = Authenticator.getInstance();
                authenticator.init(root_path + File.separator + hostPathPart + File.separator + displayPathPart, address);
                auth = authenticator.authenticateTowardsServer(socket, in, out);
                if (!auth) { // Authentication failed, exit
                    LOG.severe("Could not authenticate user; exiting");
                    out.writeObject(new CloseConnectionRequest());
                } else {
                    out.writeObject(new Request("runApplication", new Object[] { properties, System.getProperties() }));
                    LOG.fine("Sent the runApplication command!!");
                    while (true) {
                        Object received = null;
                        try {
                            received = in.readObject();
                        } catch (final java.io.IOException e) {
                            if (e instanceof SocketTimeoutException) {
                                continue;
                            }
                            throw e;
                        }
                        if (received instanceof Response) {
                            final Response resp = (Response) received;
                            if (resp.getStatus() != 0) {
                                LOG.fine(resp.getMsg());
                            }
                            out.writeObject(new CloseConnectionRequest());
                        }
                        break;
                    }
                }
            } catch (final IOException e) {
                System.out.println("An IOException occurred " + e.getClass().getName() + " at time " + System.currentTimeMillis());
                e.printStackTrace();
            } catch (final ClassNotFoundException e) {
                System.out.println("The class to be deserialized was not found");
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    
    /**
     * Reads emapplications.xml from the node and builds the application infos from it.
     *
     * @param nodeTypeInvestigator
     *            investigator used to read the file from the node.
     * @param url
     *            url of the node.
     * @return application infos, or null if the file could not be read.
     */
    private ArrayList<EmApplicationInfo> getEmAppInfo(final NodeTypeInvestigator nodeTypeInvestigator, final URL url) {
        ArrayList<EmApplicationInfo> emApps = null;
        String fileContents = "";
        try {
          fileContents = nodeTypeInvestigator.getEmApplicationsFileContentsFromNode(url, "/em/emapplications.xml");
        } catch (final Exception ex) {
            LOG.finer("Caught exception when reading emapplications.xml from node. " + ex);
            if (null != ex.getCause() && ex.getCause().getClass().equals(FileNotFoundException.class)) {
                LOG.finer("getEmAppInfo, the emapplications.xml was not found on the node.");
            } else {
                LOG.finer("getEmAppInfo, the emapplications.xml was not found on the node.", ex);
            }
        }
        if ("" != fileContents) {
            LOG.finest("emapplications.xml file contents:\n    " + fileContents);
            emApps = EmApplicationInfoFactory.constructEmAppInfos(fileContents);
        }
        return emApps;
    }


    /** Shows ne address dialog and handles input until valid. **/
    private void showNEAddressDialog(final Properties properties) {
        LOG.fine("Opening address dialog");

        NEAddressDialog dialog;
        URL url = null;

        // Valid host address not present
        boolean noUrl = true;
        while (noUrl) {
            boolean showAllEmApps = false;
            if (properties.getProperty("displayAllEmApps", "no").toLowerCase().matches("yes|true")) {
            	showAllEmApps = true;
            }
            dialog = new NEAddressDialog(properties.getProperty("TOOL_ICON", ""), showAllEmApps);

            // If address is null, it means that user cancelled the dialog
            LOG.fine("Read address from address dialog");
            final String host = dialog.getAddress();
            if (host == null) {
                if (OK_TO_CALL_SYSTEM_EXIT) {
                    System.exit(1);
                }
                break;
            }
            final String defaultPath = properties.getProperty("applPath");
            final String newPath = dialog.getSelectedEmApplicationConfigFilePath(defaultPath);
            // set icon path, if possible; a null icon path keeps the current value
            url = getUrl(host);
            final String newIconPath = dialog.getSelectedEmApplicationIconFilePath(properties.getProperty("TOOL_ICON"), url);
            LOG.finer("icon path:" + newIconPath);
            if (null != newIconPath) {
                properties.setProperty("TOOL_ICON", newIconPath);
            }
            
            // set config file name
            properties.setProperty("applPath", newPath);
            LOG.finer("Got applPath from NEAddressDialog: " + newPath);

            // Clear dialog
            dialog = null;

            // Check return value
            if (url != null) {
                setHostProperties(properties, url, host);
                noUrl = false;
            }
        }
    }

    /**
     * Gets environment value for key, or value of property if not found in environment space. If both null, 'default' is returned.
     *
     * @param key
     *            environment or property key.
     * @param defaultValue
     *            default value returned in case key is not found.
     * @return value of environment or property for given key.
     */
    private static String getEnvOrProperty(final String key, final String defaultValue) {
        String value = null;

        // if System.getenv fails, still fall back to the system property
        try {
            value = System.getenv(key);
        } catch (final java.lang.Error ex) {
            value = null;
        }
        if (value == null || value.equals("")) {
            value = System.getProperty(key);
        }
        if (value == null || value.equals("")) {
            value = defaultValue;

        }
        return value;
    }

    private void createServerAndRunApplication(final String[] secret_dirs, final String root_path, final String networkElement, final String remotePort,
            final Properties arguments, final boolean deletePortInfo, ConnInfoHandler l_connInfoHandler) throws Exception {

        LOG.entering(secret_dirs, root_path, networkElement, remotePort, arguments, deletePortInfo, l_connInfoHandler);

        // Part3
        if (deletePortInfo) {
            l_connInfoHandler.deleteConnInfo();
            l_connInfoHandler = ConnInfoHandler.getInstance();
            l_connInfoHandler.init(secret_dirs, root_path, networkElement);
        }
        final ServerThreadGroup theThreadGroup = new ServerThreadGroup();
        final Server serv = new Server(secret_dirs, root_path, networkElement, remotePort, theThreadGroup);
        final StarterLocalThread slt = new StarterLocalThread(theThreadGroup, serv, arguments);
        slt.start();
        try {
            slt.join();
        } catch (final InterruptedException e) {
        }
        if (exceptionInLocalRunAppl != null) {
            exceptionInLocalRunAppl.printStackTrace();
            final Exception e_l = exceptionInLocalRunAppl;
            exceptionInLocalRunAppl = null;
            if (!OK_TO_CALL_SYSTEM_EXIT) {
                throw e_l;
            }
            System.exit(1);
        } else {

            new Thread(theThreadGroup, serv).start();
            synchronized (serv) {
                if (!serv.isUp()) {
                    isWaiting = true;
                    try {
                        serv.wait();
                    } catch (final InterruptedException e) {
                    }
                    isWaiting = false;
                }
            }

            // write the new connection info
            l_connInfoHandler.prepareForWrite(secret_dirs, root_path, networkElement);
            l_connInfoHandler.setPort();

            setServerStartedByMe(true);
        }
    }

    /**
     * Find icon for the application. Either an absolute path or a path relative to the install or cache directory.
     * 
     * @param cliArgIconPath
     *            icon path given on the command line.
     * @return path to the icon file.
     */
    private String findIconFile(String cliArgIconPath) {
        String iconPath;
        LOG.fine("Trying to find icon '" + cliArgIconPath + "'");
        final File iconFile = new File(cliArgIconPath);
        if (iconFile.isAbsolute() && iconFile.isFile()) {
            // Icon file path is already correct.
            LOG.fine("Found absolut icon file '" + iconFile.getAbsolutePath() + "'");
            iconPath = iconFile.getAbsolutePath();
        } else {
            // Icon file path is relative, drop a leading path separator
            if (cliArgIconPath.startsWith(System.getProperty("file.separator"))) {
                cliArgIconPath = cliArgIconPath.substring(1);
            }

            String iconDir = propertyManager.getString("lax.root.install.dir", true);
            if (iconDir == null) {
                iconDir = propertyManager.getString("se.elnolia.security.launcher.cachedirname", true);
            }

            iconPath = iconDir + System.getProperty("file.separator") + cliArgIconPath;
        }
        return iconPath;
    }

    /**
     * Validates and creates url object from host string. If incorrect, error dialog shown and null returned
     * 
     * @param host
     *            host string.
     * @return url for given host. Can be null if host string is invalid.
     */
    private URL getUrl(final String host) {
        if (host == null || host.equals("")) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(HTTP + PROTOCOL_ADDRESS_DIVIDER + host);
        } catch (final MalformedURLException e) {
            showErrorDialog(host);
            return null;
        }
        // Initial use of URL is to get address, i.e. IP
        final String address = url.getHost();

        // If no port is given, use the protocol default
        if (url.getPort() == -1) {
            final int tmpPort = url.getDefaultPort();
            try {
                url = new URL(HTTP, address, tmpPort, "");
            } catch (final MalformedURLException e) {
                showErrorDialog(host);
                return null;
            }
        }
        // Use url to really get the port
        final int port = url.getPort();
        if (!isAddressAndPortValid(address, port)) {
            showErrorDialog(host);
            return null;
        }
        return url;
    }

    private boolean isAddressAndPortValid(final String address, final int port) {

        try {
            InetSocketAddress isa = null;
            isa = new InetSocketAddress(address, port);
            if (!isa.isUnresolved()) {
                return true;
            } else {
                return false;
            }
        } catch (final IllegalArgumentException e) {
            return false;
        }

    }

    /**
     * Sets host specific properties from url and host string. Used both for "-h" handling and IP dialog.
     * 
     * @param properties
     *            properties that are set.
     * @param url
     *            url used to get 'address' and 'httpPort'.
     * @param host
     *            host string to set.
     */
    private void setHostProperties(final Properties properties, final URL url, final String host) {
        properties.setProperty("address", url.getHost());
        properties.setProperty("httpPort", Integer.toString(url.getPort()));
        EProps.getRevisionProperties().set(EKEY.HOSTNAME, url.getHost());
        properties.setProperty("hostname", host);
    }

    private void showErrorDialog(final String host) {
        final ErrorDialog edial = new ErrorDialog(Localizer.getString("inv_ne_address") + ": " + host + ". " + Localizer.getString("try_again"), null, "Try again");
        edial.setVisible(OK_TO_SHOW_DIALOG);
    }

    private class StarterLocalThread extends Thread {

        Server server;
        Properties properties;

        StarterLocalThread(final ThreadGroup threadGroup, final Server server, final Properties arguments) {
            super(threadGroup, "StarterLocalThread");
            this.server = server;
            this.properties = arguments;
        }

        @Override
        public void run() {
            try {
                server.handleRequestLocal(properties);
            } catch (final LauncherException e) {
                exceptionInLocalRunAppl = e;
            }
        }
    }
}
