package se.elnolia.security.launcher.download;

/**
 * Receives the progress of the downloads of one launch.
 */
public interface DownloadListener {

  public void downloading(String file, int totalRead, int size);

  public void updating(String file, int totalRead, int size);

  public void downloadFailed(String file);

  public void finished(String file);
}
