package se.elnolia.security.launcher;

import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;

/**
 * This is supposed to be a wrapper for an application class.
 * It loads and instantiates the application class with its classloader
 * and runs the application.
 *
 */
class ApplicationWrapper implements Runnable
{
    /**
     * Logs under the Launcher's logger name.
     */
    private static Logger logger = Log.getLogger(Launcher.class.getName());

    private String NE;
    /**
     * The classloader used to load the application class.
     */
    ClassLoader classloader;
    private String className;
    /**
     * True only while getInstance is blocked. Read and written only under this object's monitor.
     */
    private boolean wait;
    private boolean exceptionalExit;
    private Properties parameters;
    private Launchable parent;
    private VersionedLauncherInterface launcher;
    private Launchable instance;
    private boolean is_application;
    private ApplicationConfiguration configuration;

    /**
     * This method is called when the application is almost ready to be started.
     * @param _classloader - the classloader used for this application
     * @param emp - the element manager properties
     * @param _ne - the ne that this application owns
     */
    public ApplicationWrapper(ClassLoader _classloader, ApplicationConfiguration emp,
		       boolean _is_application,
				       String _ne,
				       Properties _parameters,
				       VersionedLauncherInterface _launcher,
				       Launchable _parent)
    {		
	is_application = _is_application;	
	wait = false;
	classloader = _classloader;
	className = emp.getApplicationClass();
	NE = _ne;
	parameters = _parameters;
	launcher = _launcher;
	parent = _parent;
	configuration = emp;
        instance = null;
	exceptionalExit = false;
    }

    /**
     * Wakes a reader that is already waiting. If none is waiting yet, the exit flag is recorded so
     * a later getInstance returns at once instead of blocking.
     */
    private void notifyInstanceReader(boolean isExceptionalExit){
        synchronized(this) {
            if(wait){
                this.notify();
            } else {
                exceptionalExit=isExceptionalExit;
            }
        }
    }

    public void run()
    {
	//called every time we run a new application
        try {
	    Class clazz;
            clazz = classloader.loadClass(className);            
            // Needs an accessible no-argument constructor.
            Object obj = clazz.newInstance();              
            if (!(obj instanceof Launchable)) {
                // Only a warning. The cast below then throws ClassCastException, which escapes run
                // after the finally block has released the reader.
                logger.warning("The application is not an instance of Launchable");
            }

	     //Register an instance of the progressListener to any class implementing the ProgressUpdaterInterface. This
             //is a method used by the progressTab for notification of progress in a running application.
             ProgressListenerInterface progressListener = launcher.getProgressListener();
             if (obj instanceof ProgressUpdaterInterface)
    	     {
    		 ((ProgressUpdaterInterface)obj).setProgressListener(progressListener);
    		 progressListener.setUpdater(obj);
    	     }

            // Store data and notify any potentially waiting party.
            synchronized(this) {
                // Published and registered under the monitor before notify, so a waiting
                // getInstance sees the instance.
                instance = (Launchable) obj;
                ((Launcher) launcher).putApplicationconfiguration(instance, configuration, is_application);
                if (wait) {
                    this.notify();
                }
            }
            try
            {
                // Runs the application on this thread. Its exceptions are reported in a dialog and
                // not rethrown.
                instance.run(NE, parameters, launcher, parent);
            } catch (Exception ex)
            {
                ErrorDialog tmp = new ErrorDialog("EXCEPTION THROWN BY RUN",
                                "An exception was thrown by the application's run method", ex);
                // The dialog stays hidden when the system property launchertest.silent is true.
                tmp.setVisible(!Boolean.getBoolean("launchertest.silent"));
            }
            // Skips the severe log below. The finally block still runs, with a non-null instance.
            return;
        } catch (ClassNotFoundException ex)
        {
             ErrorDialog tmp = new ErrorDialog("APPLICATION INSTANTIATION ERROR",
        	"The application's main class "+className+" was not found", ex);
             tmp.setVisible(!Boolean.getBoolean("launchertest.silent"));
             ex.printStackTrace();
        } catch (InstantiationException ex)
        {
             ErrorDialog tmp = new ErrorDialog("APPLICATION INSTANTIATION ERROR",
        	"The application class "+className+" could not properly be instantiated", ex);
             tmp.setVisible(!Boolean.getBoolean("launchertest.silent"));
             ex.printStackTrace();
        } catch (IllegalAccessException ex)
        {
             ErrorDialog tmp = new ErrorDialog("APPLICATION INSTANTIATION ERROR",
        	"There was an illegal access exception when trying to instantiate the class "+className, ex);
             tmp.setVisible(!Boolean.getBoolean("launchertest.silent"));
             ex.printStackTrace();
        }
        finally {
          // No instance means the reader must not wait for one
          notifyInstanceReader(instance == null);
        }
        logger.severe("Could not start application");
    }

       /** 
     * Gets the instance which was started by this thread 
     * @return - the newly started instance
     */
    public Launchable getInstance() {        
	synchronized(this) {
            try {
                // Waits only if nothing is published and no failed exit is recorded, so it cannot
                // block after run has already finished. The wait is not repeated, so an interrupt
                // returns whatever instance holds, possibly null.
                if ((instance==null) && !exceptionalExit) {
                	wait = true;
                	this.wait();
                	wait = false;
                }
            }
            catch (java.lang.InterruptedException e) {
                /** Wake up. An exception must have occurred. Try to get the remaining data. */
            }
	}
	return instance;
    }

}
