package se.elnolia.security.launcher;

/**
 * The VersionException is thrown when an unexpected or incorrect
 * version format is found.
 */
public class VersionException extends ConfigurationException
{
	private static final long serialVersionUID = 2984354522300857554L;

	/**
	 * Constructs with message and cause.
	 * 
	 * @param msg   The message
	 * @param cause The cause
	 */
	public VersionException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

}
