package se.elnolia.security.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Logger;

import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.util.Log;

/**
 * Reflective bridge to a Launcher loaded through a caller-supplied class loader. The launcher is
 * held as Object and every call goes by method name, so it never needs to be castable to a type
 * visible to this class. A class loaded by another loader is a distinct type even under the same
 * name.
 */
public class VersionedLauncherAdapter
    implements
    VersionedLauncherInterface
{
    static private Logger logger = Log.getLogger(VersionedLauncherAdapter.class.getName());
    /**
     * Instance returned by the static Launcher.getInstance(ClassLoader). It is set once in the
     * constructor and is the target of every callMethod.
     */
    private Object       launcher;
    private ClassLoader  classLoader;

    public VersionedLauncherAdapter(ClassLoader classLoader)
        throws
        LauncherException
    {
        this.classLoader = classLoader;

        // Security and runtime exceptions from the lookup or from getInstance are not caught and
        // reach the caller unwrapped.
        try {
            // Loading by name through the given loader picks up whatever Launcher that loader
            // supplies, instead of one bound to this class.
            Class launcherClass = this.classLoader
                .loadClass("se.elnolia.security.launcher.Launcher");
            Method m = launcherClass.getMethod("getInstance", new Class[] { ClassLoader.class });
            // The null receiver requires getInstance to be static. The same loader is handed on to
            // it.
            launcher = m.invoke(null, new Object[] { classLoader });
        } catch (ClassNotFoundException e) {
            logger.severe("Unable to load initial Loader" + e.toString());
            throw new LauncherException("Failed to create adapter: " + e.getMessage());
        } catch (IllegalAccessException e) {
            logger.severe("Unable to access class" + e.toString());
            throw new LauncherException("Failed to create adapter: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            logger.severe("Failed method access: " + e.toString());
            throw new LauncherException("Failed to create adapter: " + e.getMessage());
        } catch (InvocationTargetException e) {
            logger.severe("Failed method invocation: " + e.toString());
            // The launcher's own exception is not chained into the LauncherException, so this
            // print is the only place its stack trace appears.
            e.getTargetException().printStackTrace();
            throw new LauncherException("Failed to create adapter: " +
                                        e.getTargetException().getMessage());
        }
    }

    /**
     * Return a string that identifies the layer. This will be
     * used for logging.
     *
     * @return the version string of layer
     */
    public String getVersion()
    {
        // On failure this returns null, so a null version can mean the call failed.
        try {
            return (String)callMethod("getVersion", null, null );
        } catch (LauncherException e) {
            logger.severe("Failed getting version: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sets reference to the meta-launcher. This must be called
     * after the meta-launcher has been initiated.
     *
     * @param metaLauncher the meta-launcher
     */
    public void setMetaLauncher(MetaLauncherInterface metaLauncher)
    {
        try {
            // A failure is only logged, so the launcher may be left without a meta-launcher and
            // the caller is not told.
            callMethod("setMetaLauncher",
                       new Class[] { MetaLauncherInterface.class },
                       new Object[] { metaLauncher });
        } catch (LauncherException e) {
            logger.severe("Unable to set meta-launcher" + e.getMessage());
        }
    }

    /**
     * Will run an application.
     *
     * @param arg comma separated list of arguments. The first
     *        argument is the launch descriptor. The second
     *        argument is the launcher to use.
     * @param applDescriptorId the file containing the launch
     *        descriptor.
     * @param v required result version of the application. Only
     *        required if a new application has to be launched.
     * @param invoker the invoking Launchable
     * @return the applications launchable
     */
    public Launchable runApplication(String arg,
                                     String applDescriptorId,
                                     Properties v,
                                     Launchable invoker)
        throws
        LauncherException
    {
        // Failures propagate as LauncherException here, as in runResource, getFile and NESwitch.
        // The other forwarding methods log the failure and return null or false, or nothing.
        return (Launchable)callMethod("runApplication",
                                      new Class[] { String.class, String.class, Properties.class, Launchable.class },
                                      new Object[] { arg, applDescriptorId, v, invoker });
    }

    /**
     * Will run an resource.
     *
     * @param arg comma separated list of arguments. The first
     *        argument is the launch descriptor. The second
     *        argument is the launcher to use.
     * @param applDescriptorId the file containing the launch
     *        descriptor.
     * @param v required result version of the application. Only
     *        required if a new application has to be launched.
     * @param invoker the invoking Launchable
     * @return the applications launchable
     */
    public Launchable runResource(String arg,
                                  String applDescriptorId,
                                  Properties v,
                                  Launchable invoker)
        throws 
        LauncherException
    {
        return (Launchable)callMethod("runResource",
                                      new Class[] { String.class, String.class, Properties.class, Launchable.class },
                                      new Object[] { arg, applDescriptorId, v, invoker });
    }

    /**
     * This method will confirm if an application runs the 
     * required version of the NE
     *
     * @param neVersion the required version
     * @param app the application to check
     * @return confirmation
     */
    public boolean hasNESameVersion(String neVersion, Launchable app)
    {
        try {
            // The boxed Boolean is unboxed. Any failure, including a missing method, reads as
            // false.
            return ((Boolean)callMethod("hasNESameVersion",
                                        new Class[] { String.class, Launchable.class },
                                        new Object[] { neVersion, app }) ).booleanValue();
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return false;
        }
    }

    /**
     * This method will confirm if an application runs the 
     * required security state of the NE
     *
     * @param neSecurityState the required security state
     * @param app the application to check
     * @return confirmation
     */
    public boolean hasNESameSecurityState(String neSecurityState, Launchable app)
    {
        try {
            return ((Boolean)callMethod("hasNESameSecurityState",
                                        new Class[] { String.class, Launchable.class },
                                        new Object[] { neSecurityState, app }) ).booleanValue();
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets a file using the <code>url</code>.
     *
     * @param url use this url to access the file
     * @param dListener provides callbacks regarding state and
     *        progress of the download.
     * @return the file identifier
     */
    public String getFile(URL url, DownloadListener dListener)
        throws
        LauncherException
    {
        return (String)callMethod("getFile",
                                  new Class[] { URL.class, DownloadListener.class },
                                  new Object[] { url, dListener });
    }

    /**
     * Call this method when an external application has exited. 
     * This must NOT be called when running apps within the 
     * launcher.
     * 
     * @param app the application to set exited
     */
    public void onExit(Launchable app)
    {
        try {
            callMethod("onExit",
                       new Class[] { Launchable.class },
                       new Object[] {app});
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
        }
    }

    /**
     * Gets all running applications
     *
     * @return Collection of applications
     */
    public Collection getRunningApplications()
    {
        try {
            // A null result may mean the call failed, not that nothing is running.
            return (Collection)callMethod("getRunningApplications", null, null);
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return null;
        }
    }

    /**
     * Gets all running resource
     *
     * @return Collection of applications
     */
    public Collection getRunningResources()
    {
        try {
            return (Collection)callMethod("getRunningResources", null, null);
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return null;
        }
    }

    /**
     * Get the version of an application.
     *
     * @param app the launchable to get information from
     * @return Properties with the relevant version of app.
     * whatever appropriate
     */
    public Properties getApplVersion(Launchable app)
    {
        try {
            return (Properties)callMethod("getApplVersion",
                                          new Class[] { Launchable.class },
                                          new Object[] { app });
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return null;
        }
    }

    /**
     * Makes NE (GUI) switches.
     *
     * @param neConf configuration file (as specified in NE
     *        configuration XML)
     * @param app the application where the configuration is to
     *        be made.
     */
    public void NESwitch(String neConf, Launchable app)
        throws
        LauncherException
    {
        callMethod("NESwitch",
                   new Class[] { String.class, Launchable.class },
                   new Object[] { neConf, app });
    }

    /**
     * This method will check if an application is (or do) use
     * this instance of the launcher layer.
     *
     * @param app the application
     * @return yes if this is the layer the application is (or
     *         do) use
     */
    public boolean runsApp(Launchable app)
    {
        try {
            // False on failure, so a failed call looks the same as an application on another
            // layer.
            return ((Boolean)callMethod("runsApp",
                                        new Class[] { Launchable.class },
                                        new Object[] { app }) ).booleanValue();
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return false;
        }
    }

    /**
     * Gets the current network elements address. We assume here,
     * that there is only one instance of the networked
     * application to access, and that this instance is
     * accessible via the same address as the host it runs on.
     *
     * @param app the application asking for NE address
     * @return the applications address
     */
    public URL getNEAddress(Launchable app)
    {
        try {
            return (URL)callMethod("getNEAddress",
                                   new Class[] { Launchable.class },
                                   new Object[] { app });
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return null;
        }
    }

    /**
     * Gets configuration files currently used.
     *
     * @param app the application for which the configuration
     *        files are needed
     * @return the configuration files
     */
    public Collection getConfigurationFiles(Launchable app)
    {
        try {
            return (Collection)callMethod("getConfigurationFiles",
                                          new Class[] { Launchable.class },
                                          new Object[] { app });
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
            return null;
        }
    }

    /**
     * Gets a progress listener. This is an optional interface.
     * If not implemented for the current layer, null is
     * returned.
     *
     * @return the listener.
     */
    public ProgressListenerInterface getProgressListener()
    {
        try {
            return (ProgressListenerInterface)callMethod("getProgressListener", null, null);
        } catch (LauncherException e) {
            // Some layers do not have this optional method, so its absence is only a warning and
            // any other failure is severe. Both cases return null. A NoSuchMethodException thrown
            // by the launcher method itself is unwrapped into the cause too and is also treated as
            // a warning.
            if ( e.getCause() instanceof NoSuchMethodException ) {
                logger.warning(e.getMessage());
            } else {
                logger.severe(e.getMessage());
            }
            return null;
        }
    }
      
    /**
     * Opens a splash screen. This is an optional interface. If
     * not implemented for the current layer, null is returned.
     *
     * @return the listener that can be used to update the
     * splash screen progress.
     */
    public ProgressListenerInterface openSplash()
    {
        try {
            return (ProgressListenerInterface)callMethod("openSplash", null, null);
        } catch (LauncherException e) {
            if ( e.getCause() instanceof NoSuchMethodException ) {
                // Same split between absent method and other failures as in getProgressListener.
                logger.warning(e.getMessage());
            } else {
                logger.severe(e.getMessage());
            }
            return null;
        }
    }
      
    /** 
     * Sets exception handler tied to a launchable.
     *
     * @param app the launchable
     * @param handler the exception handler used down the line
     */ 
    public void setExceptionHandler(Launchable app, ExceptionHandlerInterface handler)
    {
        try {
            callMethod("setExceptionHandler",
                       new Class[] { Launchable.class,
                                     ExceptionHandlerInterface.class },
                       new Object[] { app, handler });
        } catch (LauncherException e) {
            logger.severe(e.getMessage());
        }
    }

    /**
     * Calls the public method methodName on the launcher. getMethod matches parameterTypes
     * exactly, so each array must equal the target's declared signature. Interface types such as
     * Launchable are resolved by this class's loader, so the target must declare the very same
     * Class objects or the lookup fails. Null arrays select and call the no-argument method. A
     * boolean result comes back as Boolean, and a void method gives null. A result of another type
     * fails at the caller's cast with ClassCastException.
     */
    private Object callMethod( String methodName,
                               Class[] parameterTypes,
                               Object[] parameters )
        throws
        LauncherException
    {
        // A SecurityException from getMethod or an IllegalArgumentException from invoke is not
        // caught.
        try {
            Method m = launcher.getClass().getMethod(methodName, parameterTypes );
            return m.invoke(launcher, parameters);
        } catch (IllegalAccessException e) {
            throw new LauncherException("Unable to access class when calling method " + 
                                        methodName,
                                        e);
        } catch (NoSuchMethodException e) {
            // The NoSuchMethodException is kept as cause, because getProgressListener and
            // openSplash test for it to recognise an absent optional method.
            throw new LauncherException("Failed method access when calling method " +
                                        methodName,
                                        e);
        } catch (InvocationTargetException e) {
            // Unwrapped so the cause is the launcher's own exception rather than the reflection
            // wrapper.
            throw new LauncherException("Failed to invoke method " + methodName,
                                        e.getTargetException());
        }
    }
}
