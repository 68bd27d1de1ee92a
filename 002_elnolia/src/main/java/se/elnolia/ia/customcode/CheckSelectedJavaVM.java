package se.elnolia.ia.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class CheckSelectedJavaVM extends CustomCodeAction
{

	/**
	 * Runs JAVA_HOME/bin/java -version and sets VM_APPROVED to TRUE or FALSE according to
	 * VALID_JAVA_VERSION.
	 */
	public void install(InstallerProxy ip) throws InstallException
	{
		try
		{
			// Get VALID_JAVA_VERSION
			String lcValidVer = ip.substitute("$VALID_JAVA_VERSION$"); // Valid_Java_VM_Version

			// Get JAVA_HOME
			String JavaPath = ip.substitute("$JAVA_HOME$"); // Selected_JVM_Location

			// run selected java
			final Process javaProcess = Runtime.getRuntime().exec(new String[] { JavaPath + "/bin/java", "-version" });
			final StringWriter writer = new StringWriter();

			// java -version writes to the error stream. It is drained on its own thread so the
			// child cannot block on a full pipe before waitFor returns.
			Thread errReader = new Thread()
			{
				public void run()
				{
					InputStream errorStream = javaProcess.getErrorStream();
					try
					{
						int c;
						while ((c = errorStream.read()) >= 0)
							writer.write(c);
					}
					catch (IOException ex)
					{
						;
					}
				}
			};
			errReader.start();
			javaProcess.waitFor();
			// Join after waitFor so the writer holds all output before it is read.
			errReader.join();

			// Store the output from javaProcess (Error stream)
			String lcJava_Version = writer.toString();

			System.out.println("----------------------------------------------------");
			System.out.println("Selected Java version - Choose Java Virtual Machine");
			System.out.println("----------------------------------------------------");
			System.out.println(lcJava_Version);

			if (evaluateJVM(lcJava_Version, lcValidVer))
			{
				ip.setVariable("VM_APPROVED", "TRUE");
			}
			else
			{
				ip.setVariable("VM_APPROVED", "FALSE");
			}
		}
		catch (Exception e)
		{
			// Any failure, such as no java binary under JAVA_HOME, becomes nonfatal and leaves
			// VM_APPROVED unset.
			NonfatalInstallException nie = new NonfatalInstallException("Execute Command Custom Code Failed while reading Error Stream");
			nie.initCause(e);
			throw nie;
		}
	}


	/**
	 * This is the evaluation logic to decide if a given Java vm is approved or not, based on the "Java version"
	 * expression.
	 * 
	 * @param version_1 :
	 *            The version string that should be evaluated.
	 * @param version_2 :
	 *            The version that will be the base for the evaluation.
	 * @return true if version_1 match version_2, else false.
	 */
	private boolean evaluateJVM(String version_1, String version_2)
	{
		boolean lcReturnValue = false;
		String version_3 = null;

		// Valid versions are comma separated, e.g. "1.5, 1.6" gives "1.5" and "1.6" after
		// trimming.
		String[] temp = version_2.split(",");

		System.out.println("----------------------------------------------------");
		System.out.println("Validating selected Java against valid version(s): ");
		System.out.println("----------------------------------------------------");

		// check each comma separated valid version against the version output
		for (int i = 0; i < temp.length; i++)
		{
			version_3 = temp[i].trim();

			System.out.println(version_3);

			// This is a plain substring test: "1.5" matches output containing "1.5.0_11". An empty
			// entry, as in "1.5, ,1.6", matches any output.
			if (version_1.indexOf(version_3) != -1)
			{
				System.out.println("-> " + version_3 + " validated to true!");
				System.out.println("----------------------------------------------------");

				return true;
			}

		}
		System.out.println("No valid versions found!");
		System.out.println("----------------------------------------------------");

		return lcReturnValue;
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
