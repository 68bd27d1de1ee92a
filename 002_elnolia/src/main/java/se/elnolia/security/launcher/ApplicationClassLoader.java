package se.elnolia.security.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The  ApplicationClassLoader is responsible for loading 
 * java classes in a customized way. 
 * If the given class is found in a package corresponding to the package 
 * of the ApplicationClassLoader the class is first looked for through the
 * interface classloader (for common classes), then in the
 * ApplicationClassLoader repository and finally through the parent
 * classloader. Otherwise, the class will be looked for through the parent
 * classloader and, if not found, searched for in the
 * ApplicationClassLoader repository.
 * 
 */

public class ApplicationClassLoader extends URLClassLoader
{
    /** The classloader loading all interfaces and common classes like 
     * MetaLauncher */ 
    private ClassLoader interfaceClassLoader = null; 

    
    /** Private property caching the package name of the URLClassLoader */
    private final String pkg_name = getClass().getPackage().getName();
    
    /**
     * The constructor.
     * 
     * @param urls URL adresses of the resources to search.
     * @param parent Parent class loader.
     * @param icl ClassLoader handling common classes.
     */
    public ApplicationClassLoader(URL[] urls, ClassLoader parent, ClassLoader icl) 
    {
    	super(urls, parent);
    	this.interfaceClassLoader = icl;
    	// Construction also makes this loader the context class loader, but only of the thread
    	// that creates it; other threads keep their own.
    	setContextClassLoader();
    }
    
    public void addURLs( URL[] urls )
    {
    	// The existing path is read once before the loop, so each given URL is compared only
    	// against the URLs present at the start, using URL.equals.
    	URL[] urls_e = getURLs();
    	
    	boolean exists;
    	// Search for non existent URLs
    	for( int i = 0 ; i < urls.length ; i++ )
    	{	
    		// the URL already exists
    		exists = false;
    		// Search for those URLs
    		for( int j = 0 ; j < urls_e.length && !exists ; j++ )
    		{
    			// See if this is an existing URL.
    			if( urls[i].equals( urls_e[j] ) ) exists = true;
    		}
    		// This is a new URL add it!
    		if( !exists ) addURL( urls[i] );
    	}
    }
    
