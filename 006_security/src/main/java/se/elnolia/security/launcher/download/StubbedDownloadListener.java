/*
 * DownloadListener that ignores every callback; the two-argument finished forwards to the
 * one-argument form, which does nothing.
 */
package se.elnolia.security.launcher.download;

/**
 * A stubbed download listener.
 */

public class StubbedDownloadListener implements DownloadListener {

  public void downloadFailed(String file) {
  }

  public void updating(String file, int totalRead, int size) {
  }

  public void downloading(String file, int totalRead, int size) {
  }

  public void finished(String file) {
  }

  public void connecting(String host, String file) {
  }

  public void finished(String file, String host) {
    finished(file);
  }
}
