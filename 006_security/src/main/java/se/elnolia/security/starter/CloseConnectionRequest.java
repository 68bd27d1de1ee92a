package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * Tells the server that the client closes the connection.
 */
public class CloseConnectionRequest implements Serializable {
  private final static long serialVersionUID = 1824460281953447718L;
}
