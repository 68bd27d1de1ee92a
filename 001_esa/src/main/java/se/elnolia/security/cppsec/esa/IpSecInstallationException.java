/*
 * Checked exception for IPsec installation failures whose message also describes its cause.
 */
package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.MoAccessException;

/**
 * Exception thrown by IpSecInstallation.install() in case of error Thrown by IpSecInstallation.reset().
 */
public class IpSecInstallationException extends Exception {

	/**
	 * Creates an exception with a message.
	 * @param message
	 */
	public IpSecInstallationException(String message) {
		super(message);
	}

	public IpSecInstallationException(Throwable cause) {
		super(cause);
	}

	public IpSecInstallationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Builds the message from its own text, with a null text shown as "null", then adds a cause
	 * line. For a MoAccessException this is its class, reason tag and variables on tab-indented
	 * lines. For any other cause it is "Class:message", or only the class name when the cause has
	 * no message.
	 */
	public final String getMessage() {
		final StringBuffer msg;
		final Throwable t = getCause();
		msg = new StringBuffer(String.valueOf(super.getMessage()));

		if (t != null) {
			msg.append("\nCaused by: ");
			if (t instanceof MoAccessException) {
				final MoAccessException mae = (MoAccessException) t;
				msg.append(t.getClass().getName()).append("\n\t").append(
						mae.getReasonTag()).append("\n\t").append(
						mae.getVariablesAsString());
			} else {
				msg.append(t.getMessage() == null ? t.getClass().getName()
						: t.getClass().getName() + ":" + t.getMessage());
			}

		}
		return msg.toString();
	}
}
