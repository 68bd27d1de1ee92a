package se.elnolia.security.launcher;

import java.util.Properties;

/**
 * A launchable whose running instance is reused when the same application is launched again.
 */
public interface ReusableLaunchable extends Launchable
{
	/**
	 * Hands the running instance a new launch.
	 *
	 * @param hostname The network element host name.
	 * @param params The parameters of the new launch.
	 * @param launcher The launcher layer.
	 * @param parent The launchable that asked for the launch, or <code>null</code>.
	 */
	public void reuse(String hostname, Properties params, VersionedLauncherInterface launcher, Launchable parent);
}
