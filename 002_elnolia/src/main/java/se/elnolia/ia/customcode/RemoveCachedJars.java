/*
 * Uninstall-time action that deletes cached files for each feature being removed. For every entry
 * in FEATURE_UNINSTALL_LIST, it resolves a product name, deletes that product's cached files, and
 * collects its cached config files. The config files are deleted together after the loop. Install
 * does nothing.
 */
package se.elnolia.ia.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.ArrayList;

import se.elnolia.security.launcher.InstalledApplications;

public class RemoveCachedJars extends CustomCodeAction
{
	public void install(InstallerProxy ip) throws InstallException {}

	public void uninstall(UninstallerProxy up) throws InstallException
	{
		InstalledApplications currentApps = null;

		// Sets the cache directory property to the install directory only if nothing set it
		// earlier. The property stays set for the rest of this JVM, so RemoveCxcDirs reads the
		// same value.
		if (System.getProperty("se.elnolia.security.launcher.cachedirname") == null)
		{
			String userInstallDir = up.substitute("$USER_INSTALL_DIR$");
			System.setProperty("se.elnolia.security.launcher.cachedirname", userInstallDir);
			System.getProperty("se.elnolia.security.launcher.cachedirname");
		}

		String featureList = up.substitute("$FEATURE_UNINSTALL_LIST$");
		String var;
		// Each comma-separated entry is itself an installer variable name. Its substituted value
		// is the product looked up in the cache.
		String toUninstallList[] = featureList.split(",");
		int count = 0;
		ArrayList metaFiles = new ArrayList();
		for (int i = 0; i < toUninstallList.length; i++)
		{
			count++;
			var = up.substitute("$" + toUninstallList[i].trim() + "$");
			System.out.println("===================================");
			System.out.println("Product: " + var);
			System.out.println("-----------------------------------");

			// A fresh InstalledApplications is created for each product.
			currentApps = new InstalledApplications();

			String[] sFiles = currentApps.getCachedFiles(var);
			String[] sConfigFiles = currentApps.getCachedConfigFiles(var);
			// Config files are only recorded here. They are deleted after every product's cached
			// files have been removed.
			for (int j = 0; j < sConfigFiles.length; j++)
			{
				System.out.println("ConfigFile: " + sConfigFiles[j]);
				metaFiles.add(sConfigFiles[j]);
			}
			// A null file list skips deletion. The config list is read without such a check.
			if (sFiles != null)
				deleteFiles(sFiles);
			System.out.println("===================================");
			System.out.println("");
		}
		// Special handling for uninstall configfile
		String[] sArr = (String[]) metaFiles.toArray(new String[0]);
		System.out.println("===================================");
		System.out.println("Delete ConfigFiles");
		System.out.println("-----------------------------------");
		if (sArr != null)
			deleteFiles(sArr);
		System.out.println("===================================");
	}

	public String getInstallStatusMessage()
	{
		return "";
	}

	public String getUninstallStatusMessage()
	{
		return "";
	}

	/**
	 * Each File.delete result is ignored, so a file that cannot be removed is still reported as
	 * removed. A non-empty directory is not removed.
	 */
	private void deleteFiles(String[] fileArray)
	{
		for (int i = 0; i < fileArray.length; i++)
		{
			String fileName = fileArray[i];
			System.out.println("Removing Item: " + fileName);
			File delFile = new File(fileName);
			delFile.delete();
		}
	}
}
