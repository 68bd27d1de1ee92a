/*
 * Launches an application either by starting an in-process server that runs it locally, or by
 * connecting over a localhost socket to a server already recorded for the same address.
 * Command-line arguments become a Properties set: an optional icon path, key=value pairs, and a
 * hostname that is turned into address and httpPort. A dialog asks for the address when none is
 * given. A connection-info handler, keyed by host and display directories under the launcher root,
 * supplies the recorded port. A port of zero starts a new server, and a failed connection restarts
 * the server once after clearing the record. Otherwise the client authenticates, sends a
 * runApplication request, waits for one reply and then sends a close request.
 */
package se.elnolia.security.starter;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.ui.NEAddressDialog;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * 
 * Handles the parameters entered by user and decides if to start a server or to connect to an already started server. When
 * connected to a server sends a message regarding which application to run.
 * 
 * 
 */
public class Starter
{
	/**
	 * Prefixed to the typed host with PROTOCOL_ADDRESS_DIVIDER so java.net.URL can split it into
	 * host and port.
	 */
	private static final String HTTP = "http";
	
	private static final Logger LOGGER = Log.getLogger(Starter.class.getName());
	/**
	 * When false, the error paths skip System.exit and either fall through or rethrow.
	 */
	private static final boolean OK_TO_CALL_SYSTEM_EXIT = !Boolean.getBoolean("se.elnolia.security.launcher.noExitOnError");
	/**
	 * Dialogs are still built but are only made visible when this is true.
	 */
	private static final boolean OK_TO_SHOW_DIALOG = !Boolean.getBoolean("launchertest.silent");
	private static final String PROPERTY_ADDRESS = "address";
	private static final String PROPERTY_PORT = "httpPort";
	private static final String PROPERTY_HOST_NAME = "hostname";
	private static final String PROPERTY_ICON_PATH = "TOOL_ICON";
	private static final String PROPERTY_START_TIME = "StartTime";
	private static final String PROTOCOL_ADDRESS_DIVIDER = "://";
	/**
	 * Read timeout in milliseconds; while waiting for the reply a timeout only restarts the read,
	 * so it bounds each read, not the whole wait.
	 */
	private static final int SOCKET_TIMEOUT = 20 * 1000; // 20s
	/**
	 * Captured once at class load and sent to the server as StartTime.
	 */
	private static final long START_TIME = System.currentTimeMillis();
	private static final String SYS_PROPERTY_APPLICATION_INDEX = "se.elnolia.security.launcher.applIndex";
	private static final String SYS_PROPERTY_DISPLAY_NAME = "se.elnolia.security.display_name";
	private static final String SYS_PROPERTY_ON_APPLICATION_SERVER = "se.elnolia.security.onapplicationserver";
	private static final String SYS_PROPERTY_ORIGINAL_APPLICATION_NAME = "se.elnolia.security.launcher.origAppName";
	/**
	 * True only while createServerAndRunApplication blocks waiting for the new server to report it
	 * is up.
	 */
	private static boolean isWaiting = false;
	/**
	 * Written by StarterLocalThread when the local run throws LauncherException, and read after
	 * that thread is joined.
	 */
	private Exception exceptionInLocalRunAppl = null;

