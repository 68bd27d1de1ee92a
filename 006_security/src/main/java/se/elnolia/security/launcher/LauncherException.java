package se.elnolia.security.launcher;

/**
 * This marker class is a convenient super-class for all exceptions
 * thrown by the Launcher package and related packages.
 */
public class LauncherException extends Exception
{
  private static final long serialVersionUID = -8571508501651984486L;

  /**
   * Construct with a message and a cause
   * 
   * @param msg     The message
   * @param cause   The cause
   */
  public LauncherException( String msg, Throwable cause )
  {
    super( msg, cause );
  }

  /**
   * Construct with a message
   * 
   * @param msg   The message
   */
  public LauncherException( String msg )
  {
    super( msg );
  }

  /**
   * Construct with a cause
   * 
   * @param cause   The cause
   */
  public LauncherException( Throwable cause )
  {
    super( cause );
  }

}
