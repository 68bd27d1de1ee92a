/*
 * Starts an application against a network element, either through a Server already running on this
 * machine or by creating one. The arguments become a Properties object, and the address is
 * validated or requested through a dialog. ConnInfoHandler then supplies the saved port of a local
 * Server. A port of 0 makes this Starter build a Server, run the application through it in a
 * helper thread and then start the Server thread. Otherwise it connects to localhost on that port,
 * authenticates, sends a runApplication request and waits for the reply. The helper thread reports
 * failure through exceptionInLocalRunAppl, which is read only after join.
 */
package se.elnolia.security.starter;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.ui.NEAddressDialog;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * Starts an application, either through a running Server or by starting
 * a local Server first.
 */
public class Starter {
    
    /** Exception to be used in case something goes wrong when StarterLocalThread.run() is executed. */
    private Exception exceptionInLocalRunAppl = null;

    /**
     * Read timeout in milliseconds (20 s) for the socket to the Server; the response loop retries
     * on timeout, so this limits each single read, not the total wait.
     */
    int SOCKET_TIMEOUT = 20 * 1000;
    
    /**
     * Key under which the icon path from the second argument is stored in the application
     * properties.
     */
    private String icon_path_prop = "TOOL_ICON";

    private static Logger logger = Log.getLogger(Starter.class.getName());
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case, so exiting is allowed unless noExitOnError is set to true.
     */
    private static boolean okToCallSystemExit = !Boolean.getBoolean("se.elnolia.security.launcher.noExitOnError");
    /**
     * Dialogs are created in any case, but made visible only when launchertest.silent is not true.
     */
    private static boolean okToShowDialog = !Boolean.getBoolean("launchertest.silent");

    /**
     * Static, so it is shared by all Starters in the JVM; it is true only while
     * createServerAndRunApplication blocks on the new Server.
     */
    private static boolean isWaiting = false;
    
    private PropertyManager pm;

    /** Whether this Starter started the Server itself. */ 
    private boolean serverStartedByMe = false;

    /**
     * Konstruktor för Starter.
     */
    public Starter() {
        // Supplies the cache, launcher-directory and connect-timeout settings used below.
        pm = PropertyManager.getInstance(this.getClass().getClassLoader());
    }

    /**
     * main metod. Parsar argumenten.
     * @param args application path, optionally followed by an icon path and key=value arguments
     * @throws Exception any exception that might be thrown
     * 
     */
    public static void main(String[] args) throws Exception {

        // With no application path nothing can start: an error dialog is shown and the process
        // exits with status 1 when exiting is allowed.
        if (args.length < 1) {
            System.out.println("No application path specified.");
            logger.info("No application path specified.");
            ErrorDialog errDialog = new ErrorDialog(Localizer
                    .getString("missing_path"),
                    Localizer.getString("missing_path_to_app") + " - "
                            + Localizer.getString("application_cannot_start"));
            errDialog.setVisible(okToShowDialog);

            if (okToCallSystemExit) {
                System.exit(1);
            }
        } else {
            Starter starter = new Starter();
            logger.fine("About to start an application.");
            starter.startApplication(args);
            logger.fine("Start of application is done.");
            // When this Starter created the Server, the JVM is left running to host it; otherwise
            // the process exits with status 0 once the request is done.
            if ((okToCallSystemExit) && (!starter.isServerStartedByMe())) {
                logger.fine("This Starter did not start the Server, kill the process to avoid hangings.");
                System.exit(0);
            }
        }
    }

    /**
     * Tells whether a Starter is waiting for the Server to come up.
     * @return isWaiting
     */
    static boolean isWaiting() {
        return isWaiting;
    }

