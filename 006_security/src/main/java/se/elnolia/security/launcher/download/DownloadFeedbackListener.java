package se.elnolia.security.launcher.download;

/**
 * Also told which host a file is fetched from.
 */
public interface DownloadFeedbackListener {

  public void connecting(String host, String file);

  public void downloadFailed(String file, String host);

  public void finished(String file, String host);
}
