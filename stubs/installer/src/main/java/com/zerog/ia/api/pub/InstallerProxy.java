package com.zerog.ia.api.pub;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the installer program's proxy handed to a custom code action on install: it holds
 * the installer variables.
 */
public class InstallerProxy
{
	private static final Pattern REFERENCE = Pattern.compile("\\$([^$]*)\\$");

	private final Map variables;

	/**
	 * @param variables the installer variables by name; setVariable writes into it.
	 */
	public InstallerProxy(Map variables)
	{
		this.variables = variables;
	}

	/**
	 * Replaces each $NAME$ by the value of variable NAME and $/$ by the file separator. A reference
	 * to an unknown variable stays as written.
	 */
	public String substitute(String text)
	{
		return substitute(text, variables);
	}

	public void setVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	static String substitute(String text, Map variables)
	{
		Matcher m = REFERENCE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			String name = m.group(1);
			Object value = name.equals("/") ? File.separator : variables.get(name);
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