    /**
     * 
     * @param args application path, optionally followed by an icon path and key=value arguments
     * @return properties, or null if no address was provided
     */
    private Properties parseArguments(String[] args) {
        // Returns the parsed properties with a validated "hostname", or null when the user cancels
        // the address dialog and exiting is not allowed.
        Properties properties;
        boolean loop;
        boolean aborted;
        String hostname;
        String host = null;
        String port = null;
        String address = null;
        String theIconPath = "";
        int i = 1;

        loop = true;
        aborted = false;

        properties = new Properties();

        // A second argument without "=" is an icon path relative to the cache directory, and
        // key=value pairs then start at index 2 instead of 1.
        if (args.length > 1) {
            if (args[1].indexOf("=") == -1) {
                if (args[1].startsWith(System.getProperty("file.separator"))) {
                    // Writes back into the caller's array, so args[1] holds the path without its
                    // leading separator afterwards.
                    args[1] = args[1].substring(1);
                }
            
                theIconPath = pm.getString("se.elnolia.security.launcher.cachedirname", true) + 
                System.getProperty("file.separator") + args[1];
                
                properties.setProperty(icon_path_prop, theIconPath);
                i = 2;
            }
            for (int x = i; x < args.length; x++) {
                // The limit of 2 splits on the first "=" only: "a=b=c" gives key "a" and value
                // "b=c", and "flag" gives key "flag" and value "".
                String[] splitArguments = args[x].split("=", 2);
                properties.put(splitArguments[0], (splitArguments.length < 2) ? "" : splitArguments[1]);
            }
        }

        if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
            String displayName = System.getProperty("se.elnolia.security.display_name");
            if (displayName != null) {
                System.setProperty("se.elnolia.security.launcher.origAppName", displayName);
            }
            System.setProperty("se.elnolia.security.launcher.applIndex", "0");
        }

        // A non-empty remote_host system property replaces any hostname given on the command line.
        hostname = System.getProperty("se.elnolia.security.launcher.remote_host");
        if (hostname != null && !hostname.equals(""))
            properties.put("hostname", hostname);

        if (properties.get("hostname") != null) {
            hostname = properties.getProperty("hostname");
        } else {
            // Without any hostname the validation is skipped and the first pass goes straight to
            // the address dialog; address is still null, so no error dialog comes first.
            loop = false;
        }
        address = hostname;

        // Ask for an address until a resolvable one is given or the dialog is cancelled
        while (true) {
            // Reset on each pass so a port from an earlier, rejected address is never reused.
            port = null;
            if (loop) {
                address = address.trim();
                // For example "ne1 : 8080" is trimmed and split into host "ne1" and port "8080";
                // without ":" the whole address is the host.
                if (address.indexOf(":") == -1) {
                    host = address;
                    port = null;
                } else {
                    host = address.substring(0, address.indexOf(":")).trim();
                    port = address.substring(address.indexOf(":") + 1).trim();

                }

                try {
                    if (port == null) {
                        // Only resolution is checked here; success ends the loop with port left
                        // null.
                        InetAddress.getByName(host);
                        break;
                    } else if (new InetSocketAddress(host, Integer.parseInt(port)).isUnresolved()) {
                        loop = false;
                    } else {
                        break;
                    }
                } catch (final UnknownHostException uhe) {
                    loop = false;
                } catch (final IllegalArgumentException e) {
                    loop = false;
                }

            }

            // Reached after any rejected address or when none was given; loop is set again so the
            // next pass validates whatever the dialog returns.
            if (!loop) {
                loop = true;

                if (address != null) {
                    ErrorDialog errDialog = new ErrorDialog(Localizer.getString("invalid_address"), (Localizer
                            .getString("inv_ne_address") + ": ")
                            + address + ". " + Localizer.getString("try_again"), null, "Try again");
                    errDialog.setVisible(okToShowDialog);
                }

                logger.fine("Opening address dialog");

                NEAddressDialog addressDialog = new NEAddressDialog(theIconPath);
                address = addressDialog.getAddress();

                logger.fine("Read address from address dialog");

                addressDialog = null;

                // A null address means the dialog was cancelled: exit with status 1 if allowed,
                // otherwise leave the loop marked as aborted.
                if (address == null) {
                    System.out.println("No NE address provided");
                    if (okToCallSystemExit) {
                        System.exit(1);
                    }
                    aborted = true;
                    break;
                } else {
                    loop = true;
                }
            }
        }

