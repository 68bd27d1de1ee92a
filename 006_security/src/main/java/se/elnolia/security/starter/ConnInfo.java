package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * The connection information of a running server, stored in its .portinfo file.
 */
public class ConnInfo implements Serializable {
  private final static long serialVersionUID = 6158733209118634401L;
  private int port;

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }
}
