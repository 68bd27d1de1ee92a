package se.elnolia.security.launcher;

/**
 * The exception thrown when the expected version of an application or resource
 * mismatches the current version.
 */
public class RevisionMismatchException extends LauncherException
{
  private static final long serialVersionUID = -8571508501651984486L;

  /**
   * Construct with a message and a cause
   * 
   * @param msg     The message
   * @param cause   The cause
   */
  public RevisionMismatchException( String msg, Throwable cause )
  {
    super( msg, cause );
  }

  /**
   * Construct with a message
   * 
   * @param msg   The message
   */
  public RevisionMismatchException( String msg )
  {
    super( msg );
  }

  /**
   * Construct with a cause
   * 
   * @param cause   The cause
   */
  public RevisionMismatchException( Throwable cause )
  {
    super( cause );
  }

}
