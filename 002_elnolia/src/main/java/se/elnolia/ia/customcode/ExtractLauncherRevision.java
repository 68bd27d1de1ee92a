/*
 * Installer custom action that reads the launcher revision from launcher.xml in the install
 * directory and stores it in LAUNCHER_REVISION. install builds the file path, findRevToFolder
 * scans the file line by line, and revTok pulls a quoted value out of each line.
 */
package se.elnolia.ia.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

public class ExtractLauncherRevision extends CustomCodeAction
{
	public void install(InstallerProxy ip) throws InstallException
	{
		File launcherXml = null;

		String instalFolder = ip.substitute("$USER_INSTALL_DIR$");

		// check if the OS is Windows or Linux
		if (System.getProperty("file.separator").equals("\\"))
		{
			launcherXml = new File(instalFolder + "\\launcher.xml");
		}
		else
		{
			launcherXml = new File(instalFolder + "/launcher.xml");
		}
		// The separator is picked from the running JVM's file.separator.
		String revision = findRevToFolder(launcherXml);

		ip.setVariable("LAUNCHER_REVISION", revision);
	}

	/**
	 * If several lines carry a revision, the last one wins. A missing or unreadable file only
	 * prints a stack trace, and the result becomes "R0".
	 */
	private String findRevToFolder(File launcherXml)
	{
		LineNumberReader reader = null;
		String lcReturnRevision = null, lcXmlLine = "";
		try
		{
			reader = new LineNumberReader(new FileReader(launcherXml));
			try
			{
				while ((lcXmlLine = reader.readLine()) != null)
				{
					String lcToken = revTok(lcXmlLine);
					// Lines without a revision return "", so they never overwrite a revision
					// already found.
					if (!lcToken.equals(""))
						lcReturnRevision = lcToken;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}

		// The "R0" fallback means LAUNCHER_REVISION is never set to null.
		if (lcReturnRevision == null)
		{
			lcReturnRevision = "R0";
		}
		return lcReturnRevision;
	}

	private String revTok(String xmlString)
	{
		StringTokenizer tempTok = null;
		String lcLauncherRevision = "";

		// Splitting on '=' matches only when the text before '=' trims to "revision". So `revision
		// = "R3A"` matches, but `<launcher revision="R3A">` does not.
		tempTok = new StringTokenizer(xmlString, "=");
		while (tempTok.hasMoreTokens())
		{
			if (tempTok.nextToken().trim().equalsIgnoreCase("revision"))
			{
				if (tempTok.hasMoreTokens())
				{
					// Trims the value and drops its first and last characters. For example, `
					// "R3A"` becomes `"R3A"` and then R3A.
					lcLauncherRevision = tempTok.nextToken().trim();
					// remove start and end '"'
					lcLauncherRevision = lcLauncherRevision.substring(1, lcLauncherRevision.length() - 1)
							.trim();
				}
			}
		}
		return lcLauncherRevision;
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
