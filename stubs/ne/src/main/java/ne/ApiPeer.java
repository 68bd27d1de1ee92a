package ne;

import java.util.Properties;

import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.VersionedLauncherInterface;
import se.elnolia.security.launcher.emnotification.EmEventInterface;
import se.elnolia.security.launcher.emnotification.EmNotificationServiceInterface;

/**
 * The application that ApiDemo starts (/em/peer.xml): it sends one EM notification through the launcher
 * that ran it and ends through that launcher when told to exit.
 */
public class ApiPeer implements Launchable
{
	private VersionedLauncherInterface launcher;

	public void run(final String ne, Properties params, VersionedLauncherInterface launcher, Launchable parent)
	{
		this.launcher = launcher;
		System.out.println("ApiPeer started by " + parent.getClass().getName());
		((EmNotificationServiceInterface)launcher).sendNotification(new EmEventInterface() {
			public String getType()
			{
				return "PEER_STARTED";
			}

			public String getMessage()
			{
				return "ApiPeer runs on NE " + ne;
			}
		});
	}

	public void exit()
	{
		System.out.println("ApiPeer exits");
		launcher.onExit(this);
	}
}
