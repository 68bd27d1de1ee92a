package se.elnolia.security.cppsec.esa.enrollment;

/**
 * Checked exception wrapping decipher and node handler failures during enrollment.
 */
public class CertEnrollmentException extends Exception{

	/**
	 * Fixed value so serialized forms stay compatible while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	
    /**
     * Constructs a new exception with a detail message and cause.
     * 
     * @param message
     *            The detail message.
     * @param cause
     *            The cause.
     */
    public CertEnrollmentException(final String message, final Throwable cause) {
        super(message, cause);
    }


    /**
     * Constructs a new exception with a detail message.
     * 
     * @param message
     *            The detail message.
     */
    public CertEnrollmentException(final String message) {
        super(message);
    }
    
    
    /**
     * Constructs a new exception with a cause.
     * 
     * @param cause
     *            The cause.
     */
    public CertEnrollmentException(final Throwable cause) {
        super(cause);
    }
}
