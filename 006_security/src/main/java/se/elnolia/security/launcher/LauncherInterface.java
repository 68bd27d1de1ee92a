package se.elnolia.security.launcher;

import java.net.URL;
import java.util.Collection;
import java.util.Properties;

import se.elnolia.security.launcher.download.DownloadListener;

/**
 * Interface for the launcher.
 */
public interface LauncherInterface
{
	/**
	 * Downloads the software and start the application.
	 * 
	 * @param applicationName The application full specifier, e.g.
	 *        "p/r3a/atmlnc".
	 * @param version The application version expected, e.g. "f/r3a/14".
	 *        May be <code>null</code>.
	 * @param configurationFile The city configuration file, may be
	 *        <code>null</code>.
	 * @param parent The parent (running in the classLoader) or
	 *        <code>null</code> at top-level.
	 * @return The launchable, nothing running yet.
	 * @throws LauncherException if any unexpected condition occured.
	 */
	public Launchable runApplication(String applicationName, String version, Properties configurationFile,
																	 Launchable parent)
		throws LauncherException;

	/**
	 * Downloads the software and load the resource.
	 * 
	 * @param resourceName The resource full specifier, e.g.
	 *        "p/r3a/p21security".
	 * @param version The resource version expected, e.g. "f/r3a/14".
	 *        May be <code>null</code>.
	 * @param configurationFile The city configuration file, may be
	 *        <code>null</code>.
	 * @param parent The parent (running in the classLoader) or
	 *        <code>null</code> at top-level.
	 * @throws LauncherException if any unexpected condition occured.
	 */
	public Launchable runResource(String resourceName, String version, Properties configurationFile, Launchable parent)
		throws LauncherException;

	/**
	 * A cheap method to ensure two ne's have the same version, thus
	 * being the same.
	 * 
	 * @param neName The ne name.
	 * @param parent The ne parent, or <code>null</code> at top-level.
	 * @return <code>true</code> if an ne with same version and parent
	 *         has been loaded.
	 */
	public boolean hasNESameVersion(String neName, Launchable parent);

	/**
	 * A cheap method to ensure two NEs have th same securityState.
	 * @param neName  The ne name
	 * @param parent  The Launchable this NE is attached to
	 * @return        true if a NE with the same security state has 
	 *                already been downloaded.
	 */
	public boolean hasNESameSecurityState(String neName, Launchable parent);
	
	/**
	 * Get a file from a NE given its url. Download it to local cache
	 * if necessary, but only if it is part of the main configuration
	 * file for known applications. This operation will not proceed if
	 * there is ambiguity about, the applications not the NEs (several
	 * copies present).
	 * 
	 * @param urlIn     The input url
	 * @param listener  The download listener to use
	 * @return          The location of the file on ContextFS, or
	 *                  null if not found
	 * @throws LauncherException
	 */
	public String getFile( URL urlIn, DownloadListener listener )
		throws LauncherException;

	/**
	 * The "onExit" method. An application can manually call it.
	 * 
	 * @param launchable The application calling it, or <code>null</code>
	 *        if it is beeing suicidal.
	 */
	public void onExit(Launchable launchable);

	/**
	 * Return the collection of running applications (not ne)
	 * 
	 * @return The collection of applications
	 */
	public Collection getRunningApplications();

	/**
	 * Return the collection of all running resources. NEs are
	 * running in the "applications". All other downloads are
	 * running in the resources.
	 * 
	 * @return The Collection of all running resources
	 */
	public Collection getRunningResources();

	/**
	 * Obtain the version information from a running application
	 * 
	 * @param launchable The running application
	 * @return 	The java Properties
	 */
	public Properties getApplVersion(Launchable launchable);

	/**
	 * Obtain the collection of configuration files seen from a
	 * Launchable.
	 * 
	 * @param launchable The launchable
	 * @return 	The collection
	 */
	public Collection getConfigurationFiles(Launchable launchable);

	/**
	 * Switch from the given node to an already downloaded node.
	 * Note that SecurityState of a NE can be
	 * {@link SecurityState#isSecurityEnabled} or not.
	 * @param neName	Reference name of the NE
	 * @param parent	parent Launchable
	 * @throws LauncherException
	 */
	public void NESwitch(String neName, Launchable parent)
		throws LauncherException;

	/**
	 * Set a new exception handler for the EventDispatcherThread.
	 * 
	 * @param theSetter 	The Launchable trying to register
	 * @param excHandler 	The exception handler
	 */
	public void setExceptionHandler( Launchable theSetter, ExceptionHandlerInterface excHandler );
}
