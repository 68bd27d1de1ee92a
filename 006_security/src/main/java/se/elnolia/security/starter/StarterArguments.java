package se.elnolia.security.starter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.ui.NEAddressDialog;
import se.elnolia.security.launcher.util.Localizer;

/**
 * 
 * <p>
 * 
 * StarterArguments récupère les arguments et prépare les propriétés requises 
 * par le Server.
 */
public class StarterArguments {

	private static Logger logger = Log.getLogger(Server.class
			.getName());
	
	private static final boolean OK_TO_SHOW_DIALOG = !Boolean
	.getBoolean("launchertest.silent");
	
	private static final String ICON_PATH_PROPERTY_NAME = "TOOL_ICON";
	
	private String theIconPath = "";

	/**
	 * 
	 * @param argumentArray application path, optionally followed by an icon path and key=value arguments
	 * @param cacheDir directory holding the icon
	 * @return properties
	 * @throws Exception any exception that might be thrown
	 */
	public Properties getApplicationProperties(String[] argumentArray, String cacheDir) throws Exception {

		Properties properties = parseArguments(argumentArray, cacheDir);

		return setHostnameProperties(properties);

	}

	/**
	 * 
	 * @param argumentArray application path, optionally followed by an icon path and key=value arguments
	 * @param cacheDir directory holding the icon
	 * @return properties
	 */
	private Properties parseArguments(String[] argumentArray, String cacheDir) {

		final Properties properties = new Properties();

		// Unlike Starter, the application path is stored here while the arguments are parsed.
		properties.put("applPath", argumentArray[0]);

		int i = 1;
		if (argumentArray.length > 1) {
			// The same icon rule as in Starter applies: an argument without '=' is an icon under
			// cacheDir, with any leading separator removed. The caller's array is modified.
			if (argumentArray[1].indexOf("=") == -1) {
				if (argumentArray[1].startsWith(System
						.getProperty("file.separator"))) {
					argumentArray[1] = argumentArray[1].substring(1);
				}

				theIconPath = cacheDir + System.getProperty("file.separator")
						+ argumentArray[1];

				properties.setProperty(ICON_PATH_PROPERTY_NAME, theIconPath);
				i = 2;
			}
			for (int x = i; x < argumentArray.length; x++) {
				// Limit 2 keeps later '=' in the value. A bare key maps to "".
				final String[] splitArguments = argumentArray[x].split("=", 2);
				
				if (splitArguments.length < 2){
					properties.put(splitArguments[0], "");
				}else properties.put(splitArguments[0], splitArguments[1]);
			}
		}
		return properties;
	}

	/**
	 * Setting the host and port Hostnames properties.
	 * 
	 * @param properties 
	 * @return properties, or null if no address was provided
	 * @throws Exception any exception that might be thrown
	 */
	private Properties setHostnameProperties(Properties properties) throws Exception {
		if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
			final String displayName = System.getProperty("se.elnolia.security.display_name");
			if (displayName != null) {
				System.setProperty(
						"se.elnolia.security.launcher.origAppName", displayName);
			}
			System.setProperty("se.elnolia.security.launcher.applIndex", "0");
		}

		// A non-empty remote_host system property overrides a hostname= argument.
		String hostname = System
				.getProperty("se.elnolia.security.launcher.remote_host");
		if (hostname != null && !hostname.equals("")) {
			properties.put("hostname", hostname);
		}
		hostname = null;

		boolean done = false;
		String networkElement = properties.getProperty("hostname");
		String port = null;

		while (!done) {

			if (networkElement != null) {
				final String[] hostnameAndPort = getHostnameAndPort(networkElement);
				final String host = hostnameAndPort[0];
				port = hostnameAndPort[1];
				// Stored before validation, so a later valid address overwrites the host from a
				// rejected one.
				properties.put("networkElement", host);

				try {
					InetAddress.getByName(host);
					logger.fine("Valid hostname");
					// A port outside 0..65535 leaves done false, so the address dialog is shown
					// again.
					if (port != null) {
						if ((0 <= Integer.parseInt(port))
								&& (Integer.parseInt(port) <= 65535)) {
							properties.put("port", port);
							done = true;
						}
					} else {
						done = true;
					}
				} catch (final UnknownHostException uhe) {
					done = false;
				} catch (final NumberFormatException nfe) {
					done = false;
				}
			}
			if (!done) {

				if (networkElement != null) {
					final ErrorDialog errDialog = new ErrorDialog(Localizer
							.getString("invalid_address"), (Localizer
							.getString("inv_ne_address")
							+ ": ")
							+ networkElement
							+ ". " + Localizer.getString("try_again"), null,
							"Try again");
					errDialog.setVisible(OK_TO_SHOW_DIALOG);
				}

				logger.fine("Opening address dialog");

				final NEAddressDialog addressDialog = new NEAddressDialog(
						theIconPath);
				networkElement = addressDialog.getAddress();

				logger.fine("Read address from address dialog");

				final NEAddressDialog addressDialog2 = null;

				// Unlike Starter, cancelling never exits the process; the method returns null.
				if (networkElement == null) {
					break;
				}
			}
		}
		if (done) {
			// Both keys get the address as entered. For "ne1:8080", host and hostname are
			// "ne1:8080", networkElement is "ne1" and port is "8080".
			properties.put("host", networkElement);
			properties.put("hostname", networkElement);
			return properties;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param address host, optionally followed by ":" and a port
	 * @return hostname and port
	 */
	private static String[] getHostnameAndPort(String address) {
		// Only the first ':' splits the address. "ne1" and "ne1:" give {"ne1", null}, and "ne1 :
		// 8080" gives {"ne1", "8080"}.
		final String[] hostnameAndPort = new String[2];
		final int index = address.indexOf(":");
		if (index == -1) {
			hostnameAndPort[0] = address.trim();
		} else if (address.endsWith(":")) {
			hostnameAndPort[0] = address.substring(0, index).trim();
		} else {
			hostnameAndPort[0] = address.substring(0, index).trim();
			hostnameAndPort[1] = address.substring(index + 1).trim();
		}
		return hostnameAndPort;
	}

}
