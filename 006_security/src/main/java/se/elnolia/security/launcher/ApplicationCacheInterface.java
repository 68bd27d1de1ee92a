package se.elnolia.security.launcher;

import java.net.URL;
import java.util.Collection;

/**
 * Describes what the launcher needs from the cache of an application.
 */
public interface ApplicationCacheInterface{
  /**
   * Returns the NE-address to be used during application installation.
   */
  public URL getNEAddress();
  /**
   * Returns the URLs of the software servers to use during installation.
   */
  public URL[] getSoftwareServers();
  /**
   * Returns a collection with the files in the application classpath.
   */
  public Collection getApplicationFiles();
  /**
   * Returns a collection with the files in the application configuration.
   */
  public Collection getConfigurationFiles();
  /**
   * Returns the classpath of the shared classes.
   */
  public Collection getCommonApplicationFiles();
}
