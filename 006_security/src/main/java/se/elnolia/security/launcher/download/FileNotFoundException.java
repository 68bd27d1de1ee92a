/*
 * DownloadException subclass that DownloadManager throws when the server answers HTTP 404.
 */
package se.elnolia.security.launcher.download;

/**
 * File not found exception.
 */

public class FileNotFoundException extends DownloadException {

  public FileNotFoundException(String message) {
    super(message);
  }
}
