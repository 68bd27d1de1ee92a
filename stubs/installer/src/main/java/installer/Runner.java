package installer;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Stand-in for the installer program's part in running one custom code action:
 * <code>install|uninstall &lt;action class&gt; NAME=value ...</code> creates the action, calls it
 * with the given installer variables and prints its status message and the variables after.
 */
public class Runner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2 || !(args[0].equals("install") || args[0].equals("uninstall")))
		{
			System.err.println("usage: install|uninstall <action class> NAME=value ...");
			System.exit(2);
		}
		if (!run(args, System.out))
			System.exit(1);
	}

	/**
	 * Runs the action as main does and returns false when it failed with a fatal InstallException.
	 */
	public static boolean run(String[] args, PrintStream out) throws Exception
	{
		Map variables = new TreeMap();
		for (int i = 2; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		CustomCodeAction action = (CustomCodeAction) Class.forName(args[1]).newInstance();
		boolean install = args[0].equals("install");
		try
		{
			if (install)
				action.install(new InstallerProxy(variables));
			else
				action.uninstall(new UninstallerProxy(variables));
		}
		catch (InstallException e)
		{
			boolean nonfatal = e instanceof NonfatalInstallException;
			out.println((nonfatal ? "Nonfatal" : "Fatal") + " install exception: " + e.getMessage());
			if (!nonfatal)
				return false;
		}
		out.println("Status message: " + (install ? action.getInstallStatusMessage() : action.getUninstallStatusMessage()));
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			out.println(e.getKey() + "=" + e.getValue());
		}
		return true;
	}
}
