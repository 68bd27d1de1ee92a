/*
 * Builds a new logger on every getLogger call: StdOutlogger when btmode is set,
 * MessageLogWrapperImpl otherwise. Loggers made before a setBtmode change keep their earlier kind.
 */
package se.elnolia.security.cppsec.esa.wrapper;

public class MessageLogWrapperFactory {

	private static boolean btmode = false;

	private MessageLogWrapperFactory() {
	}

	public static MessageLogWrapper getLogger(Class clazz) {
		synchronized (MessageLogWrapperFactory.class) {
			if (btmode == true) {
				return new StdOutlogger(clazz);
			} else {
				return new MessageLogWrapperImpl(clazz);
			}
		}
	}
	
	public static void setBtmode(boolean btmode) {
		synchronized (MessageLogWrapperFactory.class) {
			MessageLogWrapperFactory.btmode = btmode;
		}
	}
}
