package se.elnolia.security.starter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

/**
 * This class has all knowledge on how the file with connection info is
 * stored. The client doesn't know anything, so if we change the way this
 * is stored one only need to update this class.
 */
public class ConnInfoHandler {

  private String path;
  private String networkElement;
  private static Logger logger = Log.getLogger(Server.class.getName());
  File[] dirs_file = null;
  static ConnInfoHandler theInstance = null;

  private int port;
  
  public static void resetInstance() {
    theInstance = null;
  }

  private ConnInfoHandler() {
  }

  /**
   * Access the ConnInfoHandler instance, creating it on first use.
   */


  public static ConnInfoHandler getInstance() {
    if(theInstance == null) {
      theInstance = new ConnInfoHandler();
    }

    return theInstance;
  }

  // path MUST point out a directory
  public synchronized void init(String menes[], String homePath, String nwElement) {
    int olen = menes.length;
    dirs_file = new File[olen + 2];
    
    StringBuffer dirname = new StringBuffer(homePath);
    dirs_file[olen + 1] = new File(dirname.toString()+ File.separator);
    
    for(int i = olen; i > 0; i--)
    	dirs_file[i] = new File((dirname.append(File.separator)).append(menes[olen - i]).toString());
    
    dirs_file[0] = new File((dirname.append(File.separator)).append(".portinfo" + nwElement).toString());
  }
  
  //path MUST point out a directory
  public synchronized void prepareForWrite(String menes[], String pt, String nwElement) {
	  
	  // Base dir
	  try{
		  if(!dirs_file[1].exists())
			  dirs_file[1].mkdirs(); 
		} catch (SecurityException se){
			System.out.println("Could not create base directory for .launcher files");		
		}
		
	  this.networkElement = nwElement;
	  
	  for(int i = 1; i < dirs_file.length; i++){
		  try{
		  	  String[] strPerm = {"chmod", "700", dirs_file[i].getAbsolutePath()};  
			  if(System.getProperty("os.name").indexOf("Sun") != -1 || System.getProperty("os.name").indexOf("Linux") != -1){
		   	      Process p = Runtime.getRuntime().exec(strPerm);
		   	      p.waitFor();
			  }	  
		  }catch(IOException ie){
			ie.printStackTrace();  
		  }catch(InterruptedException ie2){
			ie2.printStackTrace();  
		  }
	  }	  
  }

