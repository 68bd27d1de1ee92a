package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;

/**
 * Exception class for SecurityActivation failures caused by unexpected or odd incoming parameters
 * which should not be retried.
 */
public class SecurityActivationInputException extends Exception {

	/**
	 * Creates a new instance of a <code>SecurityActivationInputException</code> with
	 * the specified message.
	 * @param message
	 */
	public SecurityActivationInputException(String message) {
		super(message);
		// Like SecurityActivationException, every constructor logs at creation time. This type
		// marks bad input that should not be retried.
		logMe();
		
	}

	/**
	 * Creates a new instance of a <code>SecurityActivationInputException</code> with
	 * the specified cause.
	 * @param cause
	 */
	public SecurityActivationInputException(Throwable cause) {
		super(cause);
		logMe();
	}

	/**
	 * Creates a new instance of a <code>SecurityActivationInputException</code> with
	 * the specified message and cause.
	 * @param message
	 * @param cause
	 */
	public SecurityActivationInputException(String message, Throwable cause) {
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

        // Only the direct cause is described. For an MoAccessException, its reason tag and
        // variables are added; otherwise its class name and message are added, or just the class
        // name when the message is null.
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
    		// getMessage is final, so it is safe to call here during construction.
    		EsaReportLogger.getInstance().logMessage("Exception created: " + this.getMessage());
    		// The log is closed after each entry. Logging failures are swallowed so the
    		// constructor always completes.
    		EsaReportLogger.getInstance().closeLog();
        } catch (Throwable t) {
            // Do not want to propagate an exception to calling class at
            // this point. 
        }
    }
}
