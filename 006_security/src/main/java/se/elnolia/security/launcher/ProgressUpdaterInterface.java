package se.elnolia.security.launcher;

/**
 * Implemented by an application that reports its progress to the launcher's progress listener.
 */
public interface ProgressUpdaterInterface
{
	public void setProgressListener(ProgressListenerInterface progressListener);
}
