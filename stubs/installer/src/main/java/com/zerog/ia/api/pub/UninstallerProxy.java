package com.zerog.ia.api.pub;

import java.util.Map;

/**
 * Stand-in for the installer program's proxy handed to a custom code action on uninstall: it holds
 * the installer variables.
 */
public class UninstallerProxy
{
	private final Map variables;

	public UninstallerProxy(Map variables)
	{
		this.variables = variables;
	}

	/**
	 * Replaces each $NAME$ by the value of variable NAME and $/$ by the file separator, as
	 * InstallerProxy does.
	 */
	public String substitute(String text)
	{
		return InstallerProxy.substitute(text, variables);
	}
}