	/**
	 * @param argv
	 *            ALL options from the MAIN program is passed in here and is devided into the following positions
	 * 
	 *            argv[0] should always be the path to the application to run argv[1] - argv[n] (not mandatory) should always be
	 *            Properties <key>=<value>
	 */
	public static void main(String[] argv) throws Exception
	{
		// A mutable copy, because startApplication removes the path and createProperties may
		// remove the icon argument.
		ArrayList cmdLineArg = new ArrayList(Arrays.asList(argv));
		LOGGER.fine(new StringBuffer().append("Command line arguments: ").append(cmdLineArg.toString()).toString());
		if (cmdLineArg.size() > 0)
		{
			Starter starter = new Starter();
			LOGGER.fine("About to start an application.");
			starter.startApplication(cmdLineArg);
			LOGGER.fine("Start of application is done.");
			// The process is only forced to end when this Starter did not start the server;
			// otherwise the server thread keeps the JVM running.
			if (OK_TO_CALL_SYSTEM_EXIT && !starter.isServerStartedByMe())
			{
				// This will disable hangings. Remove when the usage of the Starter class has been refactored
				LOGGER.fine("This Starter did not start the Server, kill the process to avoid hangings.");
				System.exit(0);
			}
		}
		else
		{
			LOGGER.info("No application path specified.");
			// Reached with an empty argv, since no application path can be taken.
			ErrorDialog errorDialog = new ErrorDialog(new StringBuffer().append(Localizer.getString("missing_path_to_app"))
					.append(" - ").append(Localizer.getString("application_cannot_start")).toString());
			errorDialog.setVisible(OK_TO_SHOW_DIALOG);
			if (OK_TO_CALL_SYSTEM_EXIT)
				System.exit(1);
		}
	}

	public static boolean isWaiting()
	{
		return isWaiting;
	}

	private PropertyManager propertyManager;

	public Starter()
	{
		super();
		// Supplies the launcher directory, the connect timeout and the icon directories.
		propertyManager = PropertyManager.getInstance(getClass().getClassLoader());
	}

	/**
	 * Set only after a server started here is up and its port has been written; main uses it to
	 * decide whether to exit.
	 */
	private boolean serverStartedByMe = false;

	public boolean isServerStartedByMe()
	{
		return serverStartedByMe;
	}

	public void setServerStartedByMe(boolean serverStartedByMe)
	{
		this.serverStartedByMe = serverStartedByMe;
	}

