/*
 * Fetches a URL's content into a file, an in-memory string or a raw stream. The file and string
 * methods share one flow: open an uncached connection, tell a DownloadFeedbackListener which host
 * and file it is connecting to, connect, reject any HTTP status other than 200, then copy the body
 * in 2048-byte chunks while reporting progress. Failure or completion is reported through the
 * listener, using the host-aware callbacks when the listener is a DownloadFeedbackListener. The
 * stream method skips listeners and status checks and hands the open stream to the caller.
 */
package se.elnolia.security.launcher.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;

/**
 * Downloads data from a URL to a File, a String or a Stream.
 *
 */

public class DownloadManager {

  private static Logger logger = Log.getLogger(DownloadManager.class.getName());

  /**
   * Download data from url and save to file.
   *
   * @param url the URL to download data from
   * @param file the file to save downloaded data to
   * @param listener a listener to get progress callbacks
   *
   * @throws DownloadException if data could not be downloaded
   * @throws FileNotFoundException if the file was not found on the server
   * @throws IOException if data could not be written to the file
   *
   */
  public void downloadToFile(URL url, File file, DownloadListener listener) throws DownloadException,
    IOException {
    logger.fine("downloadToFile: " + url.toExternalForm() + " " + file);
    URLConnection connection;
    // Both streams start null and live outside the try, so the finally block can close whichever
    // of them was actually opened.
    InputStream is = null;
    FileOutputStream fos = null;
    // Stays -1 for non-HTTP connections, so the timestamp step after the finally block is skipped
    // for them.
    long lastModified = -1;
    // Set as soon as a failure has been reported to the listener; the catch and finally blocks
    // check it so a failed download is neither reported twice nor reported as finished.
    boolean downloadFailed = false;
    String urlStr = url.toExternalForm();
    // Set before the try so the catch and finally blocks can still build the file name and host
    // label if openConnection throws.
    String urlPath = "";
    int port = -1;

    try {
      logger.fine("Opening connection to url: " + url.toExternalForm());
      connection = url.openConnection();
      // Disables the URL connection cache so each call fetches fresh content.
      connection.setUseCaches(false);

      try {
        urlPath = url.getFile();
        port = url.getPort();
        if (listener instanceof DownloadFeedbackListener) {
          ((DownloadFeedbackListener)listener).connecting(
            url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""),
            urlPath.substring(urlPath.lastIndexOf("/") + 1));
        }

        connection.connect();
      }
      catch (IOException e) {
        logger.warning("Could not connect to: " + url.getHost());
        // Rewraps only errors from this connect phase with a message naming host, port and path,
        // keeping the original stack trace and cause.
        IOException t = new IOException("Could not connect to node " + url.getHost() + (port != -1 ? ":" + String.valueOf(port) : "") + " to download " + urlPath);
        t.setStackTrace(e.getStackTrace());
        t.initCause(e);
        throw t;
      }
      // Only HTTP connections carry a status code and a last modified date
      if (connection instanceof HttpURLConnection) {
        HttpURLConnection httpConnection = (HttpURLConnection)connection;
        // getLastModified returns 0 when the server sends no Last-Modified header, which the
        // positive check at the end also treats as absent.
        lastModified = httpConnection.getLastModified();
        int httpCode = httpConnection.getResponseCode();
        if (httpCode != HttpURLConnection.HTTP_OK) {
          // Set before the listener call and the throw, so the outer catch and finally blocks do
          // not report this file again.
          downloadFailed = true;

          if (listener instanceof DownloadFeedbackListener) {
            ((DownloadFeedbackListener)listener).downloadFailed(
              urlPath.substring(urlPath.lastIndexOf("/") + 1),
              url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
          }
          else {
            listener.downloadFailed(urlPath.substring(urlPath.lastIndexOf("/") + 1));
          }

          logger.fine("HTTP Code: " + httpCode);
          // A 404 maps to this package's FileNotFoundException, a DownloadException subclass, so
          // callers can tell a missing file from other failed statuses.
          if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException("File " + urlStr + " not found on server");
          }
          else {
            throw new DownloadException("Failed to download " + urlStr + ". HTTP Code: " + httpCode);
          }
        }
      }

      // getContentLength returns -1 when the length is unknown; the value goes to the listener
      // unchanged as the total size.
      int totalSize = connection.getContentLength();
      is = connection.getInputStream();

      // The target file is opened, and so truncated, only after the status check has passed, so a
      // rejected response leaves an existing file untouched.
      fos = new FileOutputStream(file);

      byte[] data = new byte[2048];
      int read;
      int totalRead = 0;
      // Progress is reported once with zero bytes before the first read and again after each chunk
      // with the running total.
      listener.downloading(url.getFile(), totalRead, totalSize);
      while ((read = is.read(data)) != -1) {
        fos.write(data, 0, read);
        totalRead += read;
        listener.downloading(url.getFile(), totalRead, totalSize);
      }
      fos.flush();
    }
    catch (IOException e) {
      logger.severe("Failed reading data from " + urlStr);
      // Reports the failure unless the status branch already did, then rethrows the same
      // exception.
      if (!downloadFailed && listener instanceof DownloadFeedbackListener) {
        ((DownloadFeedbackListener)listener).downloadFailed(
          urlPath.substring(urlPath.lastIndexOf("/") + 1),
          url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
      }
      else if (!downloadFailed) {
        listener.downloadFailed(urlPath.substring(urlPath.lastIndexOf("/") + 1));
      }
      downloadFailed = true;
      throw e;
    }
    finally {
      // Completion is reported whenever no failure was flagged, before the streams are closed.
      if (!downloadFailed) {
        if (listener instanceof DownloadFeedbackListener) {
          ((DownloadFeedbackListener)listener).finished(
            urlPath.substring(urlPath.lastIndexOf("/") + 1),
            url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
        }
        else {
          listener.finished(urlPath.substring(urlPath.lastIndexOf("/") + 1));
        }
      }
      // Each stream is closed in its own try, and close errors are only logged, so one failing
      // close neither skips the other nor replaces the exception already being thrown.
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) {
          logger.warning("Failed to close inputstream.");
        }
        is = null;
      }
      if (fos != null) {
        try {
          fos.close();
        }
        catch (IOException e) {
          logger.warning("Failed to close outputstream.");
        }
        fos = null;
      }
    }