  private void setFileProtected() {
    try {
      if(System.getProperty("os.name").indexOf("Sun") != -1 || System.getProperty("os.name").indexOf("Linux") != -1 ) {
    	if(dirs_file[0] != null) {
    		String[] strPerm = {"chmod", "600", dirs_file[0].getAbsolutePath()};
            Process process = Runtime.getRuntime().exec(strPerm);
            process.waitFor();
    	}
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch(InterruptedException ie) {
    }
  }

  /*
   * Checks that the .portinfo file and every directory on its path are
   * accessible only by the owner.
   * Always returns true on platforms other than Solaris and Linux.
   * */
  private boolean isFileProtected() {

	try{
		    String result = null;
		    BufferedReader brResult;
		    String[] strPerm;
		    
	    	if(System.getProperty("os.name").indexOf("Sun") == -1 && System.getProperty("os.name").indexOf("Linux") == -1 )
	    		return true;
	    	
		    if(dirs_file == null) return false;
		    if(dirs_file[0] == null) return false;
		    
		        strPerm = new String[] {"ls", "-l", dirs_file[0].getAbsolutePath()};
		        Process p = Runtime.getRuntime().exec(strPerm);
		        p.waitFor();
		        brResult = new BufferedReader(new InputStreamReader(p.getInputStream()));
		        if(brResult == null){
		            // Couldn't read the result.
		            return false;
		        }
	
		        result = brResult.readLine();
		        if(result == null)
			            return false;
		      
		        int splitPos = result.indexOf(" ");

		        if(splitPos == -1) {
		        	// No space in the string means that we couldn't interpret	// the result.
		        	return false;
		        }

		        
		        String prot = result.substring(0, splitPos);
		        
		        //check did we at all have rights to read and write our file
		        if(!prot.startsWith("-rw-"))
		            return false;
		        //jump over owner specification and check second and thierd place
		        prot = prot.substring("-rw-".length());
		        if(prot.indexOf("r") != -1 || prot.indexOf("w") != -1 || prot.indexOf("x") != -1) {
		            logger.severe("File tampered");
		            return false;
		        }
		        
		        //check permission on each path
		        for(int i = 1; i < dirs_file.length; i ++) {
		        	// catch attempt to pass directory list that has defect
		            if(dirs_file[i] == null)return false;
		            strPerm = new String[] {"ls", "-ld", dirs_file[i].getAbsolutePath()};
		            p = Runtime.getRuntime().exec(strPerm);
		            p.waitFor();
		            brResult = new BufferedReader(new InputStreamReader(p.getInputStream()));
		            
		            result = brResult.readLine();
			        if(result == null)
			            return false;
			      
			        splitPos = result.indexOf(" ");

			        if(splitPos == -1) {
			        	// No space in the string means that we couldn't interpret	// the result.
			        	return false;
			        }
		            
		        	prot = result.substring(0, splitPos);
		            
		            // debug 
		            logger.fine("Ran ls -ld on " + dirs_file[i].getAbsolutePath() + " and got the result " + result);          

		            if(!prot.startsWith("drwx"))
		            	return false;
		            
		            prot = prot.substring("drwx".length());
		            if(prot.indexOf("r") != -1 || prot.indexOf("w") != -1 || prot.indexOf("x") != -1){
		            	logger.severe("the directory " + dirs_file[i].getAbsolutePath() + " tampered");
		            	return false;
		            }
		            
		        }
		        
		    return true;
	}catch(Exception e){
		e.printStackTrace();
	    return false;
	}
  }

  public synchronized void setPortLocal(int p) {
    port = p;
  }

  public synchronized int getPort() throws IOException, 
				              ClassNotFoundException {
    FileInputStream fos = null;
    ObjectInputStream ois = null;
    int portHolder = 0;

    try {
      if(!dirs_file[0].exists()) {
        // Nothing is written in the directory. Return 0
        return 0;
      }

      if(!isFileProtected()) {
  	    /**
	     * The file is not protected. Delete it and the directories
	     * on its path.
	     */
	    if(dirs_file != null) {
	      for(int i = 0; i < dirs_file.length; i ++) {
	    	if(dirs_file[i] != null)
	    		dirs_file[i].delete();
	      }
	    }
	    
        throw new IOException("Elements on path to .portinfo" + networkElement +
			              " file tampered, will not trust port information."); 

      }

	  fos = new FileInputStream(dirs_file[0]);
  	  ois = new ObjectInputStream(fos);
      Object obj = ois.readObject();
      if(obj instanceof ConnInfo) {
        portHolder = ((ConnInfo)obj).getPort();
      } 
    } catch (FileNotFoundException fne) {
      return 0;
    } finally {
      if(ois != null) ois.close();
      if(fos != null) fos.close();
    }
    return portHolder;
  }
  
  public synchronized void setPort() {
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;

    try {
      if(dirs_file != null && dirs_file[0] != null) {
    	 fos = new FileOutputStream(dirs_file[0]);
         oos = new ObjectOutputStream(fos);
         setFileProtected();
 
         ConnInfo info = new ConnInfo();
         info.setPort(port);
         oos.writeObject(info);
         oos.flush();
      }
    } catch (FileNotFoundException fne) {
      fne.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } finally {
      try {
        if(oos != null) oos.close();
        if(fos != null) fos.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }
  
  public synchronized void deleteConnInfo() {
    if(dirs_file != null) {
      for(int i = 0; i < dirs_file.length; i ++) {
		if(dirs_file[i] != null) {
		  dirs_file[i].delete();
		  dirs_file[i] = null;
		}
	  }
    }
    dirs_file = null;
    resetInstance();
  }
}
