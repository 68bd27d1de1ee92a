package se.elnolia.security.launcher;

/**
 * Receives the exceptions that reach the event dispatch thread or a server thread.
 */
public interface ExceptionHandlerInterface
{
	public void handleException(Throwable t);
}
