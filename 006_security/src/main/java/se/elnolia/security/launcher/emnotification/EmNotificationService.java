package se.elnolia.security.launcher.emnotification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.logging.Logger;

import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.util.Log;

/**
 * An implementation of the EmNotificationServiceInterface.
 * <p>
 * The implementation works like this:<br>
 * 1. An EM application registers for incoming messages by implementing the
 * EmNoticiationListenerInteferace and adding itself to the
 * EmNotificationService.
 * <p>
 * 2. When EM Application Manager has a notification for a specific EM
 * Application, it sends the notification to the EmNotificationService.
 * <p>
 * 3. The service makes sure that every listener gets to know about the
 * notification.
 * <p>
 * The message between a MLC Applikation and an EM Application consists of three
 * parts: a type, a message and a referenc number. This is specified in
 * EMEventInterface.
 */
public class EmNotificationService implements EmNotificationServiceInterface {

	/**
	 * The logger is registered under the Launcher class name, so these messages appear under that
	 * logger's name and level settings.
	 */
	private static Logger logger = Log.getLogger(Launcher.class.getName());

	// The set with EM Notification Listeners.
	private Collection emNotificationListeners = Collections
			.synchronizedSet(new HashSet());

	/**
	 * Adds a EmNotificationListener to this service. The listener will be
	 * notified about incoming notifications.
	 * 
	 * @param The
	 *            listener that wants to get notifications.
	 */
	public void addEmNotificationListener(EmNotificationListenerInterface enli) {

		// A null listener is ignored without a log entry. Because the set is hash based, adding a
		// listener that is already registered (by equals) keeps a single entry, so it is notified
		// once.
		if (null != enli) {
			// Add and remove lock the same set that sendNotification locks while iterating, so the
			// set never changes during a distribution run.
			synchronized (emNotificationListeners) {
				logger.info("Will add EM listener to EM events");
				emNotificationListeners.add(enli);
			}
		}
	}

	/**
	 * Remove a given EmNotificationListener.
	 * 
	 * @param The
	 *            listener that should not longer receive notifications.
	 */
	public void removeEmNotificationListener(EmNotificationListenerInterface enli) {

		if (null != enli) {
			synchronized (emNotificationListeners) {
				logger.info("Will remove listener to EM events.");
				emNotificationListeners.remove(enli);
			}
		}
	}

	/**
	 * Allow clients to put new EmNotifications in the tray. The notification
	 * will be distributed to all registered and interested parties (i.e. all
	 * registered EmNotificationListeners).
	 * <p>
	 * This method should be called by the EM Application Manager.
	 * 
	 * @param note
	 *            Notification to distribute.
	 */
	public void sendNotification(final EmEventInterface note) {
		// A null notification is logged and dropped, and no listener is called.
		if (null == note) {
			logger.warning("EM Notification got an empty (null) notification!");
			return;
		}

		// Send the event to all notification listeners.
		synchronized (emNotificationListeners) {
			logger
					.info("Will distribute EM event: " + note.getType() + " with message: " + note.getMessage());


			// Each listener is called on its own new thread. A slow or blocking listener therefore
			// neither delays the others nor holds the lock, which is held only while the threads
			// are started. The order in which listeners receive the note is not fixed.
			for (final EmNotificationListenerInterface listener : (Collection<EmNotificationListenerInterface>) emNotificationListeners) {
				logger.fine("Will notify " + listener.toString() + " about " + note.getMessage());
				Thread t = new Thread(new Runnable() {

					public void run() {
						listener.notificationFromEM(note);

					}

				}, "EM Notification");

				t.start();

			}
		}
	}

}
