package se.elnolia.security.starter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import se.elnolia.security.launcher.VersionedLauncherAdapter;

/**
 * This is a data structure used to store information about network elements. 
 * It is used to store information about network elements in a convenient way.
 */

public class NetworkElement {
	private URL networkElementUrl;
	private static Logger logger = Log.getLogger(Server.class.getName());
	private VersionedLauncherAdapter launcher;
  
	public NetworkElement(String port, String hostname, VersionedLauncherAdapter launcher) {
		this.launcher = launcher;
		try {
			if(port == null) {
				networkElementUrl = new URL("http", hostname, "");
			} else {
				networkElementUrl = new URL("http", hostname, Integer.parseInt(port), "");
			}
		} catch(MalformedURLException mue) {
			logger.fine("URL could not be created.");
		}
	}
	
	public URL getURL() {
		return networkElementUrl;
	}
  
	public VersionedLauncherAdapter getLauncher() {
		return launcher;
	}
  
	public void setLauncher(VersionedLauncherAdapter launcher) {
		this.launcher = launcher;
	}
}