	private void startApplication(ArrayList cmdLineArg) throws Exception
	{
		// After this removal the list holds only the optional icon and the key=value entries.
		String applicationPath = (String) cmdLineArg.remove(0);

		Properties properties = createProperties(cmdLineArg);
		// No hostname came from the arguments or from the remote_host property; a cancelled dialog
		// leaves address unset, so the block below is skipped.
		if (properties.get(PROPERTY_HOST_NAME) == null)
		{
			showNEAddressDialog(properties);
		}
		/* Args from the Properties */
		if (properties.getProperty("address") != null)
		{
			// On an application server the display name is recorded as the original application
			// name and the application index is forced to 0.
			if (Boolean.getBoolean(SYS_PROPERTY_ON_APPLICATION_SERVER))
			{
				System.setProperty(SYS_PROPERTY_ORIGINAL_APPLICATION_NAME, System.getProperty(SYS_PROPERTY_DISPLAY_NAME));
				System.setProperty(SYS_PROPERTY_APPLICATION_INDEX, "0");
			}
			
			properties.setProperty(PROPERTY_START_TIME, Long.toString(START_TIME));
			
			String address = properties.getProperty(PROPERTY_ADDRESS);
			String newPort = properties.getProperty(PROPERTY_PORT);
			Socket socket = null;
			ObjectOutputStream out = null; // Connection towards server
			ObjectInputStream in = null;
			boolean isConnected = false;
			// For example a launcher dir of /opt/x gives /opt/x/.launcher on Unix.
			String root_path = new StringBuffer().append(propertyManager.getString("se.elnolia.security.launcher.launcherdir", true))
					.append(System.getProperty("file.separator")).append(".launcher").toString();
			// HOST and DISPLAY pick a per-host, per-display subdirectory; the defaults apply when
			// neither the environment nor a system property sets them.
			String hostPathPart = getEnvOrProperty("HOST", "localhost");
			String displayPathPart = getEnvOrProperty("DISPLAY", "a_display");
			ConnInfoHandler connInfoHandler = ConnInfoHandler.getInstance();
			connInfoHandler.init(new String[] { hostPathPart, displayPathPart }, root_path, address);
			int existingPort = 0;
			boolean exit = false;
			try
			{
				existingPort = connInfoHandler.getPort();
				properties.put("applPath", applicationPath);
				// Zero means no server is recorded for this address. The server started here also
				// runs the application, so the socket path below is skipped.
				if (existingPort == 0)
				{
					LOGGER.fine(new StringBuffer().append("C: Server for ").append(address).append(" not started, starting it...")
							.toString());
					// Do not take string from resource bundle as the property in any case is NOT localized
					// But still give opportunity to change by jvp property
					String timeout = propertyManager.getString("se.elnolia.security.launcher.connecttimeout", false);
					if (timeout != null)
					{
						// This JDK networking property sets the default connect timeout for URL
						// connections made later in this JVM.
						System.setProperty("sun.net.client.defaultConnectTimeout", timeout);
					}
					createServerAndRunApplication(new String[] { hostPathPart, displayPathPart }, root_path, address, newPort,
							properties, false, connInfoHandler);
					exit = true;
					LOGGER.fine(new StringBuffer().append("C: Server for ").append(address).append(" started").toString());
				}
			}
			catch (IOException e)
			{
				// Failures while reading the port record end the process, or, when exit is
				// disabled, skip everything below.
				e.printStackTrace();
				if (OK_TO_CALL_SYSTEM_EXIT)
					System.exit(1);
				exit = true;
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				if (OK_TO_CALL_SYSTEM_EXIT)
					System.exit(1);
				exit = true;
			}
			// Only reached when a nonzero port was recorded.
			if (!exit)
			{
				boolean serverRestarted = false;
				// If the connection fails, a fresh server is created with its port record cleared.
				// That call runs the application itself, so exit is set and authentication is
				// skipped.
				while (!isConnected)
				{
					try
					{
						LOGGER.fine("Connecting to server");
						// Always localhost: the address only selects which recorded server to use.
						socket = new Socket("localhost", existingPort);
						// Set before the streams are made, because the ObjectInputStream
						// constructor blocks reading the peer's header, and a timeout there lands
						// in the IOException branch.
						socket.setSoTimeout(SOCKET_TIMEOUT);
						// The output header is written first, so both ends can progress whichever
						// order the peer opens its streams in.
						out = new ObjectOutputStream(socket.getOutputStream());
						in = new ObjectInputStream(socket.getInputStream());
						isConnected = true;
					}
					catch (UnknownHostException e)
					{
						// The stack trace is printed only when the debug system property is true.
						if (Boolean.getBoolean("se.elnolia.security.launcher.debug"))
						{
							e.printStackTrace();
						}
						if (OK_TO_CALL_SYSTEM_EXIT)
							System.exit(1);
						exit = true;
						break;
					}
					catch (IOException e)
					{
						// Closes any half-opened socket before the server is recreated.
						closeSocket(socket);
						// Server could be down
						// It might be a timeout exception as well
						// If exception is raised the initial time try to start the Server then go straight to the authentication
						// phase because the function createServerAndRunApplication() will invoke the request runApplication
						if (!serverRestarted)
						{
							// deletePortInfo=true removes the stale port record before a new
							// server is started and its port written.
							createServerAndRunApplication(new String[] { hostPathPart, displayPathPart }, root_path, address,
									newPort, properties, true, connInfoHandler);
							exit = true;
							isConnected = true;
							serverRestarted = true;
						}
						else
						{
							// already tried
							if (Boolean.getBoolean("se.elnolia.security.launcher.debug"))
							{
								e.printStackTrace();
							}
							if (OK_TO_CALL_SYSTEM_EXIT)
								System.exit(1);
							exit = true;
							break;
						}
					}
				}
				if (!exit)
				{
					try
					{
						LOGGER.fine("Start authentication towards server");
						boolean auth = true;
						Authenticator authenticator = Authenticator.getInstance();
						// Uses the same per-host, per-display directory that the connection info
						// lives in.
						authenticator.init(new StringBuffer().append(root_path).append(File.separator).append(hostPathPart)
								.append(File.separator).append(displayPathPart).toString(), address);
						// The handshake uses the same streams and must finish before the request
						// is sent.
						auth = authenticator.authenticateTowardsServer(socket, in, out);
						if (auth)
						{
							/* Authentication sucessful NOW send the application to run to the server */
							properties.put("applPath", applicationPath);
							// The launcher properties and this JVM's system properties travel
							// together in one Request.
							out.writeObject(new Request("runApplication", new Object[] { properties, System.getProperties() }));
							LOGGER.fine("Sent the runApplication command!!");
							Object obj;
							// Get the reply from server
							while (true)
							{
								// A SocketTimeoutException just retries, so the wait for a reply
								// is unbounded; other IOExceptions go to the outer catch.
								try
								{
									obj = in.readObject();
								}
								catch (IOException e)
								{
									if (e instanceof SocketTimeoutException)
									{
										continue;
									}
									else
										throw e;
								}
								// The first object read ends the method. Only a Response gets a
								// close request, and a nonzero status is logged at fine level.
								if (obj instanceof Response)
								{
									Response resp = (Response) obj;
									if (resp.getStatus() != 0)
									{
										LOGGER.fine(resp.getMsg());
									}
									// close the connection towards the server
									out.writeObject(new CloseConnectionRequest());
								}
								return;
							}
						}
						else
						{
							// auth fault;
							LOGGER.severe("Could not authenticate user; exiting");
							// The server is told to close even when authentication fails.
							out.writeObject(new CloseConnectionRequest());
						}
					}
					catch (IOException e)
					{
						System.out.println(new StringBuffer().append("An IOException occurred ").append(e.getClass().getName())
								.append(" at time ").append(System.currentTimeMillis()).toString());
						e.printStackTrace();
					}
					catch (ClassNotFoundException e)
					{
						System.out.println("The class to be deserialized was not found");
						e.printStackTrace();
					}
					finally
					{
						// Runs for the return inside the reply loop as well as for every error.
						closeSocket(socket);
					}
				}
			}
		}
	}

