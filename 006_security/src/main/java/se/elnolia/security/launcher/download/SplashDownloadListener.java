/*
 * Routes download callbacks to a splash window and the log: connecting and per-chunk progress
 * update the window's progress text, while failure and completion are only logged. The
 * one-argument failure and finish forms delegate to the host-taking forms with "<?>" as the host.
 * Updating does nothing.
 */
package se.elnolia.security.launcher.download;

import java.util.logging.Logger;

import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.Log;

/**
 * Displays download progress using a splash screen.
 */

public class SplashDownloadListener implements DownloadListener, DownloadFeedbackListener {

  private SplashWindow window;
  /**
   * Uses the Launcher class name, so these messages go to the launcher's logger rather than one
   * for this class.
   */
  private static Logger logger = Log.getLogger(Launcher.class.getName());

  public SplashDownloadListener(SplashWindow window) {
    this.window = window;
  }

  public void downloadFailed(String file, String host) {
    String message = Localizer.getString("download") + " OF " + file + " FROM " + host + " " + Localizer.getString("failed") + "\n";
    logger.severe(message);
  }

  public void updating(String file, int totalRead, int size) {
  }

  public void downloading(String file, int totalRead, int size) {
    String message = Localizer.getString("downloading").concat(" ").concat(file);
    window.setProgress(message, totalRead, size);
  }

  public void finished(String file, String host) {
    String message = Localizer.getString("download") + " OF " + file + " FROM " + host + " " + Localizer.getString("completed");
    logger.info(message);
  }

  public void connecting(String host, String file) {
    String message = Localizer.getString("connecting").concat(" to ").concat(host).concat(" to ").concat("download").concat(" ").concat(file);
    // Shows the connection message with zero bytes read and -1 as the size, the same value
    // DownloadManager passes when the content length is unknown.
    window.setProgress(message, 0, -1);
  }

  public void downloadFailed(String file) {
    downloadFailed(file, "<?>");

  }

  public void finished(String file) {
    finished(file, "<?>");

  }
}
