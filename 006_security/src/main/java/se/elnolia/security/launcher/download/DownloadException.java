/*
 * Checked exception that DownloadManager raises when a download fails; extending CacheException
 * lets handlers of that type catch it.
 */
package se.elnolia.security.launcher.download;

import se.elnolia.security.launcher.cache.CacheException;

/**
 * Exception thrown by {@link DownloadManager}.
 */

public class DownloadException extends CacheException {

  private static final long serialVersionUID = 1378335459581507326L;

  public DownloadException(String message, Throwable cause) {
    super(message, cause);
  }

  public DownloadException(String message) {
    super(message);
  }
}
