package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * The first request of a client: asks the server to authenticate it.
 */
public class AuthRequest implements Serializable {
  private final static long serialVersionUID = -7193377405361942715L;
  private String user;

  /**
   * @param user the client, as user@port
   */
  public AuthRequest(String user) {
    this.user = user;
  }
}
