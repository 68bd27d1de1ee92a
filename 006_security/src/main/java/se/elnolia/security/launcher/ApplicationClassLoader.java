package se.elnolia.security.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This is a class loader which loads the classes of its own package itself
 * (or through the interface class loader for the shared interfaces) before
 * delegating to its parent.
 */
public class ApplicationClassLoader extends URLClassLoader
{
    private ClassLoader interfaceClassLoader = null;    
    /**
     * Package prefix that selects which classes and resources this loader prefers over its parent.
     * It is a plain string prefix, so subpackages such as download match too.
     */
    private final String pkg_name = getClass().getPackage().getName();

    public ApplicationClassLoader(URL[] urls, ClassLoader parent, ClassLoader interfaceClassLoader)
    {
	super(urls, parent);
        this.interfaceClassLoader = interfaceClassLoader;        
	// Sets the context class loader of the thread that constructs this loader, not of the thread
	// that later runs the application.
	setContextClassLoader();
    }

    public void addURLs(URL[] urls)
    {
	// Skips URLs already on the search path, so repeated calls with the same jars add nothing
	// twice.
	URL[] currentUrls = this.getURLs();

	for (int i = 0; i < urls.length; i++)
	{
	    boolean foundTheUrl = false;
	    for (int ii = 0; ii < currentUrls.length; ii++)
	    {
		if (urls[i].equals(currentUrls[ii]))
		{
		    foundTheUrl = true;
		    break;
		}
	    }
            if (!foundTheUrl) {
                addURL(urls[i]);
            }
	}
    }

    /**
     * Classes of this package are taken from the interface class loader if they are
     * shared interfaces, otherwise we look for them ourselves and finally in the parent.
     * Other classes are first looked for in the parent and if they are not there
     * we'll look for them ourselves.
     */
    @Override
    public synchronized Class loadClass(String name) throws ClassNotFoundException
    {
	Class c;

	c = findLoadedClass(name);
	if (c == null)
	{
	    if (name.startsWith(pkg_name)) {		
		
		try {
                    if (interfaceClassLoader != null) {
			// These shared types come from the interface loader so the launcher and every
			// application see one Class object for each. Types defined twice by different loaders
			// fail casts with ClassCastException.
			if (name.equals(pkg_name + ".MetaLauncher") 
			|| name.equals(pkg_name + ".LauncherException") 
			|| name.equals(pkg_name + ".Launchable") 	
			|| name.endsWith("Interface")
			|| name.equals(pkg_name + ".download.DownloadListener")) {
			    c = interfaceClassLoader.loadClass(name);
			}
                    }
		}
		catch (ClassNotFoundException e) {
		}

		if (c == null) {
		    try {
			c = findClass(name);
		    }
		    catch (ClassNotFoundException e) {
		    }	
		}
		
		if (c == null) {
		    // Last resort. A ClassNotFoundException from the parent propagates to the caller.
		    c = getParent().loadClass(name);
		}
		
	    } else {
		if (getParent() != null) {
		    try {
			c = getParent().loadClass(name);
		    }
		    catch (ClassNotFoundException e) {
		    }
		}
		if (c == null) {
		    try
		    {
			c = findClass(name);
		    } catch (ClassNotFoundException ex)
		    {
			throw ex;
		    }
		}
	    }	    
	}

	return c;
    }

    public void setContextClassLoader()
    {
	Thread.currentThread().setContextClassLoader(this);
    }

    /**
     * Returns an input stream for reading the specified resource
     * @param name - the name of the resource
     * @return - an input stream for reading the resource
     */
    @Override
    public InputStream getResourceAsStream(final String name) {
	InputStream local = getLocalResourceAsStream(name);
	InputStream parent = getParent().getResourceAsStream(name);
	InputStream ret = null;

	// Resources under the package directory prefer this loader's jars; all other names prefer the
	// parent.
	if (name.startsWith(pkg_name.replace('.','/'))) {

	    if (local != null) {
		ret  = local;
	    } else {
		ret = parent;
	    }
	}
	else {
	    if (parent != null) {
		ret= parent;
	    } else {
		ret=local;
	    }
	}

	if (local != null && local != ret) {
	    try { local.close(); } catch (IOException e) { }
	}
	if (parent != null && parent != ret) {
	    try { parent.close(); } catch (IOException e) { }
	}

	return ret;
    }

    /**
     * Returns an input stream for reading the specified resource if that resource is found
     * in a jar file
     * @param name - the name of the resource
     * @return - an input stream for reading the resource or null if not found
     */
    private InputStream getLocalResourceAsStream(final String name) {

	InputStream ret = null;
	for (int i=0; i< getURLs().length;i++) {

	    try {
		// Treats every URL as a jar file. The first jar containing the entry wins; an IOException
		// means "not in this jar" and the next URL is tried.
		URL url = new URL("jar:" + getURLs()[i].toExternalForm() + "!/" + name);
		JarURLConnection juc = (JarURLConnection)url.openConnection();
		ret = juc.getInputStream();		
		break;
	    }
	    catch (IOException e) {
	    }
	}
	return ret;
    }

}
