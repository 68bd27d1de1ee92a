/*
 * Routes uncaught exceptions from this group's threads to a single handler registered by an
 * application, and passes them to the parent group while no handler is set.
 */
package se.elnolia.security.starter;

import java.util.logging.Logger;

import se.elnolia.security.launcher.ExceptionHandlerInterface;
import se.elnolia.security.launcher.Launchable;

public class ServerThreadGroup extends ThreadGroup {

	private static Logger logger = se.elnolia.security.launcher.util.Log.getLogger(ServerThreadGroup.class.getName());
	
	Launchable theSetter;
	ExceptionHandlerInterface excHandler;
	
	public ServerThreadGroup(ThreadGroup parentTg, String name) {
		super(parentTg, name);
	}
		
	public ServerThreadGroup(String name) {
		super(name);
	}
		
	public ServerThreadGroup() {
		super("ServerThreadGroup-default");
	}
	
	/**
	 * The first caller becomes the owner; a later call from an application equal to it replaces
	 * only the handler, and calls from any other application are ignored.
	 */
	public void setExceptionHandler(Launchable application, ExceptionHandlerInterface excHandler) {
		if (theSetter == null) {
			this.theSetter = application;
			this.excHandler = excHandler;
		} else if (theSetter.equals(application)) {
			this.excHandler = excHandler;
		}
			
	}
	
	/**
	 * Anything thrown while handling, including by the handler itself, is caught and printed, so
	 * it does not propagate.
	 */
	public void uncaughtException (Thread t, Throwable e) {
		
		try {
			logger.fine("STG: t=" + t.getName());
			logger.fine("STG: tg=" + t.getThreadGroup().getName());
			if (excHandler != null) {
				logger.fine("Handling the uncaught exception by calling the exception handler registered by the application " + theSetter.getClass().getName());
				this.excHandler.handleException(e);
			} else {
				logger.severe("No exception handler was set; delegating to the parent ThreadGroup");
				this.getParent().uncaughtException(t, e);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
