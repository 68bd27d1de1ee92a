package se.elnolia.security.starter;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger setup for the starter package. Setting the property se.elnolia.security.launcher.debug to true enables debug messages.
 */
public class Log {
	private static Logger rootLogger = null;
  
	public static Logger getLogger(String loggerName) {
	  synchronized(Log.class) {
	    if(rootLogger == null) {
	      rootLogger = Logger.getLogger("se.elnolia.security.starter");
	      if(System.getProperty("se.elnolia.security.launcher.debug") != null &&
    		 System.getProperty("se.elnolia.security.launcher.debug").toLowerCase().equals("true")) {
	    	// We need this to write out debug messages.
    		Handler[] handlers = rootLogger.getParent().getHandlers();
    		for(int i = 0; i < handlers.length; i ++) {
    			handlers[i].setLevel(Level.ALL);
    		}
    		rootLogger.setLevel(Level.FINE);
          }
        }
      }
      return Logger.getLogger(loggerName);
	}
}
