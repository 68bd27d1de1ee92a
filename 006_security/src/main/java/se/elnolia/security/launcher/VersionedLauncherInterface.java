package se.elnolia.security.launcher;

import java.net.URL;

/**
 * Adds layer-level queries to LauncherInterface. VersionedLauncherAdapter forwards each method by
 * name through reflection, so a launcher layer must expose public methods with these exact names
 * and parameter types. A method absent there fails at call time, not at compile time.
 */
public interface VersionedLauncherInterface 
    extends
      LauncherInterface

{
    /**
     * This method will check if an application is (or do) use
     * this instance of the launcher layer.
     *
     * @param app the application
     * @return yes if this is the layer the application is (or
     *         do) use
     */
    public boolean runsApp(Launchable app);

    /**
     * Gets the current network elements address. We assume here,
     * that there is only one instance of the networked
     * application to access, and that this instance is
     * accessible via the same address as the host it runs on.
     *
     * @param app the application asking for NE address
     * @return the applications address
     */
    public URL getNEAddress(Launchable app);

    /**
     * Return a string that identifies the layer. This will be
     * used for logging.
     *
     * @return the version string of layer
     */
    public String getVersion();

    /**
     * Sets reference to the meta-launcher. This must be called
     * after the meta-launcher has been initiated.
     *
     * @param ml the meta-launcher
     */
    public void setMetaLauncher(MetaLauncherInterface ml);

    /**
     * Gets a progress listener. This is an optional interface.
     * If not implemented for the current layer, null is
     * returned.
     *
     * @return the listener.
     */
    public ProgressListenerInterface getProgressListener();

}
