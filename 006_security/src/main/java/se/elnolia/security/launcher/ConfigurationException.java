package se.elnolia.security.launcher;

/**
 * This class indicates that there are problems reading from
 * the configuration file
 */
public class ConfigurationException extends LauncherException
{
  /**
   * Fixed so serialized instances stay compatible after recompiling.
   */
  private static final long serialVersionUID = 8559780892952283515L;

    public ConfigurationException (String message, Throwable cause)
    {
        super (message, cause);
    }

    public ConfigurationException (String message)
    {
        super (message);
    }
}
