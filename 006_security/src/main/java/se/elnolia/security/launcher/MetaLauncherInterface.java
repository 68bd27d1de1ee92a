package se.elnolia.security.launcher;

import java.util.Properties;

/**
 * The bootstrap level that runs applications on launcher layers.
 */
public interface MetaLauncherInterface
{
	/**
	 * Runs the specified application.
	 *
	 * @param applicationName The application full specifier.
	 * @param version The application version expected.
	 * @param configurationFile The configuration properties.
	 * @param parent The parent or <code>null</code> at top-level.
	 * @return A Launchable.
	 * @throws LauncherException if any unexpected condition occured.
	 */
	public Launchable runApplication(String applicationName, String version, Properties configurationFile,
																	 Launchable parent)
		throws LauncherException;

	/**
	 * Called to announce that the specified launcher layer has stopped.
	 */
	public void onExit(VersionedLauncherInterface versionedLauncher);

	/**
	 * Set a new exception handler for the EventDispatcherThread.
	 */
	public void setExceptionHandler(Launchable theSetter, ExceptionHandlerInterface excHandler);

	/**
	 * Gets the launcher layer of the given launchable.
	 */
	public VersionedLauncherInterface getLauncher(Launchable parent);
}
