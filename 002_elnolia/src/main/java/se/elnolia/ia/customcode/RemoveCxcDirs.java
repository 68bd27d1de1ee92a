/*
 * Uninstall action that removes every directory whose name starts with "CXC" directly under the
 * install directory. It reads the install directory from the same system property RemoveCachedJars
 * uses, setting it first if absent. It then deletes each match recursively with deleteDirectory.
 */
package se.elnolia.ia.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class RemoveCxcDirs extends CustomCodeAction
{
	/**
	 * Set at the start of uninstall and read by deleteDirectory. deleteDirectory relies on
	 * uninstall having set it first.
	 */
	String iSeparator;

	public String getInstallStatusMessage()
	{
		return null;
	}

	public String getUninstallStatusMessage()
	{
		return null;
	}

	public void install(InstallerProxy ip) throws InstallException {}

	public void uninstall(UninstallerProxy up) throws InstallException
	{
		// gets slash for linux or windows
		iSeparator = up.substitute("$/$");

		String userInstallDir = System.getProperty("se.elnolia.security.launcher.cachedirname");

		if (userInstallDir == null)
		{
			userInstallDir = up.substitute("$USER_INSTALL_DIR$");
			System.setProperty("se.elnolia.security.launcher.cachedirname", userInstallDir);
			userInstallDir = System.getProperty("se.elnolia.security.launcher.cachedirname");
		}

		File iRoot = new File(userInstallDir);
		System.out.println("=================================");
		System.out.println("COMPLETE Uninstall Selected");
		System.out.println("Performing RemoveCxcDirs...");
		System.out.println("---------------------------------");
		// Only the top level is scanned.
		String[] files = iRoot.list();

		for (int i = 0; i < files.length; i++)
		{
			String iFull = userInstallDir + iSeparator + files[i];
			File iTest = new File(iFull);
			// The match is case-sensitive: "CXC123" is removed, but "cxc123" and plain files named
			// "CXC…" are kept.
			if (iTest.isDirectory() && files[i].startsWith("CXC"))
			{
				System.out.println("CXC dir found : " + files[i]);
				deleteDirectory(iFull);
			}
		}

		System.out.println("=================================");
	}

	/**
	 * Works depth-first, removing files and subdirectories first so the directory is empty when it
	 * is deleted.
	 */
	private void deleteDirectory(String path)
	{
		System.out.println("Recursively deleting contents of :" + path);
		File curDir = new File(path);

		String[] fileList = curDir.list();

		for (int i = 0; i < fileList.length; i++)
		{
			String thisFilePath = path + iSeparator + fileList[i];
			File thisFile = new File(thisFilePath);

			if (thisFile.isDirectory())
			{
				deleteDirectory(thisFilePath);
			}
			else
			{
				thisFile.delete();
				System.out.println("Deleted : " + fileList[i]);
			}
		}
		// This runs after the loop because File.delete cannot remove a directory that still has
		// contents.
		curDir.delete();
	}
}