    // Copies the server's timestamp to the file only when the header gave a positive value and the
    // file exists as a regular file; a failed setLastModified is only logged.
    if (lastModified > 0) {
      if (file.isFile() && !file.setLastModified(lastModified)) {
        logger.warning("Failed to set last modified of " + file);
      }
    }
  }

  /**
   * Download data from url, return it as a String.
   *
   * @param url the URL to download data from
   * @param listener a listener to get progress callbacks
   * @return the downloaded data
   *
   * @throws DownloadException if data could not be downloaded
   * @throws FileNotFoundException if the file was not found on the server
   * @throws IOException if data could not be read
   *
   */
  public String downloadToString(URL url, DownloadListener listener) throws DownloadException,
    IOException {
    logger.fine("downloadToString: " + url.toExternalForm());
    URLConnection connection;
    InputStream is = null;
    boolean downloadFailed = false;
    String urlStr = url.toExternalForm();
    String urlPath = "";
    int port = -1;

    try {
      logger.fine("Opening connection to url: " + url.toExternalForm());
      connection = url.openConnection();
      connection.setUseCaches(false);

      try {
        urlPath = url.getFile();
        port = url.getPort();
        if (listener instanceof DownloadFeedbackListener) {
          ((DownloadFeedbackListener)listener).connecting(
            url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""),
            urlPath.substring(urlPath.lastIndexOf("/") + 1));
        }
        connection.connect();
      }
      catch (IOException e) {
        logger.warning("Could not connect to: " + url.getHost());
        IOException t = new IOException("Could not connect to node " + url.getHost() + (port != -1 ? ":" + String.valueOf(port) : "") + " to download " + urlPath);
        t.setStackTrace(e.getStackTrace());
        t.initCause(e);
        throw t;
      }
      // Unlike the file download, no Last-Modified value is read because there is no file to
      // stamp.
      if (connection instanceof HttpURLConnection) {
        int httpCode = ((HttpURLConnection)connection).getResponseCode();

        if (httpCode != HttpURLConnection.HTTP_OK) {
          downloadFailed = true;
          if (listener instanceof DownloadFeedbackListener) {
            ((DownloadFeedbackListener)listener).downloadFailed(
              urlPath.substring(urlPath.lastIndexOf("/") + 1),
              url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
          }
          else {
            listener.downloadFailed(urlPath.substring(urlPath.lastIndexOf("/") + 1));
          }

          logger.fine("HTTP Code: " + httpCode);
          if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException("File " + urlStr + " not found on server");
          }
          else {
            throw new DownloadException("Failed to download " + urlStr + ". HTTP Code: " + httpCode);
          }
        }
      }

      int totalSize = connection.getContentLength();
      is = connection.getInputStream();

      byte[] data = new byte[2048];
      int read;
      int totalRead = 0;
      listener.downloading(url.getFile(), totalRead, totalSize);
      // Collects the whole body in memory, so memory use grows with the response size.
      ByteArrayOutputStream content = new ByteArrayOutputStream();

      while ((read = is.read(data)) != -1) {
        // All bytes are collected and decoded once with the platform default charset.
        content.write(data, 0, read);
        totalRead += read;
        listener.downloading(url.getFile(), totalRead, totalSize);
      }
      // The return sits inside the try, so the finally block reports completion and closes the
      // stream before the caller receives the string.
      return content.toString();
    }
    catch (IOException e) {
      logger.severe("Failed reading data from " + urlStr);
      if (!downloadFailed && listener instanceof DownloadFeedbackListener) {
        ((DownloadFeedbackListener)listener).downloadFailed(
          urlPath.substring(urlPath.lastIndexOf("/") + 1),
          url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
      }
      else if (!downloadFailed) {
        listener.downloadFailed(urlPath.substring(urlPath.lastIndexOf("/") + 1));
      }
      downloadFailed = true;
      throw e;
    }
    finally {
      if (!downloadFailed) {
        if (listener instanceof DownloadFeedbackListener) {
          ((DownloadFeedbackListener)listener).finished(
            urlPath.substring(urlPath.lastIndexOf("/") + 1),
            url.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
        }
        else {
          listener.finished(urlPath.substring(urlPath.lastIndexOf("/") + 1));
        }
      }
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) {
          logger.warning("Failed to close inputstream.");
        }
        is = null;
      }
    }
  }

  /**
   * Download data from url and return the input stream.
   *
   * @param url the URL to download data from
   * @return the inputstream
   *
   * @throws DownloadException if data could not be downloaded
   */
  public InputStream downloadToInputStream(URL url) throws DownloadException {
    // No status check, cache setting or listener here; the caller owns the returned stream and
    // must close it. For HTTP, getInputStream throws IOException on error statuses, so those also
    // surface as DownloadException with the URL in the message.
    try {
      URLConnection connection = url.openConnection();
      return connection.getInputStream();
    }
    catch (IOException e) {
      throw new DownloadException("Could not download: " + url.toExternalForm(), e);
    }
  }
}
