package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer program's custom code action: the installer creates the action and
 * calls install during installation and uninstall during uninstallation.
 */
public abstract class CustomCodeAction
{
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