        if (!aborted) {

            // Rebuilds the value from the trimmed parts, so " ne1 : 8080 " is stored as
            // "ne1:8080".
            if (port != null)
                hostname = host + ":" + port;
            else
                hostname = host;

            properties.put("hostname", hostname);

            return properties;
        } else
            return null;
    }
    
    /**
     * @param argumentArray host and display
     * @param cacheDir launcher directory
     * @param hostname network element host
     * @param port network element port, or null
     * @param properties properties for server
     * @param deleteFlag true/false
     * @param connInfo connection Handler
     * @throws Exception any exception that might be thrown
     */
    private void createServerAndRunApplication(String[] argumentArray, String cacheDir, String hostname, String port,
            Properties properties, boolean deleteFlag, ConnInfoHandler connInfo) throws Exception {
        ServerThreadGroup serverThreadGroup = null;
        Server server = null;
        StarterLocalThread starterLocalThread = null;
        // A true flag means the saved connection info is stale: it is deleted and a fresh instance
        // is initialised before the new Server is built.
        if (deleteFlag) {
            try {
                connInfo.deleteConnInfo();
            } catch (Exception e) {
                throw e;
            }
            connInfo = ConnInfoHandler.getInstance();
            connInfo.init(argumentArray, cacheDir, hostname);
        }
        serverThreadGroup = new ServerThreadGroup();
        server = new Server(argumentArray, cacheDir, hostname, port, serverThreadGroup);
        // The application is run first through the Server's local handler, in a thread of the
        // Server's own group, and join waits for it to finish.
        starterLocalThread = new StarterLocalThread(Starter.this, serverThreadGroup, server, properties);
        starterLocalThread.start();
        try {
            starterLocalThread.join();
        } catch (InterruptedException e) {
            // Continue
        }
        
        // Join ensures the helper thread's write to this field is visible here. A failure means
        // the Server thread is never started.
        if (exceptionInLocalRunAppl != null) {
            // We were unable to launch a local application
            // The Server shall not be started
            // The exception will be displayed
            exceptionInLocalRunAppl.printStackTrace();
            // Clear the exception
            Exception ex = exceptionInLocalRunAppl;
            // Cleared before rethrowing so a later call on this Starter does not see an old
            // failure.
            exceptionInLocalRunAppl = null;
            if (!okToCallSystemExit) {
              throw ex;
             
            }
            System.exit(1);
            
        } else {
            // Only after a successful local run is the Server given its own thread in the same
            // group.
            new Thread(serverThreadGroup, server).start();
            synchronized (server) {
                // Checking isUp while holding the server's lock means no wait happens when the
                // Server is already up; otherwise this thread sleeps until notified on the server
                // object.
                if (!server.isUp()) {
                    isWaiting = true;
                    try {
                        server.wait();
                    } catch (InterruptedException ie) {
                        // continue
                    }
                    isWaiting = false;
                }
            }
            // Runs only after the wait, so the connection info is written once the Server reports
            // it is up.
            connInfo.prepareForWrite(argumentArray, cacheDir, hostname);
            connInfo.setPort();
            // Lets main leave the JVM running for the Server it created.
            setServerStartedByMe(true);
        }
    }

    /** 
     * @param args application path, optionally followed by an icon path and key=value arguments
     * @throws Exception any exception that might be thrown
     */
    private void startApplication(String[] args) throws Exception {
        boolean error;
        Properties properties;
        String applicationPath = null;
        ConnInfoHandler connInfo;
        String host = null;

        applicationPath = args[0];

        properties = parseArguments(args);

        error = properties == null;

        if (!error) {

            // start server

            String hostname = properties.getProperty("hostname");

            String port = null;

            // Splits "ne1:8080" into hostname "ne1" and port "8080"; without ":" port stays null.
            if (hostname.indexOf(":") != -1) {
                port = hostname.substring(hostname.indexOf(":") + 1);
                hostname = hostname.substring(0, hostname.indexOf(":"));
            }

            Socket socket = null;
            ObjectOutputStream outStream = null;
            ObjectInputStream inStream = null;
            // Connection info and authentication data are kept under "<launcherdir>/.launcher".
            String cacheDir = pm.getString("se.elnolia.security.launcher.launcherdir", true) + 
                System.getProperty("file.separator") + ".launcher";

            // Environment variables are only read on Java 1.5

            String display;
            // HOST and DISPLAY come from the environment only when the version string starts with
            // "1.5"; other versions read them as system properties.
            if (System.getProperty("java.version").startsWith("1.5")) {
                host = System.getenv("HOST");
                display = System.getenv("DISPLAY");
            } else {
                host = System.getProperty("HOST");
                display = System.getProperty("DISPLAY");
            }

            // Fall back to defaults when HOST or DISPLAY is not set

            if (host == null || host.equals("")) {
                host = "localhost";
            }

            if (display == null || display.equals("")) {
                display = "a_display";
            }

            error = false;

            // handle ConnInfo

            connInfo = ConnInfoHandler.getInstance();

            // Host and display together identify this user's connection info and, below, its
            // directory under the cache.
            String[] connInfoStartupArgs = { host, display };

            connInfo.init(connInfoStartupArgs, cacheDir, hostname);

            int portNo = 0;

            try {
                // A port of 0 means no Server is recorded for this network element.
                portNo = connInfo.getPort();
                // Adding applicationPath to properties
                properties.put("applPath", applicationPath);
                // If the port number is 0 then the Server for this NE is not started and
                // we need to start it.
                if (portNo == 0) {
                    logger.fine("C: Server for " + hostname + " not started, starting it...");
                    // The optional connecttimeout setting is passed on as the JDK's default
                    // connect timeout for URL connections.
                    String timeout = pm.getString("se.elnolia.security.launcher.connecttimeout", false);
                    if (timeout != null){
                        System.setProperty("sun.net.client.defaultConnectTimeout", timeout);
                    }
                    // Start the server
                    createServerAndRunApplication(connInfoStartupArgs, cacheDir, hostname, port, properties, false, connInfo);
                    // Set so the connect and authenticate steps are skipped, since the new Server
                    // has already run the application locally.
                    error = true;
                    logger.fine("C: Server for " + hostname + " started");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (okToCallSystemExit) {
                    System.exit(1);
                }
                // Either failure stops the launch when exiting is not allowed.
                error = true;
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
                if (okToCallSystemExit) {
                    System.exit(1);
                }
                error = true;
            }

            if (!error) {
                // hantera situationen när sparad port inte längre gäller

                boolean loop2 = true;
                boolean previousConnectFailed = false;

                while (loop2) {
                    // Cleared at the start of the body and never set again, so the connect attempt
                    // runs once.
                    loop2 = false;
                    try {
                            logger.fine("Connecting to server");
                        // The Server listens on localhost at the port taken from the connection
                        // info.
                        socket = new Socket("localhost", portNo);
                        socket.setSoTimeout(SOCKET_TIMEOUT);
                        // The output stream is created first because the ObjectInputStream
                        // constructor blocks until it reads the peer's stream header; if both
                        // sides created input first, each would wait for the other.
                        outStream = new ObjectOutputStream(socket.getOutputStream());
                        inStream = new ObjectInputStream(socket.getInputStream());
                        error = false;
                    } catch (UnknownHostException uhe) {
                        if (Boolean.getBoolean("se.elnolia.security.launcher.debug"))
                            uhe.printStackTrace();
                        if (okToCallSystemExit) {
                            System.exit(1);
                        }
                        error = true;
                    } catch (IOException ioe) {
                        // The first failed connect is taken to mean the saved port is stale, so a
                        // new Server is created with the delete flag set, and error skips
                        // authentication.
                        if (!previousConnectFailed) {
                            previousConnectFailed = true;
                            createServerAndRunApplication(connInfoStartupArgs, cacheDir, hostname, port, properties, true,
                                    connInfo);
                            error = true;
                        } else {
                            if (Boolean.getBoolean("se.elnolia.security.launcher.debug"))
                                ioe.printStackTrace();
                            if (okToCallSystemExit) {
                                System.exit(1);
                            }
                            error = true;
                        }
                    }
                }
            }

            if (!error) {
                // authenticate with server

                try {
                    logger.fine("Start authentication towards server");

                    error = false;

                    Authenticator authenticator = Authenticator.getInstance();

                    // The path "<cacheDir>/<host>/<display>" matches the host and display used to
                    // initialise the connection info.
                    String startupArgs = cacheDir + File.separator + host + File.separator + display;

                    authenticator.init(startupArgs, hostname);

                    // Authentication uses the already open socket and streams, so it must finish
                    // before the runApplication request is written.
                    boolean authenticated = authenticator.authenticateTowardsServer(socket, inStream, outStream);

                    if (authenticated) {
                        Object response = null;

                        properties.put("applPath", applicationPath);

                        // send command to server to run application

                        outStream.writeObject(new Request("runApplication", new Object[] { properties,
                                System.getProperties() }));
                        logger.fine("Sent the runApplication command!!");
                        response = null;

                        // A SocketTimeoutException only means the 20-second read limit passed, so
                        // the read is retried until a reply arrives; any other IOException goes to
                        // the handler below.
                        while (true) {
                            try {
                                // read response
                                response = inStream.readObject();
                                break;
                            } catch (IOException ioe) {
                                if (ioe instanceof SocketTimeoutException) {
                                    continue;
                                } else {
                                    throw ioe;
                                }
                            }
                        }

                        if (response instanceof Response) {
                            // A non-zero status is only logged; the connection is closed either
                            // way.
                            if (((Response) response).getStatus() != 0) {
                                logger.fine(((Response) response).getMsg());
                            }
                            outStream.writeObject(new CloseConnectionRequest());
                        }
                    } else {
                        // A failed authentication still sends a close request so the Server can
                        // release the connection.
                        logger.severe("Could not authenticate user; exiting");
                        outStream.writeObject(new CloseConnectionRequest());
                    }
                } catch (IOException ioe) {
                    // The printed time is in milliseconds since the epoch.
                    System.out.println("An IOException occurred " + ioe.getClass().getName() + " at time "
                            + System.currentTimeMillis());
                    ioe.printStackTrace();
                    if (okToCallSystemExit) {
                        System.exit(1);
                    }
                } catch (ClassNotFoundException cnfe) {
                    // A reply of an unknown class is only reported; the process then falls through
                    // to main.
                    System.out.println("The class to be deserialized was not found");
                    cnfe.printStackTrace();
                }
            }
        }
    }

    /**
     * Method for determining if Starter started the Server by itself.
     * @return true if the Server was started, false otherwise.  
     */
    public boolean isServerStartedByMe() {
        return serverStartedByMe;
    }

    /**
     * @param serverStartedByMe
     */
    public void setServerStartedByMe(boolean serverStartedByMe) {
        // Set only after a successful local run and Server start.
        this.serverStartedByMe = serverStartedByMe;
    }

    /**
     * Runs the Server's local request handling inside the Server's thread group and passes any
     * LauncherException back to the Starter that joins it.
     */
    private static class StarterLocalThread
        extends Thread {

        /**
         * The Server object.
         */
        Server server;
        
        /**
         * The arguments to the Server. 
         */
        Properties arguments;
        
        private final Starter starter;

        /**
         * Constructs a StarterLocalThread.
         * 
         * @param starter The Starter that receives a failure
         * @param threadGroup The thread group of the server
         * @param server The Server object
         * @param arguments The arguments to the Server
         */
        StarterLocalThread(Starter starter, ThreadGroup threadGroup, Server server, Properties arguments) {
            // Naming the thread and placing it in the Server's group keeps it with the Server's
            // other threads.
            super(threadGroup, "StarterLocalThread");
            this.starter = starter;
            this.server = server;
            this.arguments = arguments;
        }

        @Override
		public void run() {
            // Only LauncherException is caught; any other exception ends this thread without
            // setting the field, so the Starter then goes on to start the Server.
            try {
                // Start the Server
                server.handleRequestLocal(arguments);
            } catch (LauncherException e) {
                // Will be handled by the method that started this thread.
                starter.exceptionInLocalRunAppl = e;
            }
        }
    }
}
