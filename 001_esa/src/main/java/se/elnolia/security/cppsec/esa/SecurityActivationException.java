package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;

/**
 * Exception class for SecurityActivation failures.
 */
public class SecurityActivationException extends Exception {

	/**
	 * Creates a new instance of a <code>SecurityActivationException</code> with
	 * the specified message.
	 * @param message
	 */
	public SecurityActivationException(String message) {
		super(message);
		// Every constructor logs the exception as soon as it is built, whether or not it is later
		// thrown or caught.
		logMe();
		
	}

	/**
	 * Creates a new instance of a <code>SecurityActivationException</code> with
	 * the specified cause.
	 * @param cause
	 */
	public SecurityActivationException(Throwable cause) {
		super(cause);
		logMe();
	}

	/**
	 * Creates a new instance of a <code>SecurityActivationException</code> with
	 * the specified message and cause.
	 * @param message
	 * @param cause
	 */
	public SecurityActivationException(String message, Throwable cause) {
		super(message, cause);
		logMe();
	}

    /**
     * Returns the message for this throwable.
     * @return the message
     */
    public final String getMessage() {

        Throwable causedBy = this.getCause();

        StringBuffer msgBuffer;
             
        msgBuffer = new StringBuffer(super.getMessage());

        // For an MoAccessException cause, the reason tag and variables are added. For any other
        // cause, its class name and message are added, or just the class name if the message is
        // null.
        if (causedBy != null) {
            msgBuffer.append("\nCaused by: ");
    
            if (causedBy instanceof MoAccessException) {
                MoAccessException moae = (MoAccessException) causedBy;
                msgBuffer.append(causedBy.getClass().getName()).append(
                        "\n\t").append(moae.getReasonTag()).append("\n\t")
                        .append(moae.getVariablesAsString());
            } else {
                msgBuffer.append(causedBy.getMessage() == null ? causedBy.getClass().getName() : causedBy.getClass().getName() + ":" + causedBy.getMessage());
            }
        }

        return msgBuffer.toString();
    }


    private final void logMe() {
        try {
    		// getMessage is final, so calling it from the constructor cannot reach a subclass
    		// override.
    		EsaReportLogger.getInstance().logMessage("Exception created: " + this.getMessage());
    		// The log is closed after each entry; any failure here is caught so that creating the
    		// exception never throws from logging.
    		EsaReportLogger.getInstance().closeLog();
        } catch (Throwable t) {
            // Do not want to propagate an exception to calling class at
            // this point. 
        }
    }
}
