/*
 * Declares how EM notification listeners are registered and removed, and how one notification is
 * sent to the service.
 */
package se.elnolia.security.launcher.emnotification;

/**
 * Distributes EM notifications to the registered listeners.
 */
public interface EmNotificationServiceInterface {

	public void addEmNotificationListener(EmNotificationListenerInterface enli);

	public void removeEmNotificationListener(EmNotificationListenerInterface enli);

	public void sendNotification(EmEventInterface note);
}
