package se.elnolia.security.launcher.emnotification;

/**
 * A notification between the EM application manager and an EM application.
 */
public interface EmEventInterface {

	public String getType();

	public String getMessage();
}
