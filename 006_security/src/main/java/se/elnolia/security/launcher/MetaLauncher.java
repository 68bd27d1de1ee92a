package se.elnolia.security.launcher;

import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;

/**
 * The bootstrap program for the security system.
 */
public class MetaLauncher implements MetaLauncherInterface
{

	private static final Logger logger = Log.getLogger(MetaLauncher.class.getName());

	private static MetaLauncherInterface theServer;

	/**
	 * Public no-argument constructor.
	 */
	public MetaLauncher()
	{
		// intentionally empty
	}

	/**
	 * Always returns <code>null</code>.
	 *
	 * @param parent The parent launchable
	 * @return <code>null</code>
	 */
	public VersionedLauncherInterface getLauncher(Launchable parent)
	{
		return null;
	}

	/**
	 * This static delegation method is intended to overcome the
	 * chicken-and-egg problem with the many resources being used.
	 */
	public static void setDelegate(MetaLauncherInterface delegate)
	{
		theServer = delegate;
	}

	/**
	 * Runs the specified application (delegation).
	 * 
	 * @param applicationName The application full specifier, e.g.
	 *        "p/r3a/atmlnc".
	 * @param version The application version expected, e.g.
	 *        "f/r3a/14".
	 * @param configurationFile The city configuration file.
	 * @param parent The parent (running in a parent ClassLoader) or
	 *        <code>null</code> at top-level.
	 * @return A Launchable.
	 * @see MetaLauncherInterface#runApplication(String,String,java.util.Properties,Launchable)
	 * @throws LauncherException if any unexpected condition occured.
	 */
	public Launchable runApplication(String applicationName, String version, Properties configurationFile,
																	 Launchable parent)
		throws LauncherException
	{
		return runApplicationStatic(applicationName, version, configurationFile, parent);
	}

	/**
	 * The static counterpart.
	 * 
	 * @see MetaLauncherInterface#runApplication(String,String,java.util.Properties,Launchable)
	 * @throws LauncherException if any unexpected condition occured.
	 */
	public static Launchable runApplicationStatic(String applicationName, String version, Properties configurationFile,
																								Launchable parent)
		throws LauncherException
	{
		logger.fine("calling the server from runApplicationStatic");
		return theServer.runApplication(applicationName, version, configurationFile, parent);
	}

	/**
	 * Called to announce that the specified application has stopped.
	 * 
	 * @see MetaLauncherInterface#onExit(VersionedLauncherInterface)
	 */
	public void onExit(VersionedLauncherInterface versionedLauncher)
	{
		onExitStatic(versionedLauncher);
	}

	/**
	 * The static delegation method.
	 * 
	 * @see MetaLauncherInterface#onExit(VersionedLauncherInterface)
	 */
	public static void onExitStatic(VersionedLauncherInterface versionedLauncher)
	{
		theServer.onExit(versionedLauncher);
	}

	/**
	 * Set a new exception handler for the EventDispatcherThread.
	 * 
	 * @param theSetter 	The Launchable trying to register
	 * @param excHandler 	The exception handler
	 */
	public void setExceptionHandler( Launchable theSetter, ExceptionHandlerInterface excHandler )
	{
		theServer.setExceptionHandler( theSetter, excHandler );
	}

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
 }
