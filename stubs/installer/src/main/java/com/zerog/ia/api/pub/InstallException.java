package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer program's exception: a custom code action that throws it fails the
 * installation.
 */
public class InstallException extends Exception
{
	public InstallException(String message)
	{
		super(message);
	}
}
