package se.elnolia.security.launcher;

import java.util.Properties;

/**
 * Implemented by the initial class of every application the launcher runs (the
 * CUSTOM_APPL_INIT_CLASS of its configuration file, with a public no-argument constructor).
 */
public interface Launchable
{
	/**
	 * Runs the application.
	 *
	 * @param ne The network element host name.
	 * @param params The parameters given to the application.
	 * @param launcher The launcher layer that runs the application.
	 * @param parent The launchable that started this one, or <code>null</code> at top-level.
	 */
	public void run(String ne, Properties params, VersionedLauncherInterface launcher, Launchable parent);

	/**
	 * Asks the application to terminate.
	 */
	public void exit();
}
