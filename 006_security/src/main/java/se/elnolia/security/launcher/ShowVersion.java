package se.elnolia.security.launcher;

import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedJarFile;

/**
 * Prints the local launcher version and the revision of each
 * given jar file.
 */
public class ShowVersion
{
	/**
	 * Main method.
	 * @param args  specifications of jars to show version
	 */
	public static void main(String[] args)
	{
		ShowVersion version = new ShowVersion();
		try
		{
			if (args.length == 0)
			{
				System.out.println("Usage: java se.elnolia.security.launcher.GetVersion [jar-file(s) ...]");
			}
			version.getLocalVer();
			for (int i = 0; i < args.length; i++)
			{
				System.out.println("Version for " + args[i] + ": " + version.getVersion(args[i]));
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Get the version from a jar file.
	 * @param file The jar file
	 * @return      the version
	 * @throws CacheException
	 */
	private String getVersion(String file)
		throws CacheException
	{
		CachedJarFile jarfile = new CachedJarFile(file, true);
		return jarfile.getAttributes().getRevision();
	}


	/**
	 * Print the version information for the local launcher class.
	 */
	void getLocalVer()
	{
		Launcher classLauncher = new Launcher();
		String localVersion = classLauncher.getVersion();
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Local Launcher version = '").append(localVersion).append("'");
		System.out.println(stringBuffer.toString());
	}
}
