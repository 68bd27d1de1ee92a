package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer program's nonfatal exception: the failure is reported and the
 * installation goes on.
 */
public class NonfatalInstallException extends InstallException
{
	public NonfatalInstallException(String message)
	{
		super(message);
	}
}
