package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * Serializable holder for a secret byte array. The array is copied on the way in and out.
 */

public class AuthSecret implements Serializable {
  private final static long serialVersionUID = -7022477360019476583L;
  private byte[] secret;
  
  public AuthSecret(byte[] secret) {
    this.secret = new byte[secret.length];
    System.arraycopy(secret, 0, this.secret, 0, secret.length);
  }
  
  public void setSecret(byte[] secret) {
    this.secret = new byte[secret.length];
    System.arraycopy(secret, 0, this.secret, 0, secret.length);
  }
  
  public byte [] getSecret() {
    byte[] secr = new byte[secret.length];
    System.arraycopy(secret,0,secr,0,secret.length);
    return secr;
  }
}
