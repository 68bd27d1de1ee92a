package se.elnolia.security.starter;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ApplicationClassLoader;
import se.elnolia.security.launcher.ApplicationConfiguration;
import se.elnolia.security.launcher.ApplicationFile;
import se.elnolia.security.launcher.ApplicationFileInterface;
import se.elnolia.security.launcher.ConfigurationException;
import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.ExceptionHandlerInterface;
import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.MetaLauncher;
import se.elnolia.security.launcher.MetaLauncherInterface;
import se.elnolia.security.launcher.VersionedLauncherAdapter;
import se.elnolia.security.launcher.VersionedLauncherInterface;
import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.CachedFile;
import se.elnolia.security.launcher.cache.StubbedVerifyListener;
import se.elnolia.security.launcher.download.StubbedDownloadListener;
import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * This is a simple server. This is the
 * server side implementation with whom the client communicates.
 *
 */
public class Server implements Runnable, MetaLauncherInterface {
	
	private static Logger logger = Log.getLogger(Server.class.getName());
	
	// Exit the VM when the server stops, unless disabled by system property
	private boolean useSystemExit = !Boolean.getBoolean("se.elnolia.security.launcher.noExitOnError");
	
	private boolean okToShowDialog = !Boolean.getBoolean("launchertest.silent");
	
	private int port = 0;	

	/**
	 * An array containing the last-level directory names for secrets.
	 *
	 */
	private String[] secret_dirs;	

	/**
	 * A filesystem path to the root where the different configurations for the
	 * tool are hosted. Eg: /opt
	 */
	private String root_path;
	
	private String remotePort;

	/**
	 * If <code>true</code> the server is supposed to terminate.
	 */
	private volatile boolean shutdown = false;
	private boolean isUp = false;
	
	private VersionedLauncherAdapter theLauncher;
	private String networkElement = null;
	
	private PropertyManager pm;
	private SplashWindow splashWindow = null;
	
	private ClassLoader interfaceClassLoader;
	private String myCxc = "CXC1721561";
	private String myVersion = "Server";
		
	private ErrorDialog edial = null;
	private ConnInfoHandler connInfoHandler;
	private Authenticator authenticator = null;

	private ServerThreadGroup serverThreadGroup = null;
	
	// accept() timeout in ms, so the shutdown flag is polled regularly
	private static final int SERVER_SOCKET_TIMEOUT = 100;

	// The classes a client's requests are made of; no other class is read from a client
	private static final List REQUEST_CLASSES = Arrays.asList(new String[] { AuthRequest.class.getName(),
			AuthSecret.class.getName(), Request.class.getName(), CloseConnectionRequest.class.getName(),
			Object[].class.getName(), byte[].class.getName(), Properties.class.getName(), Hashtable.class.getName() });
	
	public void onExit(VersionedLauncherInterface caller) {
		shutdownServer();
	}
	
	public VersionedLauncherInterface getLauncher(Launchable caller) {
		return theLauncher;
	}

	public Launchable runApplication(String applicationName, 
			String nodeName, Properties runtimeProps, Launchable caller)
			throws LauncherException {

		String msg1 = Localizer.getString("revision_mismatch");
		String msg2 = Localizer.getString("launcher_rev_mismatch");
		String msg3 = Localizer.getString("restart_msg");
		String msg4 = Localizer.getString("application_cannot_start");
		edial = new ErrorDialog(msg1, msg2 + "\n" + msg3 + " - " + msg4);
		edial.setVisible(okToShowDialog);
		throw new LauncherException("EM Launcher revision does not match the revision requested by the application!");				
	}
	
	/**
	 * Constructor that picks a free, usable port.
	 * 
	 */
	public Server(String directories[], String rootPath, String hostname, String portNo, ServerThreadGroup stg) {
		this(0, directories, rootPath, hostname, portNo, stg);
	}

