package se.elnolia.security.launcher.emnotification;

/**
 * Implemented by an EM application that wants the notifications of the EM application manager.
 */
public interface EmNotificationListenerInterface {

	public void notificationFromEM(EmEventInterface note);
}
