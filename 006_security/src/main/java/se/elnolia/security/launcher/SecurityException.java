package se.elnolia.security.launcher;

/**
 * The exception thrown on bad security configuration or missing NE
 * access.
 */
public class SecurityException extends LauncherException
{
  private static final long serialVersionUID = -2744303655400999107L;

  /**
   * Construct with a message and a cause
   * 
   * @param msg     The message
   * @param cause   The cause
   */
  public SecurityException( String msg, Throwable cause )
  {
    super( msg, cause );
  }

  /**
   * Construct with a message
   * 
   * @param msg   The message
   */
  public SecurityException( String msg )
  {
    super( msg );
  }

  /**
   * Construct with a cause
   * 
   * @param cause   The cause
   */
  public SecurityException( Throwable cause )
  {
    super( cause );
  }

}
