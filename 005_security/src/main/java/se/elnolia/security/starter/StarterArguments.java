package se.elnolia.security.starter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.ui.NEAddressDialog;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.utils.EmLogger;

/**
 * Turns the launcher arguments into a Properties set and resolves the target address. When the
 * address is missing or unusable, it keeps asking the user through a dialog until a usable address
 * is given or the dialog is cancelled.
 */
public class StarterArguments {

    private static final EmLogger LOG = EmLogger.STARTER;
    /**
     * Setting the system property launchertest.silent to true keeps the error dialog hidden. The
     * address dialog is still created.
     */
    private static final boolean OK_TO_SHOW_DIALOG = !Boolean.getBoolean("launchertest.silent");
    private static final String ICON_PATH_PROPERTY_NAME = "TOOL_ICON";

    /**
     * Stays empty unless parseArguments found an icon argument. It is handed to the address
     * dialog.
     */
    private String theIconPath = "";

    /**
     * Returns the application properties built from the launcher arguments. Position 0 in the arguments is the
     * physical path to the launcher. If position 1 contains no equals sign it is taken as the path to the icon and
     * the key=value arguments start at position 2, otherwise they start at position 1.<br>
     *
     * @param arguments
     *            the arguments specified when starting the launcher
     * @param cachePath
     *            the path to the local cache
     * @return Properties containing all arguments and the hostname properties, or null if no valid address was given
     * @throws Exception
     */
    public Properties getApplicationProperties(String[] arguments, String cachePath) throws Exception {
        // Parsing must run first, because it fills theIconPath, which the address dialog in
        // setHostnameProperties uses.
        Properties arg = parseArguments(arguments, cachePath);
        Properties properties = setHostnameProperties(arg);
        return properties;
    }

    /**
     * Parses the arguments into a Properties object.
     * <p>
     * If the second argument does not contain an equals sign it is assumed to be the branding icon.
     *
     * @param argv
     *            the arguments specified when starting the launcher
     * @param cachePath
     *            the path to the local cache
     * @return Properties containing the arguments
     * @throws Exception
     */
    private Properties parseArguments(String[] argv, String cachePath) throws Exception {
        Properties arguments = new Properties();
        // An empty argument array throws ArrayIndexOutOfBoundsException here.
        arguments.put("applPath", argv[0]);

        int hostnameIndex = 1;
        if (argv.length > 1) {
        	// The second argument must be the branding icon (if there is one)
            if (argv[1].indexOf("=") == -1) {
            	// Strip a leading separator so the icon path is relative to the cache path
                if (argv[1].startsWith(System.getProperty("file.separator"))) {
                    // This rewrites the caller's array element in place.
                    argv[1] = argv[1].substring(1);
                }

                theIconPath = cachePath + System.getProperty("file.separator") + argv[1];
                arguments.setProperty(ICON_PATH_PROPERTY_NAME, theIconPath);

                hostnameIndex = 2;

            }

            // Store all arguments in a properties object
            for (int i = hostnameIndex; i < argv.length; i++) {
            	// A limit of 2 splits only at the first equals sign, so "a=b=c" gives key "a" and
            	// value "b=c". An argument without an equals sign becomes a key with an empty
            	// value, and a repeated key replaces the earlier one.
            	String[] t = argv[i].split("=", 2);

                arguments.put(t[0], t.length < 2 ? "" : t[1]);

            }

        }

        return arguments;
    }

    /**
     * Sets URL-related properties based on information retrieved from the hostname property.
     * <p>
     * If an address dialog is shown, this method blocks until the user has specified an address or pushed cancel.
     *
     * @param arguments
     *            the parsed launcher arguments
     * @return the arguments with the hostname properties set, or null if the user cancelled
     * @throws Exception
     */
    private Properties setHostnameProperties(Properties arguments) throws Exception {

        if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
            // System.setProperty throws NullPointerException if se.elnolia.security.display_name
            // is not set.
            System.setProperty("se.elnolia.security.launcher.origAppName", System.getProperty("se.elnolia.security.display_name"));
            System.setProperty("se.elnolia.security.launcher.applIndex", "0");
        }
        
