package se.elnolia.security.launcher.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for retrieving a logger for a specific class.
 */
public class Log {

	private static Logger rootLogger = null;

	/**
	 * Creates a Logger for the specified class name.
	 * @param arg
	 *            The fully qualified name of the class.
	 * @return The initialized logger.
	 */
	public static Logger getLogger(String arg) {
		if (rootLogger == null) {
	        // Double-checked lock on the Log class object, which is loaded once into logClass, so
	        // the launcher root logger is configured only once.
	        synchronized (logClass != null ? logClass : (logClass = loadClass("se.elnolia.security.launcher.util.Log"))) {
				if (rootLogger == null) {
					rootLogger = Logger.getLogger("se.elnolia.security.launcher");
					// The debug flag matches "true" in any letter case. It opens every handler of
					// the parent logger to all levels and sets the launcher logger to FINE.
					if ((System.getProperty("se.elnolia.security.launcher.debug") != null)
							&& (System.getProperty("se.elnolia.security.launcher.debug").toLowerCase().equals("true"))) {
						Handler handlers[] = rootLogger.getParent().getHandlers();
						for (int i = 0; i < handlers.length; i++)
							handlers[i].setLevel(Level.ALL);
						rootLogger.setLevel(Level.FINE);
					}
				}
			}
		}
		// Loggers named under se.elnolia.security.launcher inherit the level set above.
		return Logger.getLogger(arg);
	}

	static Class logClass;

	static Class loadClass(String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException ex) {
	        throw new NoClassDefFoundError (ex.getMessage());
        }
    }

}
