package se.elnolia.security.starter;

import java.io.Serializable;

/**
 * This class is a vehicle to send the server's answers to the client. A status of 0 means
 * success.
 */
public class Response implements Serializable {
  private final static long serialVersionUID = 4620711284853319017L;
  private int status;
  private String msg;
  private Exception exc;

  public Response() {
    this(0, "");
  }

  public Response(int status, String msg) {
    this.status = status;
    this.msg = msg;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setExc(Exception exc) {
    this.exc = exc;
  }
}