	/**
	 * Only the first remaining argument is treated as an icon, and only if it has no '='. Each
	 * other argument is split at its first '=', so "a=b=c" gives key a and value "b=c", and "flag"
	 * gives an empty value. A hostname entry is stored only if getUrl accepts it. A valid
	 * remote_host system property is applied last and overrides any hostname argument.
	 */
	private Properties createProperties(ArrayList cmdLineArg)
	{
		Properties properties = new Properties();

		if (cmdLineArg.size() > 0)
		{
			if (((String) cmdLineArg.get(0)).indexOf("=") == -1)
			{
				/* It's the icon */
				String iconPath = findIconFile((String) cmdLineArg.remove(0));
				properties.put(PROPERTY_ICON_PATH, iconPath);
			}
			for (int i = 0; i < cmdLineArg.size(); i++)
			{
				String arg = (String) cmdLineArg.get(i);
				String[] tmp = arg.split("=", 2);
				// Process hostname argument
				if (tmp[0].equals(PROPERTY_HOST_NAME))
				{
					URL url;
					// With no '=', getUrl("") returns null, so tmp[1] is never read here.
					if ((url = getUrl(tmp.length < 2 ? "" : tmp[1])) != null)
					{
						setHostProperties(properties, url, tmp[1]);
					}
				}
				else
				{
					properties.setProperty(tmp[0], tmp.length < 2 ? "" : tmp[1]);
				} // else
			}
		} // if cmdLineArg.size()
		String remote_host = System.getProperty("se.elnolia.security.launcher.remote_host");
		URL url;
		if ((url = getUrl(remote_host)) != null)
		{
			setHostProperties(properties, url, remote_host);
		}
		return properties;
	}

