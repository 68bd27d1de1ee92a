package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;

/**
 * Exception thrown by IpSecInstallation.install() in case of error in input
 * data Thrown by IpSecInstallation.reset().
 */
public class IpSecInstallationInputException extends Exception {

	/**
	 * Creates an exception with a message.
	 * @param message
	 */
	public IpSecInstallationInputException(String message) {
		super(message);
		// Each construction logs the message and closes the log, whether or not the exception is
		// ever thrown.
		logMe();
	}

	public IpSecInstallationInputException(Throwable cause) {
		super(cause);
		logMe();
	}

	public IpSecInstallationInputException(String message, Throwable cause) {
		super(message, cause);
		logMe();
	}

	public final String getMessage() {
		final StringBuffer msg;
		final Throwable t = getCause();
		msg = new StringBuffer(super.getMessage());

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

	/**
	 * Runs after super(...), so the cause is already set when the final getMessage is called. Any
	 * Throwable raised while logging is swallowed, so logging can never prevent the exception from
	 * being created.
	 */
	private final void logMe() {
		try {
			EsaReportLogger.getInstance().logMessage("Exception created: " + getMessage());
			EsaReportLogger.getInstance().closeLog();
		} catch (final Throwable t) {
			// swallow any exception, safe logging in case of failure
		}
	}
}
