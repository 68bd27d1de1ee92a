/*
 * Installer custom action that, at install time, adds one subdirectory to the user's chosen
 * install directory. Uninstall does nothing, and both status messages are empty.
 */
package se.elnolia.ia.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class AppendInstallDir extends CustomCodeAction
{
	public void install(InstallerProxy ip) throws InstallException
	{
		String lcUserInstallDir = ip.substitute("$USER_INSTALL_DIR$");
		String lcDirToAppend = ip.substitute("$DIR_TO_APPEND$");
		String lcSlash = ip.substitute("$/$");

		// Joins the parts with the installer's separator variable. For example, "/opt/app", "/"
		// and "tools" give "/opt/app/tools", which replaces USER_INSTALL_DIR for later actions.
		ip.setVariable("USER_INSTALL_DIR", lcUserInstallDir + lcSlash + lcDirToAppend);
	}

	public void uninstall(UninstallerProxy up) throws InstallException {}

	public String getInstallStatusMessage()
	{
		return "";
	}

	public String getUninstallStatusMessage()
	{
		return "";
	}
}
