package se.elnolia.security.launcher;

/**
 * Lists the files an installed application keeps in the launcher cache.
 */
public interface LauncherInstallerInterface
{
	public String[] getCachedFiles(String applicationName);

	public String[] getCachedConfigFiles(String applicationName);
}
