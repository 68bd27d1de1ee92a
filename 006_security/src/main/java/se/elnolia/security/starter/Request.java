/*
 * Carries a method name and a copied argument array, and returns the arguments typed by their
 * common class where one fits.
 */
package se.elnolia.security.starter;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * This class is a vehicle to send requests to the server.
 */

public class Request implements Serializable {
  private final static long serialVersionUID = -2331438498424131512L;
  private String method;
  private Object[] params;

  public Request(String method, Object[] params) {
    this.method = "";
    this.params = null;
    this.method = method;
    if(params != null) {
      this.params = new Object[params.length];
      for(int i = 0; i < params.length; i ++) {
	    this.params[i] = params[i];
      }
    } else {
      this.params = new Object[0];
    }
  }

  public String getMethod() {
    return method;
  }

  public Object[] getParams() {
    if(params == null ) return null;
    if(params.length == 0) {
      try {
        // With no arguments, the result is a zero-length Properties array instead of an Object
        // array.
        Class propsCls = Class.forName("java.util.Properties");
	    return (Object []) Array.newInstance(propsCls, 0);
      } catch (ClassNotFoundException cnfe) {
        return new Object[0];
      }
    }
    // The element type is the first argument's class, widened to Object if that argument is null
    // or any later non-null argument is not an instance of it; {"a","b"} gives String[], {"a",1}
    // or {null,"a"} gives Object[].
    Class cls = (params[0] == null) ? Object.class : params[0].getClass();
    for(int i = 1; i < params.length; i ++) {
      if(params[i] != null && !cls.isInstance(params[i])) cls = Object.class;
    }
    Object retObj = Array.newInstance(cls, 
				      params.length);

    for(int i = 0; i < params.length; i ++) {
      Array.set(retObj, i, params[i]);
    }
    return (Object[]) retObj;
  }
}