	/**
	 * Reopens the dialog until a host yields a URL; a null address means cancel, which exits, or
	 * leaves the properties unchanged when exit is disabled.
	 */
	private void showNEAddressDialog(Properties props)
	{
		LOGGER.fine("Opening address dialog");
		URL url = null;
		boolean noUrl = true;
		while (noUrl)
		{
			NEAddressDialog dial = new NEAddressDialog(props.getProperty(PROPERTY_ICON_PATH, ""));
			LOGGER.fine("Read address from address dialog");
			String host;
			if ((host = dial.getAddress()) == null)
			{
				if (OK_TO_CALL_SYSTEM_EXIT)
					System.exit(1);
				break;
			}
			dial = null;
			url = getUrl(host);
			if (url != null)
			{
				setHostProperties(props, url, host);
				break;
			}
		}
	}

	/**
	 * An empty string counts as missing at each step, and any Error thrown by getenv is swallowed
	 * so the system property is tried.
	 */
	private static String getEnvOrProperty(String key, String defaultValue)
	{
		String value = null;
		// try first to get hold of environment variable
		try
		{
			value = System.getenv(key);
		}
		catch (Error e)
		{
			// ignore, fall back to the java property
		}
		// if retrieval of environment variable failed for some reason
		if (value == null || value.equals(""))
		{
			// get it from java property
			value = System.getProperty(key);
		}
		// if not found at this point, set default value
		if (value == null || value.equals(""))
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * The application is run first on StarterLocalThread inside the server's thread group, and
	 * that thread is joined. A LauncherException is printed, then the process exits or the
	 * exception is rethrown. Otherwise the server thread is started, the caller waits until the
	 * server is up, and only then is the port recorded and serverStartedByMe set.
	 */
	private void createServerAndRunApplication(String[] secret_dirs, String root_path, String networkElement, String remotePort,
			Properties arguments, boolean deletePortInfo, ConnInfoHandler connInfoHandler) throws Exception
	{
		if (deletePortInfo)
		{
			connInfoHandler.deleteConnInfo();
			// The singleton is fetched again and reinitialised after its record was deleted.
			connInfoHandler = ConnInfoHandler.getInstance();
			connInfoHandler.init(secret_dirs, root_path, networkElement);
		}
		// Create a new serverThread and start it and WAIT for that the server is up and running
		ServerThreadGroup theThreadGroup = new ServerThreadGroup();
		Server serv = new Server(secret_dirs, root_path, networkElement, remotePort, theThreadGroup);
		StarterLocalThread slt = new StarterLocalThread(this, theThreadGroup, serv, arguments);
		slt.start();
		try
		{
			// An interrupt is ignored, so the join may return before the thread ends.
			slt.join();
		}
		catch (InterruptedException e)
		{
		}
		if (exceptionInLocalRunAppl != null)
		{
			exceptionInLocalRunAppl.printStackTrace();
			Exception e_l = exceptionInLocalRunAppl;
			// Cleared so a later call does not see a stale error.
			exceptionInLocalRunAppl = null;
			if (!OK_TO_CALL_SYSTEM_EXIT)
				throw e_l;
			System.exit(1);
		}
		else
		{
			// start the thread
			new Thread(theThreadGroup, serv).start();
			// The isUp check and the wait share serv's monitor, so a notify issued while holding
			// it cannot fall between them.
			synchronized (serv)
			{
				if (!serv.isUp())
				{
					isWaiting = true;
					try
					{
						// wait until the server notifies that it is up
						serv.wait();
					}
					catch (InterruptedException e)
					{
					}
					isWaiting = false;
				}
			}
			// Write the port that has been allocated for this Server
			connInfoHandler.prepareForWrite(secret_dirs, root_path, networkElement);
			connInfoHandler.setPort();
			setServerStartedByMe(true);
		}
	}

	/**
	 * An absolute path to an existing file is used as is. Otherwise one leading separator is
	 * stripped and the path is resolved against the install dir, or the cache dir if that is
	 * unset; for example "/icons/a.gif" becomes "<install>/icons/a.gif".
	 */
	private String findIconFile(String argString)
	{
		LOGGER.fine(new StringBuffer().append("findIconFile(argString=").append(argString).append(")").toString());
		/*
		 * The argument may be an absolute filename
		 */
		File iconFile = new File(argString);
		String iconPath;
		if (iconFile.isAbsolute() && iconFile.isFile())
		{
			LOGGER.fine(new StringBuffer().append("findIconFile : Found absolut file - ").append(iconFile.getAbsolutePath())
					.toString());
			iconPath = iconFile.getAbsolutePath();
		}
		else
		{
			if (argString.startsWith(System.getProperty("file.separator")))
			{
				argString = argString.substring(1);
			}
			String iconDir = propertyManager.getString("lax.root.install.dir", true);
			if (iconDir == null)
			{
				iconDir = propertyManager.getString("se.elnolia.security.launcher.cachedirname", true);
			}
			iconPath = new StringBuffer().append(iconDir).append(System.getProperty("file.separator")).append(argString)
					.toString();
		}
		return iconPath;
	}

	private URL getUrl(String host)
	{
		URL url;
		if (host == null || host.equals(""))
			return null;
		// prefix the given address with the HTTP protocol
		try
		{
			url = new URL(new StringBuffer().append(HTTP).append(PROTOCOL_ADDRESS_DIVIDER).append(host).toString());
		}
		catch (MalformedURLException e)
		{
			showErrorDialog(host);
			return null;
		}
		String address = url.getHost();
		// -1 means the text had no explicit port, so the scheme's default (80) is filled in.
		if (url.getPort() == -1)
		{
			int tmpPort = url.getDefaultPort();
			try
			{
				url = new URL(HTTP, address, tmpPort, "");
			}
			catch (MalformedURLException e)
			{
				// this should never be the case, but anyway
				showErrorDialog(host);
				return null;
			}
		}
		int port = url.getPort();
		try
		{
			InetSocketAddress isa = new InetSocketAddress(address, port);
			// Constructing InetSocketAddress attempts name resolution, and an unresolved host
			// gives null; in the address dialog this just reopens it.
			if (isa.isUnresolved())
				return null;
		}
		catch (IllegalArgumentException e)
		{
			// the port number is outside the valid range
			showErrorDialog(host);
			return null;
		}
		return url;
	}

	/**
	 * address gets the host part, httpPort the numeric port and hostname the text as the user gave
	 * it.
	 */
	private void setHostProperties(Properties properties, URL url, String host)
	{
		properties.setProperty(PROPERTY_ADDRESS, url.getHost());
		properties.setProperty(PROPERTY_PORT, Integer.toString(url.getPort()));
		properties.setProperty(PROPERTY_HOST_NAME, host);
	}

	private void showErrorDialog(String host)
	{
		ErrorDialog edial = new ErrorDialog(new StringBuffer().append(Localizer.getString("inv_ne_address")).append(": ")
				.append(host).append(". ").append(Localizer.getString("try_again")).toString(), null, "Try again");
		edial.setVisible(OK_TO_SHOW_DIALOG);
	}

	/**
	 * A null socket is ignored, and errors on close are swallowed.
	 */
	private static void closeSocket(Socket socket)
	{
		if (socket == null)
			return;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Runs the local request in the server's thread group; only LauncherException is handed back
	 * to the Starter, while other runtime exceptions end this thread unreported.
	 */
	private static class StarterLocalThread extends Thread
	{
		Server server;
		Properties properties;
		private final Starter starter;

		StarterLocalThread(Starter starter, ThreadGroup grp, Server server, Properties arguments)
		{
			super(grp, "StarterLocalThread");
			this.starter = starter;
			this.server = server;
			this.properties = arguments;
		}

		public void run()
		{
			try
			{
				server.handleRequestLocal(properties);
			}
			catch (LauncherException e)
			{
				starter.exceptionInLocalRunAppl = e;
			}
		}
	}
}