        // A hostname given as the remote_host system property overrides the hostname argument
        String hostname = System.getProperty("se.elnolia.security.launcher.remote_host");
        if (hostname != null && !hostname.equals("")) {
                arguments.put("hostname", hostname);
            }
        ErrorDialog edial = null;
    	boolean validHostname = false;
    	String address = arguments.getProperty("hostname");
    	String port = null;

        // Each pass checks the current address. On failure it shows an error and reads a new
        // address from the dialog. The loop ends only on a valid address or on cancel.
        while (!validHostname) {
	        if (address != null) {
                String[] hostnameAndPort = getHostnameAndPort(address);
	        	
                // For example, "node1:8080" gives hostname "node1" and port "8080", and "node1:"
                // gives no port.
                hostname = hostnameAndPort[0];
                port = hostnameAndPort[1];
	        	// This is set even if the address turns out invalid. A later pass overwrites it.
	        	arguments.put("networkElement", hostname);


                try {
                    // The resolved address is discarded; only an UnknownHostException matters.
                    if (hostname.isEmpty()) {
                        throw new UnknownHostException(hostname);
                    }
                    InetAddress.getByName(hostname);
                    LOG.fine("Valid hostname");
                    if (port == null) {
                        // A port outside 0 to 65535, such as 70000, fails without an exception and
                        // leads to the dialog just like an unknown host. Without a port, a "port"
                        // property already present in the arguments is left as it is.
                        validHostname = true;
                    } else if (0 <= Integer.parseInt(port) && Integer.parseInt(port) <= 65535) {
                        // Valid port number
                        arguments.put("port", port);
                        validHostname = true;
                    }
                } catch (UnknownHostException e) {
                    validHostname = false;
                } catch (NumberFormatException e) {
                    validHostname = false;
	        		}
	        	}
	        
	        if (!validHostname) {
	        	if (address != null) {
                        // The error is shown only for a rejected address, not when no hostname was
                        // given at all.
                        edial = new ErrorDialog(Localizer.getString("inv_ne_address") + ": " + address + ". " + Localizer.getString("try_again"), null, "Try again");
	        		edial.setVisible(OK_TO_SHOW_DIALOG);
	        	}
	        	
	        	LOG.fine("Opening address dialog");
                NEAddressDialog dialog = new NEAddressDialog(theIconPath);
	        	address = dialog.getAddress();
	        	LOG.fine("Read address from address dialog");
	        	dialog = null;
	        	
	        	if (address == null) {
	        		// User clicked cancel in AddressDialog
                    break;
	        }
	        }
        }
        
        if (validHostname) {
        	// Both keys get the full address including any port, e.g. "node1:8080", while
        	// networkElement holds only "node1".
        	arguments.put("host", address);
        	arguments.put("hostname", address);
            return arguments;
        } else {
    	// null tells the caller that the user cancelled.
    	return null;
        }
        }

    /**
     * Returns a String array containing the hostname and port as specified in String address
     *
     * @param address
     *            is expected to be on the form hostname:port
     * @return a String array containing hostname and port or just hostname if no port was found
     */
    private static String[] getHostnameAndPort(String address) {
        String[] hostnameAndPort = new String[2];
        // Only the first colon splits, so "h:1:2" gives the port text "1:2", which parseInt
        // rejects.
        int portStart = address.indexOf(":");
        if (portStart == -1) {
            hostnameAndPort[0] = address.trim();
        } else if (address.endsWith(":")) {
            // handle case where ":" was specified but no port
            hostnameAndPort[0] = address.substring(0, portStart).trim();
        } else {
            hostnameAndPort[0] = address.substring(0, portStart).trim();
            hostnameAndPort[1] = address.substring(portStart + 1).trim();
        }
        return hostnameAndPort;
    }
}
