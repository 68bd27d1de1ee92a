package se.elnolia.security.starter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.EmasUtilities;

/**This class is used to load and store 
 * ConnInfo objects that contain the port where the
 * server is listening. It is created (if not created
 * before) to make sure both server and starter picks
 * up that same port file.
 */
public class ConnInfoHandler
{
    /** A logger available for all classes */
    private static Logger logger = Log.getLogger(Server.class.getName());

    /**
     * Set by prepareForWrite and only used in the tampering message of getPort.
     */
    private String networkElement;

    /** A list of the path elements */
    File[] dirs_file = null;

    // -- Store port part ----

    /** The singleton instance */
    static ConnInfoHandler theInstance = null;

    /** The port to store */
    private int port;

    /** Add method to be able to reset this instance */
    public static synchronized void resetInstance()
    {
        // The next getInstance returns a new handler with no paths, so init has to be called again
        // before use.
        theInstance = null;
    }

    /** Labeled as private to create a singleton */
    private ConnInfoHandler()
    {
    }

    /** Returns the singleton instance, creating it if needed */
    public static synchronized ConnInfoHandler getInstance()
    {
        if (theInstance == null) 
        {
            theInstance = new ConnInfoHandler();
        }
        return theInstance;
    }

    /**
     * Must run before the other methods. For secret_dirs {"a","b"}, root "/r" and element "X" the
     * array is [0] "/r/a/b/.portinfoX", [1] "/r/a/b", [2] "/r/a", [3] "/r/". So index 0 is the
     * file, index 1 the deepest directory, and the last index the root. With no secret_dirs the
     * array holds only the file and the root.
     */
    public synchronized void init( String secret_dirs[], String root_dn, String networkElement )
    {
        int nr = secret_dirs.length;

        // Initialize the array with all the directories on the path to the file
        dirs_file = new File[ nr + 2 ];

        // append changes crt_dir in place, so each entry extends the previous path.
        StringBuffer crt_dir = new StringBuffer( root_dn );

        // Hold the base directory for the launcher (to create it initially)
        dirs_file[ nr + 1 ] = new File( crt_dir.toString() +  File.separator );

        // Init all the directories from the end towards the beginning
        for ( int cnt = nr; cnt > 0 ; cnt-- )
        {
            // The secret_dirs index runs forward while cnt runs down, which puts deeper
            // directories at lower indexes.
            crt_dir = crt_dir.append( File.separator+secret_dirs[ nr-cnt ] );
            dirs_file[ cnt ] = new File( crt_dir.toString() );
        }

        // Init the last entry, the file
        dirs_file[ 0 ] = new File( crt_dir.append( File.separator + ".portinfo" + networkElement ).toString() );
    }

