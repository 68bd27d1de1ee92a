package se.elnolia.security.launcher;

import se.elnolia.security.launcher.download.DownloadListener;

/**
 * Shows the progress of a launch.
 */
public interface ProgressListenerInterface
{
	public void setStatus(String status);

	public void setInfo(String info);

	public void setProgress(String operation, int sofar, int total);

	public DownloadListener getDownloadListener();

	/**
	 * Registers the application object that reports its progress here.
	 */
	public void setUpdater(Object updater);
}