	/**
	 * Constructs a Server object, initializes some parameters and registers the
	 * Server object to the MetaLauncher interface. Remembers the port number
	 * for which the Server is listening.
	 * 
	 * @param port
	 *            The port the Server will listen to; 0 picks a free one.
	 * @param directories
	 *            An array containing the last-level directory names for
	 *            certificates and private keys.
	 * @param rootPath
	 *            A root directory used by the Authenticator to find certificates,
	 *            keyfiles, keystores etc.
	 * 
	 */
	public Server(int port, String[] directories, String rootPath, String hostname, String portNo, ServerThreadGroup sTG) {

		this.secret_dirs = directories;
		this.root_path = rootPath;
		this.serverThreadGroup  = sTG;
		
		connInfoHandler = ConnInfoHandler.getInstance();

		/*
		 * This is needed by the MetaLauncher
		 */
		MetaLauncher.setDelegate(this);
		
		pm = PropertyManager.getInstance(this.getClass().getClassLoader());
		
		try {
			interfaceClassLoader = Class.
				forName("se.elnolia.security.launcher.LauncherInterface")
				.getClassLoader();
		} catch (ClassNotFoundException e) {
			logger.severe("Unable to set Interface Class Loader " + e.getMessage());
		}

		this.port = port;
		this.networkElement = hostname;
		this.remotePort = portNo;
	}	

	/**
	 * Check if the server is up and running. Only returns the flag; no
	 * connection to the listening port is attempted.
	 * 
	 * @return true if the Server is up and running.
	 */
	public boolean isUp() {
		return this.isUp;
	}

	/**
	 * Will shutdown the Server. 
	 */
	public synchronized void shutdownServer() {
		this.shutdown = true;
	}
	
