package se.elnolia.security.launcher;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;

public class LauncherEventDispatcher extends EventQueue
{

	// The exception handler 
	private ExceptionHandlerInterface excHandler = null;

	// Application which has registered the handler
	private Launchable theSetter = null;

	private final static Logger logger = Log.getLogger(LauncherEventDispatcher.class.getName());

	/**
	 * Register an new exception handler. The currently registered exception handler
	 * may only be replaced by a call from the same Lauchable which previously registered the handler.
	 * 
	 * @param theSetter    The Launchable registering the handler
	 * @param excHandler   The handler
	 */
	public void setExceptionHandler( Launchable theSetter, ExceptionHandlerInterface excHandler )
	{
		if ( this.theSetter == null ) {
			// no one has yet registered a handler; accept this one
			this.theSetter = theSetter;
			this.excHandler = excHandler;
		} else if ( this.theSetter.equals(theSetter) ) {
			// the new one comes from the same Launchable as the previous one; replace it
			this.excHandler = excHandler;
		}
	}

	/**
	 * Pushes the given queue onto the system event queue, unless the system
	 * event queue already is a LauncherEventDispatcher.
	 * 
	 * @param newEventQueue
	 */
	public void push( EventQueue newEventQueue )
	{
		EventQueue currentQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		if( currentQueue instanceof LauncherEventDispatcher )
		{
			// a launcher dispatcher is already installed; nothing is pushed
		}
		else
		{
			Toolkit.getDefaultToolkit().getSystemEventQueue().push( newEventQueue );
		}
	}


	/**
	 * Dispatches the event and passes any throwable to the registered
	 * exception handler, or logs it if none is registered.
	 * 
	 * @param anEvent
	 */
	protected void dispatchEvent( AWTEvent anEvent )
	{
		try
		{
			super.dispatchEvent( anEvent );
		}
		catch ( Throwable tr )
		{
	 		System.out.println("==========================");
	 		System.out.println("LED: evt="+anEvent.toString());
	 		Object src = anEvent.getSource();
	 		System.out.println("LED: src="+src.toString());
	 		System.out.println("==========================");
	 		Class dc = src.getClass().getDeclaringClass();
	 		System.out.println("LED: dc="+(dc==null?"<null>":dc.toString()));
			if ( excHandler != null )
			{
				excHandler.handleException( tr );
			}
			else
			{
				logger.severe( "An exception occured in the Event Dispatcher Thread; no exception handler registered" );
				tr.printStackTrace();
			}
		}
	}
	
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
    
 	
}