    /** The classloader makes sure anyone that requests a class from a launcher
     * gets the same reference.  
     * The request for launcher classes from the starter, delegated to the 
     * classloader, will always have the packagename of the class
     * as the first part of the classname. The "parent package" will 
     * be the package of this classloader and since the launcher classes should be 
     * reachable also from the starter it is necessary that all of the launcher
     * classes are loaded by the same classloader. If no requests from the starter
     * is forwarded to the launcher, we can skip this restriction and it is
     * possible to load launcher classes "anywhere".
	 *
	 * @param name The fully qualified name of the class
	 * @exception ClassNotFoundException Raised if the class cannot
	 * be found
     * 
     */
    public synchronized Class loadClass(String name) throws ClassNotFoundException
    {
    	
    	// A name already defined by this loader is returned at once, so each name keeps one Class
    	// object here and findClass is not asked to define it again.
    	Class c = findLoadedClass(name);
    	if( c != null ) return c;
    	
    	// Classes starting with the default package name are handled
    	// specially to be sure that the same classes are always used.
    	if( name.startsWith( pkg_name ) )
    	{
			// Try to load it from the interface loader and if failed
			// load from the class path of this classloader. If both
			// fail try the parent classloader
    		// The interface loader will only load the common launcher
    		// classes and classes whose name ends with Interface.
    		try
    		{
    		    // Only these shared types, and any name in this package ending in "Interface", go
    		    // to the interface loader, so the starter and the launcher see the same Class
    		    // object for them. Everything else in this package is defined by this loader.
    		    if ( interfaceClassLoader != null && 
    		    		(name.equals( pkg_name + ".MetaLauncher" ) || 
    		    				name.equals( pkg_name + ".LauncherException") ||
    		    				name.equals( pkg_name + ".Launchable") ||
    		    				name.endsWith("Interface") ||
    		    				name.equals( pkg_name + ".download.DownloadListener" )) )
    		    {
    		        c = interfaceClassLoader.loadClass( name );
    		    }
    		}
    		catch( ClassNotFoundException ce )
    		{
    			// Ignore this and try findClass(name) below
    		}
			// Reached when there is no interface loader, the name is not one of the shared types,
			// or the interface loader did not find it.
			if( c == null )
			{
				try
				{
					c = findClass( name );
				}
				catch( ClassNotFoundException ce )
				{
					// Ignore this and try parent classloader below
				}
			}
			if( c == null  )
			{
	    	    // If the parent also fails, its ClassNotFoundException goes to the caller.
	    	    c = getParent().loadClass(name); 
			}
    	}
    	else
    	{
    		// a class with another packagename.
    		// Try to load it first from parent and if failed search in local repository
    		if ( getParent() != null )
    			try { c = getParent().loadClass(name); } catch ( ClassNotFoundException ce ) {}
    			
    		// Only names the parent could not load are searched here, and a failure here reaches
    		// the caller.
    		if( c == null )
				try{ c = findClass( name ); } catch( ClassNotFoundException ce ) 
				{ 
					throw ce; // Throw exception down to whom ever is requesting
				}
    	}
    	return c;
    }

    
    /** The new Context ClassLoader is this ApplicationClassLoader.
     */
    public void setContextClassLoader()
    {
        ClassLoader classloader = this;
        // Affects only the calling thread.
        Thread.currentThread().setContextClassLoader( classloader );
    }
 
    
    /**
     * Returns an input stream for reading the specified resource. This method 
     * is overriden in this class to ensure that the proper package is given
     * as its resource: resources in the package of this class are preferably
     * taken from the local repository, all others preferably from the parent.
     * 
     * @param  name The resource name
     * 
     * @throws NullPointerException If any of the arguments are <tt>null</tt>
     * 
     * @return  An input stream for reading the resource, or <tt>null</tt>
     *     if the resource could not be found
     */
    public InputStream getResourceAsStream(String name) 
    {       
        // Search both the local repository and the parent for the resource
        InputStream localIS = getLocalResourceAsStream( name );
        // Both the local and the parent stream are opened before either is chosen.
        InputStream parentIS = getParent().getResourceAsStream( name );
        InputStream is = null;
        
        // Resource names use '/' separators, so "se.elnolia.security.launcher" is compared as
        // "se/elnolia/security/launcher".
        if( name.startsWith( pkg_name.replace( '.' , '/' ) ) )
        {
            if( localIS != null )
                is = localIS;
            else
                is = parentIS;
        }
        else
        {
            if( parentIS != null )
                is = parentIS;
            else
                is = localIS;
        }
        // The stream that was not chosen is closed.
        if( localIS != null && localIS != is ) try { localIS.close(); } catch( IOException e ) {}
        if( parentIS != null && parentIS != is ) try { parentIS.close(); } catch( IOException e ) {}
    	return is;  
    }
    
    /** Function to replace the getResourceAsStream to not use the 
     * parent loader first also when the resourcename starts with the 
     * package name of this class.
     * 
     * @param name The resourcename
     * 
     * @return A inputstream if the resource is found or null.
     */
    private InputStream getLocalResourceAsStream( String name )
    {
    	// Look for the resource in each jar of our repository.
    	InputStream is = null;
    	
    	// Jars are tried in search-path order, and the first jar holding the entry wins.
    	for ( int i = 0 ; i < getURLs().length ; i++ )
    	{    				
    		JarURLConnection juc = null;
    		try
    		{
    			// Every path entry is treated as a jar, for example "file:/a/app.jar" with
    			// "x/y.txt" gives "jar:file:/a/app.jar!/x/y.txt". A missing entry shows up as an
    			// IOException and moves on to the next jar.
    			URL u = new URL("jar:"+getURLs()[i].toExternalForm()+"!/"+name);   			
    			juc = ( JarURLConnection ) u.openConnection();
    			is = juc.getInputStream();
    			return is;
    		}
    		catch( IOException e )
    		{
    			// Not found in this jar, try the next one
    		}
    	}
    	
    	// No jar on the path holds the entry.
    	return null;
    }
}
