package ne;

import java.awt.EventQueue;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import se.elnolia.security.launcher.ExceptionHandlerInterface;
import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.VersionedLauncherInterface;
import se.elnolia.security.launcher.download.StubbedDownloadListener;
import se.elnolia.security.launcher.emnotification.EmEventInterface;
import se.elnolia.security.launcher.emnotification.EmNotificationListenerInterface;
import se.elnolia.security.launcher.emnotification.EmNotificationServiceInterface;

/**
 * Stand-in for an element-management application that uses the launcher's API: the CUSTOM_APPL_INIT_CLASS
 * of /em/api.xml. It reads its version, sets an exception handler and throws on the event dispatch thread,
 * fetches the demo jar through the launcher, starts /em/peer.xml from the same NE and waits for the
 * notification the peer sends through the launcher; then it ends the peer and itself.
 */
public class ApiDemo implements Launchable, ExceptionHandlerInterface, EmNotificationListenerInterface
{
	private VersionedLauncherInterface launcher;

	private Launchable peer;

	public void run(String ne, Properties params, VersionedLauncherInterface launcher, Launchable parent)
	{
		this.launcher = launcher;
		System.out.println("ApiDemo on NE " + ne + ", version " + launcher.getApplVersion(this));
		((EmNotificationServiceInterface)launcher).addEmNotificationListener(this);
		launcher.setExceptionHandler(this, this);
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				throw new IllegalStateException("thrown on the event dispatch thread");
			}
		});
		try {
			System.out.println("ApiDemo fetched " + launcher.getFile(new URL("http://" + ne + "/em/lib/demo.jar"),
					new StubbedDownloadListener()));
			synchronized (this) {
				peer = launcher.runApplication("/em/peer.xml", ne, new Properties(), this);
				StringBuffer running = new StringBuffer();
				for (Iterator i = launcher.getRunningApplications().iterator(); i.hasNext();) {
					running.append(' ').append(i.next().getClass().getName());
				}
				System.out.println("ApiDemo sees running applications:" + running);
			}
		} catch (Exception e) {
			System.out.println("ApiDemo failed: " + e);
			launcher.onExit(this);
		}
	}

	public void handleException(Throwable t)
	{
		System.out.println("ApiDemo's exception handler got: " + t);
	}

	public synchronized void notificationFromEM(EmEventInterface note)
	{
		System.out.println("ApiDemo got notification " + note.getType() + ": " + note.getMessage());
		peer.exit();
		launcher.onExit(this);
	}

	public void exit()
	{
	}
}