	public void run() {
		
		try {
			runServer();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * The main work of the Server is here.
	 * @throws IOException can be thrown from some of the main methods.  
	 */
	private void runServer() throws IOException {

		ServerSocket ss = null;
		try {
				
			/* serverSocket is listening on port 'port'. */
			ss = new ServerSocket(port);
			ss.setSoTimeout(SERVER_SOCKET_TIMEOUT);
			
			// Extract the 'port' this server is listening locally.
			port = ss.getLocalPort();
			
			connInfoHandler.setPortLocal(port);
			isUp = true;
			if (Starter.isWaiting()) {
				synchronized(this) {
					this.notify();
				}
			}
			
			serveConnections(ss);
			
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			connInfoHandler.deleteConnInfo();

			if (useSystemExit == true) {
				System.exit(0);
			}
		}
	}
	
	/**
	 * Waiting in a loop for client requests.  
	 * @param ss
	 * 			A ServerSocket in which client requests arrives from.
	 */
	private void serveConnections (ServerSocket ss) {
		
		try {
			while (!shutdown) {
				Socket s;

				try {
					s = ss.accept();
				} catch (SocketTimeoutException ste) {
					continue;
				}

				serveConnection(s);
			}
		} catch (IOException ioe) {
			System.out.println("An exception in serveConnections.");
			ioe.printStackTrace();
		} finally {
			try {
				ss.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles a specific client requests and responds with Response objects.
	 * 
	 * @param s
	 *            A Socket object, used for reading and writing.
	 * @throws IOException
	 *             can be thrown from some methods.
	 */
	private void serveConnection(Socket s) throws IOException {
		
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try {			
			//Create object input, output stream for sending/receiving messages.
			out = new ObjectOutputStream(s.getOutputStream());
			in = new ObjectInputStream(s.getInputStream()) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!REQUEST_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Not a request class");
					}
					return super.resolveClass(desc);
				}
			};

			Object obj = null;
			boolean endOfConnection = false;
			boolean auth = false;
			
			//loops until endOfConnection is set to true
			while (!endOfConnection) {
				
				Response resp = null;
				
				obj = in.readObject();
				
				
				if (obj == null)
					break;

				if (obj instanceof AuthRequest) {

					resp = handleAuthRequest((AuthRequest) obj, out, in, s.getLocalPort());
					auth = resp.getStatus() == 0;

				} else if (obj instanceof Request) {
						
					resp = handleRequest((Request) obj, auth);
					
				} else if (obj instanceof CloseConnectionRequest) {
					
					endOfConnection = true;
					
				} else {
					resp = new Response(-1, "Unable to handle request");
				}
				
				//do not respond if closing connection
				if(!endOfConnection) {
					out.writeObject(resp);
				}
			}
		} catch (EOFException eofe) {
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} finally {
			if(out != null)
				out.close();

			if(in != null)
				in.close();

			s.close();
		}		
	}
	private void mergeSystemProperties(Properties primarySystemProperties, 
			Properties secondarySystemProperties) {
		
		logger.fine("secondarySystemProperties:" + secondarySystemProperties);
		logger.fine("primarySystemProperties:" + primarySystemProperties);

		/* 
		 * Merges the two sets of properties.
		 * If duplicate entries, primarySystemProperties overwrite
		 *  the ones in secondarySystemProperties
		 */
		secondarySystemProperties.putAll(primarySystemProperties);
		System.setProperties(secondarySystemProperties);
			
		logger.fine("new System.properites:" + 
				System.getProperties());
	}
	
	private void runAnApplication(Response resp, Properties applComFileInfo
			, Properties systemProperties)
		throws LauncherException {

		String applicationName = (String) applComFileInfo.get("applPath");
		applComFileInfo.remove("applPath");
		
		mergeSystemProperties(System.getProperties(), systemProperties);

		
		String nodeName = networkElement;
		if (remotePort != null) 
			nodeName = networkElement + ":" + remotePort;
		
		/*
		 * Beginning of work on loading the Launcher
		 */
		if (theLauncher == null) {
			
			URL confURL;
			try {
				confURL = new URL("http://" + nodeName + applicationName);
			} catch (MalformedURLException e) {
				String msg1 = Localizer.getString("wrong_url");
				String msg2 = Localizer.getString("invalid_conf_path");
				String msg3 = Localizer.getString("application_cannot_start");
				edial = new ErrorDialog(msg1, msg2 + " http://" + nodeName + 
						applicationName + " - " + msg3, e);
				
				edial.setVisible(okToShowDialog);
				if (resp != null) {
					resp.setExc(new ConfigurationException("Invalid configuration file path http://" +
							nodeName + applicationName, e));
					resp.setStatus(3);
					resp.setMsg("Invalid configuration file path http://" +
							nodeName + applicationName);

					onExit(null);
					return;
				}
				throw new ConfigurationException("Invalid configuration file path http://" +
						nodeName + applicationName, e);				
			}
			
			openSplash();
			splashWindow.setStatus(Localizer.getString ("fetch_appl_config"));
			splashWindow.setProgress(Localizer.getString("downloading")
				+ " " + confURL.toExternalForm(), 20, 100);
			splashWindow.setUpdater(this);
			
			/*
			 * Need to fetch configuration file e.g. configuration.xml
			 */
			Cache cache = null;
			StubbedDownloadListener stubDownloadListener = 
				new StubbedDownloadListener();
			
			StubbedVerifyListener stubVerifyListener = 
				new StubbedVerifyListener();
				
			cache = new Cache(
					stubDownloadListener,
					stubVerifyListener, 
					pm       
			);
			
			ApplicationConfiguration conf = null;
			
			try {
				conf = new ApplicationConfiguration(confURL, cache, true);
			} catch (ConfigurationException cE) {
				closeSplash();
				String msg1 = Localizer.getString("configuration_exception");
				String msg3 = Localizer.getString("application_cannot_start");
				edial = new ErrorDialog(msg1, cE.getMessage() + " - " + msg3, cE);
				edial.setVisible(okToShowDialog);
				if (resp == null) throw cE;
				resp.setExc(new LauncherException("A configuration exception occurred " +
						cE.getMessage()));				
				resp.setStatus(6);
				resp.setMsg("An exception occurred when downloading and/or parsing configuration file");
				
				onExit(null);
				return;
			} 
			
			ApplicationFileInterface launcherFile = 
					conf.getLauncherFile();
			
			final String revision = launcherFile.getRevision();
			logger.fine("Required EM Launcher version: " + revision);
			
			ApplicationFile appLauncherFile = 
				new ApplicationFile(launcherFile.getName(),
						launcherFile.getFilePath(), 
						launcherFile.getProductNumber(),
						launcherFile.getRevision());
							
			try {

				// The launcher file path is taken as an absolute path on
				// the configuration host.

				URL launcherFileURL = new URL(confURL.getProtocol(),
						confURL.getHost(), confURL.getPort(), 
						launcherFile.getFilePath());
				logger.fine("Remote JAR file: " + launcherFileURL.toExternalForm());
				CachedFile launcherCacheFile = cache.getFile(appLauncherFile, 
						launcherFileURL, false);

				// Create an Applicationclassloader for the launcher.jar of this
				// revision.
				//

				URL localURL = new URL("file", "", launcherCacheFile.getFileName());
				logger.fine("Local JAR file: " + localURL.toExternalForm());			
				URL[] urls = { localURL };

				ClassLoader cl = ClassLoader.getSystemClassLoader();

				ApplicationClassLoader launcherClassLoader = 
					new ApplicationClassLoader(
					urls, cl, interfaceClassLoader);

				theLauncher = 
					new VersionedLauncherAdapter(launcherClassLoader);		
			} catch (MalformedURLException e) {
				// if here confURL was valid, so the problem is elsewhere
				closeSplash();
				String msg1 = Localizer.getString("wrong_url");
				String msg2 = Localizer.getString("download_from_ill_url");
				String msg3 = Localizer.getString("application_cannot_start");
				edial = new ErrorDialog(msg1, msg2 + 
						" " + msg3, e);				
				edial.setVisible(okToShowDialog);
				if (resp == null) 
					throw new LauncherException("Illegal URL when trying to load launcher.jar file", e);
				
				resp.setExc(new ConfigurationException("Illegal URL when trying to load launcher.jar file", e));
				resp.setStatus(3);
				resp.setMsg("Illegal URL when trying to load launcher.jar file");				
				
				onExit(null);
				return;
			} catch (LauncherException e) {
				closeSplash();			
				String msg1 = Localizer.getString("launcher_exception");
				String msg2 = Localizer.getString("class_loading_exception");
				String msg3 = Localizer.getString("application_cannot_start");
				edial = new ErrorDialog(msg1, msg2 + " " + e.getMessage() 
						+ " - " + msg3, e);				
				edial.setVisible(okToShowDialog);
				if (resp == null) 
					throw e;
				
				resp.setStatus(4);
				resp.setMsg("An exception in class loading " + 
						e.getClass().getName() + " " + e.getMessage());
				resp.setExc(e);
				
				onExit(null);
				return;
			}
		theLauncher.setMetaLauncher(this);
			
		closeSplash();
		}

		/*
		 * End of work on loading the Launcher
		 */
		
		try {

			theLauncher.runApplication (applicationName, nodeName,
					applComFileInfo, null);

			if (resp != null) {
				resp.setStatus(0);
				resp.setMsg("OK");
			}
			
		} catch (LauncherException e) {
			if (resp == null) 
				throw e;
			resp.setStatus(5);
			resp.setMsg("An exception in runApplication " + e.getMessage());
			resp.setExc(e);
			
			/*
			 * Stop the server only when no application is running
			 */
			if (!theLauncher.getRunningApplications().isEmpty()) {
				return;
			}
			
			onExit(null);			
			return;
		}
	}
	
	public void handleRequestLocal(Properties runtimeProperties) throws LauncherException {
		
		Response resp = null;
		
		runAnApplication(resp, runtimeProperties, System.getProperties());
	}
	
	private Response handleAuthRequest(AuthRequest authReq, 
			ObjectOutputStream out,
			ObjectInputStream in, 
			int localPort) {
		
		if (authenticator == null) {
			authenticator = Authenticator.getInstance();
			
			StringBuffer cert_dir = new StringBuffer(root_path);
			
			for (int i = 0; i < secret_dirs.length; i++) {
				cert_dir.append(File.separator).append(secret_dirs[i]);
			}
			
			authenticator.init(cert_dir.toString(), networkElement);
		}	
		
		return authenticator.authenticateTheClient(out, in, localPort);
	}
	
	private Response handleRequest(Request request, boolean auth) {
		
		Response response = new Response();
		
		if (auth == true) {	
			String method = request.getMethod();
			Object[] args = request.getParams();

			if (method.equals("runApplication")) {
				try {
					runAnApplication(response, 
							(Properties) args[0], (Properties) args[1]);
				} catch (LauncherException le) {
				}
			}
		} else {
			response.setStatus(1);
			response.setMsg("User not authenticated");
		}
		return response;
	}

	private void openSplash() {
	
		if (splashWindow == null) {
			splashWindow = new SplashWindow(myCxc, myVersion);
			splashWindow.showSplash();
			splashWindow.setUpdater(this);
		}
	}

	/**
	* Closes the splash if we are responsible for it
	*/
	private void closeSplash() {

		/* Controlling if we still can close */

		if ((splashWindow != null) && (splashWindow.getUpdater() == this)) {
			splashWindow.close();
			splashWindow = null;
		}
	}

	public void setExceptionHandler(Launchable application, ExceptionHandlerInterface excHandler) {
		serverThreadGroup.setExceptionHandler(application, excHandler);		
	}
}