    public synchronized void prepareForWrite( String secret_dirs[], String root_dn, String networkElement )
    {
        try
        {
            // Index 1 is the deepest directory, so mkdirs also creates every directory above it.
            if( !dirs_file[ 1 ].exists() )
            {
                dirs_file[ 1 ].mkdirs();
            }
        }
        catch( SecurityException e )
        {
            logger.warning( "Could not create base directory for .launcher files" );
        }
        
        this.networkElement = networkElement;        
        
        // Restrict the access rights of every directory on the path.
        for ( int i = 1 ; i < dirs_file.length ; i++ )
        {
            try
            {
                String[] chmod_command = { "chmod", "700", dirs_file[ i ].getAbsolutePath() };
                
               // Skipped on Windows. A failed chmod is only logged, so preparation still
               // completes.
               if( !EmasUtilities.runningOnWindows() )
                {
                    Process pr = Runtime.getRuntime().exec( chmod_command );
                    pr.waitFor();
                }
            }
            catch ( IOException e )
            {
                logger.warning( stackToString( e ) );                
            }
            catch( InterruptedException ie )
            {
                logger.warning( stackToString( ie ) );                
            }
        }
    }
    
    
    /** Helper method to convert a Exception to a String.
     * 
     * @param e  The exception to convert
     * 
     * @return  e printstacktrack as a String
     */
    private String stackToString( Exception e )
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(buffer,true);
        e.printStackTrace(writer);
        String returnValue = buffer.toString();
        writer.close();
        return returnValue;    
    }
    
    
    /**  Protect a file with chmod 600 before saving to it */
    private void setFileProtected()
    {   
        try
        {
            // Called from setPort after the output stream has created the file, so the file exists
            // when chmod runs.
            if( !EmasUtilities.runningOnWindows() && dirs_file[ 0 ] != null )
            {                       
                    String chmod_command = "chmod 600 " + dirs_file[ 0 ].getAbsolutePath();
                    
                    Process pr = Runtime.getRuntime().exec( chmod_command );
                    pr.waitFor();                
            }
        }
        catch ( IOException e )
        {
            logger.warning( stackToString( e ) );                
        }
        catch( InterruptedException ie )
        {
        }
    }
    
    /**  Require a file to be protected with chmod 600 before loading from it */
    private boolean isFileProtected()
    {
        try
        {
            if( !EmasUtilities.runningOnWindows() )
            {
                if( dirs_file != null )
                {
                    if( dirs_file[ 0 ] != null )
                    {
                        // On Windows no check is made and true is returned.
                        String[] ls_command = { "ls", "-l", dirs_file[ 0 ].getAbsolutePath() };
                    
                        Process pr = Runtime.getRuntime().exec( ls_command );
                        pr.waitFor();                
            
                        BufferedReader br = new BufferedReader(new InputStreamReader( pr.getInputStream() ) );
            
                        String fileInfo;
                        try
                        {
                            fileInfo = br.readLine();
                        }
                        finally
                        {
                            br.close();
                            pr.getErrorStream().close();
                            pr.getOutputStream().close();
                        }
            
                        // The file is not protected!!!!
                        if( fileInfo == null ) return false;
            
                        // The first token of the listing holds the mode, for example "-rw-------".
                        int space = fileInfo.indexOf( " " ); 
            
                        if ( space == -1 ) return false;
            
                        // Check the first string (access rights) and if it is not OK return false
                        String rights = fileInfo.substring( 0 , space );

                        // The owner should have read and write access
                        if( !rights.startsWith( "-rw-" )) return false;

                        // Strip rights for owner and make sure all other rights are restricted
                        String others = rights.substring( "-rw-".length() );

                        // For "-rw-------" the rest is "------". Any r, w or x there means group
                        // or others have access.
                        if( others.indexOf( "r" ) != -1 || others.indexOf( "w" ) != -1 || others.indexOf( "x" ) != -1 ) 
                        {
                            logger.severe( "File tampered" );
                            return false;
                        }

                        // OK the file is correct lets make sure all directories are correct.
                        for ( int i = 1 ; i < dirs_file.length ; i++ )
                        {
                            // Every directory up to and including the root must also pass the
                            // check.
                            if( dirs_file[ i ] == null ) return false;
                                
                            // Check rights on the entire path to store this file and any file 
                            // needed to avoid symlink attacs as well
                            String[] ls_command1 = { "ls", "-ld", dirs_file[ i ].getAbsolutePath() };
                                                    
                            Process pr1 = Runtime.getRuntime().exec( ls_command1 );

                            pr1.waitFor();                

                            BufferedReader br1 = new BufferedReader(new InputStreamReader( pr1.getInputStream() ) );
                            
                            String dirInfo;
                            try
                            {
                                dirInfo = br1.readLine();
                            }
                            finally
                            {
                                br1.close();
                                pr1.getErrorStream().close();
                                pr1.getOutputStream().close();
                            }
                            
                            // The path does not exist!!!!
                            if( dirInfo == null ) return false;                            
                            
                            int space1 = dirInfo.indexOf( " " ); 
                            
                            if ( space1 == -1 ) return false;
                            
                            String rights1 = dirInfo.substring( 0 , space1 );
                            
                            logger.fine( "Ran ls -ld on " + dirs_file[ i ].getAbsolutePath() + " and got the result " 
                                    + dirInfo );
                            
                            // Need at least read write and execute to be able to load file owned by us
                            if( !rights1.startsWith( "drwx" )) return false;
                            // For "drwx------" the rest is "------".
                            String others1 = rights1.substring( "drwx".length() );
                            
                            // Rights are wrong another user can read or write to the file
                            if( others1.indexOf( "r" ) != -1 || others1.indexOf( "w" ) != -1 || others1.indexOf( "x" ) != -1 ) 
                            {
                                logger.severe( "the directory " + dirs_file[ i ].getAbsolutePath() + " tampered" );
                                return false;
                            }
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            // Reached on Windows, or when the file and every directory passed.
            return true;
        }
        catch ( Exception e )
        {
            // Any failure while running or reading a command counts as unprotected.
            logger.warning( stackToString( e ) );                
            return false;
        }
    }    
    
    /** Set the port value to store.
     * @param port
     */
    public synchronized void setPortLocal( int port )
    {
        this.port = port;
    }
    
    /** Will load the ConnInfo file and return its port. Or return 
     * 0 if no such file exists.
     */
    public synchronized int getPort() throws IOException, ClassNotFoundException
    {
        int port = 0;
        try
        {
            // With no file there is no registered server, and 0 stands for no port.
            if( !dirs_file[ 0 ].exists() ) return 0;
            
            // The file is deleted first and then the directories from deepest to root. File.delete
            // removes only empty directories, so a directory that still holds other entries
            // remains.
            if( !isFileProtected() )
            {
                // Delete everything on the path
                if( dirs_file != null )
                {
                    for ( int i = 0 ; i < dirs_file.length ; i++ )
                    {
                        if( dirs_file[ i ] != null ) 
                            dirs_file[ i ].delete();
                    }
                }
                throw new IOException( "Elements on path to .portinfo" + networkElement + " file tampered, will not trust port information." );
            }
            FileInputStream fis = new FileInputStream( dirs_file[ 0 ] );
            try
            {
                ObjectInputStream ois = new ObjectInputStream( fis );
                Object o = ois.readObject();

                // Content that is not a ConnInfo gives port 0.
                if ( o instanceof ConnInfo )
                {
                    ConnInfo cinfo = (ConnInfo)o;
                    port = cinfo.getPort();
                }
                ois.close();
            }
            finally
            {
                fis.close();
            }
            return port;
        }
        catch( FileNotFoundException e )
        {
            // No port info exists so set it to 0
            return 0;
            // The problem may be that we don't have access rights 
        }
    }
    
    /** Will store the port in the .portinfo file
     */
    public synchronized void setPort()
    {
        try
        {
            if( dirs_file != null && dirs_file[ 0 ] != null )
            {
                // Creates or truncates the file before it is protected.
                FileOutputStream fos = new FileOutputStream( dirs_file[ 0 ] );
                try
                {
		            ObjectOutputStream oos = new ObjectOutputStream( fos );
                    // Runs before the ConnInfo is written, so the port is only written once the file
                    // mode is 600.
                    setFileProtected();
		            ConnInfo cinfo = new ConnInfo();
		            cinfo.setPort( port );    
		        
		            oos.writeObject( cinfo );
		            oos.flush();
                    oos.close();
                }
                finally
                {
		        fos.close();
                }
            }
        }
        catch ( FileNotFoundException e )
        {
            // Errors are only printed, so the caller cannot tell that the port was not stored.
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }
    
    /**Method to delete all information that 
     * a connection is registered.
     */
    public synchronized void deleteConnInfo()
    {
        // Delete the file if found
        if( dirs_file != null )
        {
            // Deletes the file and then the directories from deepest to root. Entries are cleared
            // so that toString reports null.
            for ( int i = 0 ; i < dirs_file.length ; i++ )
            {
                if( dirs_file[ i ] != null )
                {
					dirs_file[ i ].delete();
					dirs_file[ i ] = null;
				}
            }
        } 
        dirs_file = null;
        // After this, getInstance creates a new handler that needs init again.
        ConnInfoHandler.resetInstance();
    }
    
    @Override
    public String toString()
    {
        String string = "ConnInfoHandler : Stored to ";
        
        try
        {
            if( dirs_file != null && dirs_file[ 0 ] != null )
            {
                string += dirs_file[ 0 ];
                string += " - exists=";
                string += dirs_file[ 0 ].exists();
            }
            else
                string += "null"; 
        }
        catch ( Exception e )
        {
        }
        
        return string;
    }
}
