package ne;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.VersionedLauncherInterface;

/**
 * Stand-in for the element-management application a network element serves: the CUSTOM_APPL_INIT_CLASS
 * of /em/demo.xml. It prints one line naming the NE and its parameters and opens a small window; closing
 * the window ends it through the launcher that ran it.
 */
public class DemoApplication implements Launchable
{
	private JFrame frame;

	public void run(final String ne, Properties params, final VersionedLauncherInterface launcher, Launchable parent)
	{
		final String line = "Demo application on NE " + ne + " with parameters " + new TreeMap(params);
		System.out.println(line);
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				frame = new JFrame("Demo application - " + ne);
				frame.getContentPane().add(new JLabel(line));
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e)
					{
						launcher.onExit(DemoApplication.this);
					}
				});
				frame.setSize(420, 120);
				frame.setVisible(true);
			}
		});
	}

	public void exit()
	{
		if (frame != null) {
			frame.dispose();
		}
	}
}
