/*
 * Runs a shared-file challenge between two processes that called init with the same directory
 * prefix and element name. The serving side writes random bytes into a newly named file with
 * owner-only permissions and sends only the name's suffix over the object stream. It then waits
 * for a ready byte, deletes the file and compares the AuthSecret it receives byte by byte. The
 * connecting side sends an AuthRequest, rebuilds the same file name from the suffix, checks the
 * file's permissions and reads it. It then sends the ready byte and the secret, and succeeds only
 * on a Response with status 0.
 */
package se.elnolia.security.starter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.SecureRandom;

public class Authenticator  {

  final int MIN_LENGTH = 6;
  final int MAX_LENGTH = 25;

  private static Authenticator theInstance = null;
  private String filePath = null;
  private String networkElement = null;
  /**
   * Hex widths of the largest long and int, 16 and 8 characters, used to zero-pad the file name
   * suffix to a fixed length.
   */
  private static int LONG_SIZE = Long.toHexString(Long.MAX_VALUE).length();
  private static int INTEGER_SIZE = Integer.toHexString(Integer.MAX_VALUE).length();

  public static Authenticator getInstance() {
    if(theInstance == null) {
      theInstance = new Authenticator();
    }

    return theInstance;
  }

  /**
   * Both sides must call this with equal values first, since each builds the name by plain
   * concatenation: filePath + ".secret_string" + nwElement + suffix.
   */
  public void init(String fPath, String nwElement) {
    filePath = fPath;
    networkElement = nwElement;
  }

  private byte[] generateRandomString() {
    SecureRandom r = new SecureRandom();
    int length = r.nextInt();
    if(length < 0) {
      length = 0 - length;
    }

    // A non-negative value reduced modulo 19 falls in 0..18, so adding MIN_LENGTH gives 6 to 24
    // bytes.
    length = length % 19;
    length = MIN_LENGTH + length;

    byte[] stringBytes = new byte[length];

    for(int i = 0; i < length; i++) {
      stringBytes[i] = (byte)r.nextInt();
    }

    return stringBytes;
  }

  private boolean isProtected(String protectedString) {
    Process p;
    String res = null;
    BufferedReader processIn;
    try {
    	
    	// On other systems the permission check is skipped and the file is accepted.
    	if(System.getProperty("os.name").indexOf("Sun") == -1 && System.getProperty("os.name").indexOf("Linux") == -1)
    	    return true;
    	
        p = Runtime.getRuntime().exec(new String[] {"ls", "-l", protectedString});
        processIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
        res = processIn.readLine();
        processIn.close();
        p.getOutputStream().close();
        p.getErrorStream().close();
        try {
          p.waitFor();
        } catch(InterruptedException ie) {
        }
      if(res == null) {
        // Couldn't read the result.
        return false;
      }
      int splitPos = res.indexOf(" ");
      if(splitPos == -1) {
        // No space in the string means that we couldn't interpret
        // the result.
        return false;
      }

      String myPermissions = res.substring(0, splitPos);
      // Passes only owner read and write with nothing for group or others; the length limit allows
      // one marker character after the ten mode characters, e.g. "-rw-------+".
      if(myPermissions.startsWith("-rw-------") && myPermissions.length() <= 11) {
        return true;
      }

    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    return false;
  }

  private void setProtected(String protectedString) {
    try {
	  if(System.getProperty("os.name").indexOf("Sun") != -1 || System.getProperty("os.name").indexOf("Linux") != -1) {
    	Process process = Runtime.getRuntime().exec(new String[] {"chmod", "600", protectedString});
    	process.waitFor();
	  }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch(InterruptedException ie) {
    }
  }

  Response authenticateTheClient(ObjectOutputStream out,
				 ObjectInputStream in,
				 int tries) {
    // The suffix is the time and try count in hex, each left-padded with zeros; tries 3 gives
    // "00000003", so every suffix is 16 + 1 + 8 = 25 characters.
    String timePart = Long.toHexString(System.currentTimeMillis());
    String triesPart = Integer.toHexString(tries);

    // Padding...
    StringBuffer buffer = new StringBuffer(timePart);
    for(int i = timePart.length();i < LONG_SIZE; i ++) {
      buffer.insert(0, "0");
    }
    buffer.append(".");
    for(int i = triesPart.length();i < INTEGER_SIZE; i ++) {
      buffer.append("0");
    }
    buffer.append(triesPart);

    String randString = buffer.toString();
    String fileName = filePath + ".secret_string" + networkElement + randString;
    Response resp = new Response(1,"Authentication failed; connection refused");

    try {
      File secretFile = new File(fileName);
      FileOutputStream secretFileStream = null;
      secretFileStream = new FileOutputStream(secretFile);

      // Permissions are narrowed after the file is created but before the secret is written into
      // it.
      setProtected(fileName);
      
      byte[] secretBytes = generateRandomString();
      secretFileStream.write(secretBytes);
      secretFileStream.close();

      out.writeObject(randString);
      out.flush();

      // Wait up to two seconds for the client's ready byte
      int i = 0;
      // Polls 100 times at 20 ms, about two seconds, for the byte the client sends after reading
      // the file; on timeout, finally still removes the file.
      while(i < 100) {
        if(in.available() >= 1) {
          in.read();
          break;
        } 
        try {
          Thread.sleep(20);
        } catch(InterruptedException ie) {
        }
        i = i + 1;
      }

      if(i >= 100) { 
        return resp;
      }

      // We got some bytes, let's assume that they are from the
      // client.

      Object okDisc = null;
      // The ready byte means the client has already read the file, so it can be removed before the
      // secret is read.
      secretFile.delete();


      okDisc = in.readObject();

      if(okDisc instanceof AuthSecret) {
        byte[] ds = ((AuthSecret)okDisc).getSecret();

        if(ds.length == secretBytes.length) {
          for(i = 0; i < secretBytes.length; i ++) {
            if(ds[i] != secretBytes[i]) {
       	      return resp;
            }
          }
          resp.setStatus(0);
          resp.setMsg("OK");
          return resp;
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    } finally {
      new File(fileName).delete();
    }

    return resp;
  }

  boolean authenticateTowardsServer(Socket client,
				    ObjectInputStream in,
				    ObjectOutputStream out) {

    byte[] secret = null;
    try {
      out.writeObject(new AuthRequest(System.getProperty("user.name") 
				      + "@" + client.getLocalPort()));
      out.flush();

      Object o = in.readObject();

      if(o instanceof String) {
        // A suffix holding a path separator is refused, so the rebuilt name stays in the directory
        // given by filePath.
        if(((String)o).indexOf('/') != -1 ||
           ((String)o).indexOf(File.separatorChar) != -1) {
          return false;
        }
        FileInputStream secretFileStream = null;
        File secretFile = null;
    
        String fileName = filePath + ".secret_string" + networkElement + 
                          (String)o;
        secretFile = new File(fileName);

        // A file with wider permissions is deleted and authentication fails.
        if(!isProtected(fileName)) {
          secretFile.delete();
          return false;
        }

        secretFileStream = new FileInputStream(secretFile);
        secret = new byte[secretFileStream.available()];
        secretFileStream.read(secret);
        secretFileStream.close();

        // This is the ready byte the server polls for; it must come after the file read, because
        // the server deletes the file once the byte arrives.
        out.write(0);
        out.flush();

        out.writeObject(new AuthSecret(secret));
        out.flush();

        o = in.readObject();

        if(o instanceof Response) {
          if(((Response)o).getStatus() != 0) {
	    return false;
          }
          return true;
        }
      }
    } catch (IOException re) {
      re.printStackTrace();
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    }
    return false;
  }
  
  
}
