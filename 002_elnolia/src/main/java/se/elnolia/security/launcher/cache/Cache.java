package se.elnolia.security.launcher.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ApplicationCacheInterface;
import se.elnolia.security.launcher.ApplicationConfiguration;
import se.elnolia.security.launcher.ApplicationFileInterface;
import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.Revision;
import se.elnolia.security.launcher.VersionException;
import se.elnolia.security.launcher.download.DownloadException;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.FileNotFoundException;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

public class Cache {

    private static Logger logger = Log.getLogger(Cache.class.getName());
    
    public static final String firstLauncherCxc = "CXC1721561";
    /**
     * These are compared, as exact strings, with the first number of a revision of
     * firstLauncherCxc.
     */
    public static final String[] listOfOldReleasedLaunchersNotToUse = {"1","2","3","4","60","61","70","71","72","73","74","75","76","77"};

    private JarFileVerifier jarFileVerifier = null;
    private PropertyManager pm;
    private DownloadListener downloadListener;
    private DownloadManager downloadManager;
    private VerifyListener verifyListener;
    private SWServerList swServerList;

    public Cache(DownloadListener dl, VerifyListener vl, PropertyManager pm) {
        this.pm = pm;
        this.verifyListener = vl;
        // Each Cache has its own download manager and SW server list, so quarantined servers are
        // tracked per instance.
        this.downloadManager = new DownloadManager();
        this.downloadListener = dl;
        swServerList = new SWServerList(pm);
    }


    /**
     * This method will supply the file described by af.
     * It will first look if the file can be found in the cache. If it
     * can not it will look for the file on each of the SW servers in the swServerList,
     * and finally download it from the node.
     * When the file is found an instance of a cachedFile is returned pointing to
     * the file in the cache. For SW servers alternative paths and file names are possible 
     * when getting the files.
     *
     * @param af the file do be retreived (which does not have to be present localy or on
     *                  the SW servers. It will try to retreive it if it is not localy present)
     * @param source the URL where the file can be downloaded
     * @param explicitPath if true - Use the path from source URL to directly download the file
     *                     if false - Get the path information from the application file. 
     * @return A CachedFile from which the file can be retreived via a
     *         fileInputStream.
     * @throws CacheException
     * @throws VerifyException 
     */
    public CachedFile getFile(ApplicationFileInterface af, URL source, boolean explicitPath)           
            throws VerifyException, CacheException {

        String reqCxc = af.getProductNumber();
        String reqRev = af.getRevision();
        logger.fine("Requested file " + af.getName() + " with productnumber " + reqCxc + " and revision: " + reqRev );  
        boolean requiredRevIsOldVersion = isLauncherOldVersion(reqCxc, reqRev);
        // An old launcher revision is never fetched if the running launcher can describe itself;
        // the jar that holds this code is returned instead. Any failure falls through to the
        // normal cache and download path for the requested revision.
        if (requiredRevIsOldVersion) {
            // do not complain but continue.
            logger.fine("Required launcher revision is old. Will return CachedFile for executing jar file instead.");
            try {
                CachedFile thisLauncherCachedFile = getCachedFileForExecutingLauncher();
                return thisLauncherCachedFile;
            } catch (Exception ex) {
                logger.warning("Detected use of old launcher. Tried to " +
                                " get manifest data from executing launcher instead. Failed. " +
                                "Will continue with a try to use the old launcher." 
                                + ex.getMessage());
            }
            // continue and use the old launcher
        }


        try {
            logger.fine("Getting file " + af.getName() + " with productnumber " 
                        + af.getProductNumber() + " and revision: "
                        + af.getRevision() );   
            // Return a CachedFile pointing to the file in the cache
            CachedFile cf = getCachedFile(af);
            logger.fine("File " + af.getName() + " already in the cache.");
            return cf;
            
        } catch (CachedFileNotFoundException e) {
             // the file is not in the cache and has to be downloaded.
            logger.fine("File " + af.getName() + " not in the cache so it has to be downloaded.");
            
        } catch (CacheAccessException cae1) {
            // File in local cache - but with wrong access rights. Try to delete it.
            logger.fine("File " + getCacheFilePathPreferred(af) + " exists in the cache but with wrong file access." +
                        " It will be deleted.");
            // The unreadable cache copy is removed so the download below can recreate it. If it
            // cannot be removed, no download is tried and the user must fix the access rights.
            try {
                deleteFileWithAccessRightProblems(af);
            } catch (CacheAccessException cae2) {
                String message = "The file " + getCacheFilePathPreferred(af) + 
                                 " has not neccessary read access. "  +
                                 "An attempt to delete the file failed. " +
                                 "The delete was done with the intention to force a new download of the file from the node, " +
                                 "You must modify the file access manually and set read access for all users. ";
                logger.warning(message + cae2.getMessage());
                throw new CacheException(message, cae2);
            }
        }


        // With explicitPath, the path is taken from source; otherwise it is the file path of the
        // application file plus its name.
        String path;
        if (!explicitPath) {
            // Try the file from a (SW server (if entries found) or from node (if not found))
            path = getRemoteFilePath(af);
        } else {
            path = source.getPath();
        }

        URL nodeUrl;
        try {
            // new URL(source, path) resolves the path against source. An absolute path replaces
            // the path of source and keeps its protocol, host and port.
            nodeUrl = new URL(source, path);
        } catch (MalformedURLException e) {
            throw new CacheException(Localizer.getString("download_from_ill_url")
                                     + " Directory=" + path + " on host=" 
                                     + source.toExternalForm(), e);
        }
        try {
            // SW servers are tried before the node. Their CacheException is swallowed so the node
            // stays the fallback. A malformed URL is only logged.
            return getFileFromSwServers(af, new URL(source, path));
        } catch (CacheException e) 
        {
            // Not found on any SW server; we will have to download from node.
        } catch (MalformedURLException e) 
        {
            logger.warning("Could not create SW server address.");
        }

        try {
            // When no SW servers (or not able to download from SW Servers), we download from node.
            return getJarFileFromURL(af, nodeUrl);

        } catch (VerifyException ve) {
            
            String message = "Problems during verification of " + getCacheFilePathPreferred(af) + " by \"launcher.jar\".";
            logger.warning(message + ve.getMessage());
            throw new VerifyException( message + "\n" + ve.getMessage(), ve);    

        } catch (CacheException ce) {
            
            String message = "Problems during download of the file " + getCacheFilePathPreferred(af) + ". ";
            logger.warning(message + ce.getMessage());
            throw new CacheException(message, ce);            

        } catch (IOException e) {

            String message = Localizer.getString("could_not_get_file") + " " + getCacheFilePathPreferred(af) 
                            + " due to an IO Error. ";
            logger.warning(message + e.getMessage());
            throw new CacheException(message, e); 
        }

    } 

    /**
     * Will check with list of known launchers and see if the given jar file is an older version.
     * There is a list of old jars not allowed to use.
     * Returns false when the CXC is not the first launcher CXC or the revision is not in the list,
     * since we can not guess how an unknown revision numbering may look like.
     * @param reqCxc
     * @param reqRev
     * @return true if the launcher revision requested is an old version.
     */
    private boolean isLauncherOldVersion(String reqCxc, String reqRev) {
        boolean requiredRevIsOldVersion = false;
        if (reqCxc.equalsIgnoreCase(firstLauncherCxc)) {
            logger.fine("Required CXC is the CXC1721561");
            // Get a table of revisions in case of revision string is like "99R6C"
            String revStr =   reqRev.trim();
            
            // Splitting on letters isolates the numeric parts of the revision. "99R6C" gives
            // ["99", "6"], and "R6C" gives ["", "6"], which is why empty leading parts are skipped
            // below.
            String[] numberStrs = revStr.split("[a-zA-Z]");
            if (numberStrs != null && numberStrs.length > 0) {
                String firstNumberS = "";
                for (int i=0; i< numberStrs.length; i++) {
                    // Find first non-empty string
                    firstNumberS = numberStrs[i].trim();
                    if (firstNumberS.length() > 0) {
                        break;
                    }
                }
                // checking if the first number of this rev is in listOfOldReleasedLaunchersNotToUse.
                for (int i=0; i<listOfOldReleasedLaunchersNotToUse.length; i++) {
                    String thisVersion = listOfOldReleasedLaunchersNotToUse[i];
                    // Only the first numeric part is compared, as an exact string. "01" does not
                    // match "1", and a revision made only of letters leaves firstNumberS empty,
                    // which matches no entry.
                    if (thisVersion.equalsIgnoreCase(firstNumberS)) {
                        requiredRevIsOldVersion = true;
                        logger.fine("Found out that required launcher revision is an old one. (" + firstNumberS + ")");
                        break;
                    }
                }
            }
        }
        return requiredRevIsOldVersion;
    }

    private void deleteFileWithAccessRightProblems(ApplicationFileInterface af) throws CacheAccessException {
        
        String cacheFileName = getCacheFilePathPreferred(af);
        File file = new File(cacheFileName);
        try {
            boolean deleted = file.delete();
            if (!deleted) {
                String message = "Can not delete " + cacheFileName + " which has incorrect access permissions. " +
                                 "The file must have read permissions for all users." ; 
                logger.warning(message);
                throw new CacheAccessException(message);
            }
            logger.info("The file " + cacheFileName + " has been deleted.");
        } catch (SecurityException se1) {
            String message = "Can not delete " + cacheFileName + " which has incorrect access permissions. " +
            "The file must have read permissions for all users. " +
            "A SecurityException occurred when trying to delete the file. " ; 
            logger.warning(message + se1.getMessage());
            throw new CacheAccessException(message, se1);
        }
    }


    public CachedFile getFileFromSwServers(ApplicationFileInterface af, URL source) throws CacheException {
        logger.fine("SW server URL is " + source.toExternalForm());
        
        // The list is read for this source before it is asked for, so the servers returned belong
        // to that URL.
        swServerList.readSWServerList(source);
        String[] serverlist = swServerList.getSWServerList(source);
        
        logger.fine("SW servers: " + Arrays.asList(serverlist).toString());
        for (int i = 0; i < serverlist.length; i++) {
            String server = serverlist[i];
            try {
                // Null and empty entries are skipped without any attempt.
                if (!(server == null) && !(server.equals(""))) {
                    // The preferred path and name are tried first. A FileNotFoundException moves
                    // on to the alternative. Any other IOException also quarantines the server,
                    // but the alternative is still tried on it.
                    try {
                        // First try the preferred file path / file name.
                        URL swURL = new URL(server + getSWServerFilePath(af, server, true));
                        CachedFile result = getJarFileFromSwServer(af, swURL);
                        logger.fine("Downloaded from SW server: " + server + " (file name: " + af.getName() 
                                     + ")" );
                        return result;
                    } catch (FileNotFoundException e) {
                        //Try with non preffered file path / file name

                    } catch (IOException e) {
                        logger.warning("Could not fetch file from SW server. Please check your configuration."); 
                        logger.warning("The exception when getting file from sw server was: " + e.getMessage()
                                       + "\n Caused by: " + e.getCause());
                        swServerList.quarantineSWServer(server);
                        // Try with non preferred path / file name.
                    }
                    // Now try the alternative file path / file name (this won't be used unless not found or problems with the preferred file path / file name.
                    try {
                        URL swURL = new URL(server + getSWServerFilePath(af, server, false));
                        CachedFile result = getJarFileFromSwServer(af, swURL);
                        logger.fine("Downloaded from SW server: " + server + " (file name: " + af.getName() 
                                     + ")" );
                        return result;
                    } catch (FileNotFoundException e) {
                        //Try with next server
                    } catch (IOException e) {
                        logger.warning("Could not fetch file from SW server. Please check your configuration.");
                        swServerList.quarantineSWServer(server);
                        //Try with next server
                    }
                }
            } catch (CacheException e) {
                logger.fine("This URL was not found when iterating SW servers: " + server);
            }
        }

        // This is reached when every entry failed or was empty, including when the list has no
        // entries. getFile treats it as the signal to download from the node.
        throw new CacheException("Could not find the file on any software server. " +
                "This could mean that the servers are not connectable, " +
                "or that the file is not present");
    }

    /**
     * Downloads from a SW server URL. An IO problem during the download is thrown as that
     * IOException, so the caller can try the alternative path and quarantine the server.
     */
    private CachedFile getJarFileFromSwServer(ApplicationFileInterface af, URL swURL) throws CacheException, IOException {
        try {
            return getJarFileFromURL(af, swURL);
        } catch (CacheException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Takes an ApplicationFileInterface and returns a CachedFile if the file
     * could be found in the cache. If not a CachedFileNotFoundException is thrown.
     * Also throws a CacheAccessException if the file can not be read by the user (no access rights).
     * 
     * @param af
     * @return a CachedFile object.
     * @throws CacheException
     * @throws CacheAccessException in case the user does not have read access
     * @throws CachedFileNotFoundException if the file is not present in the cache
     */
    private CachedFile getCachedFile(ApplicationFileInterface af) throws CacheException, CacheAccessException, CachedFileNotFoundException {

        String cacheFileName = getCacheFilePathPreferred(af);
        File file = new File(cacheFileName);
        
        try {
            // A missing file and an unreadable file raise different exceptions. getFile downloads
            // on the first and deletes the file on the second.
            if (!file.exists()) {
                file = null;
                String message = "File " + cacheFileName + " does not exist in the cache";
                logger.fine(message);
                throw new CachedFileNotFoundException(message);
            } else if (!file.canRead()) {

                String operatingSystem = System.getProperty("os.name");
                logger.warning(operatingSystem + " Could not read the file: " + cacheFileName);
                throw new CacheAccessException(cacheFileName + " has not got the necessary read permission.");

            }
        } catch (SecurityException secEx)
        {
            String message = cacheFileName + " has not got the necessary read permissions. " +
            		         "SecurityException when accessing the file. ";
            logger.warning(message + secEx.getMessage());
            throw new CacheAccessException(message, secEx);
        }
        CachedJarFile cf = new CachedJarFile(cacheFileName, false);        
        return cf;
    }
   
    /**
     * Downloads the file described by af from the given URL into the cache.
     * If the file has been downloaded and verified a CachedFile is returned.
     *
     * @param af
     * @param source
     * @return
     * @throws VerifyException
     * @throws CacheException
     * @throws IOException
     */
    public CachedFile getJarFileFromURL( ApplicationFileInterface af, URL source) 
            throws VerifyException, CacheException, IOException {
        String cacheFileName = null;
        File tempFile = null;
        // action always holds the step in progress, so each error message names the step that
        // failed.
        String action = "";
        File file = null;
        try {
            // Calculate the filename in the cache from the 
            // ApplicationFileInterface file - file CXC & revision 
            // This will control that download file CXC and revision according to 
            // the manifest is the same as file CXC & revision in 
            // ApplicationFileInterface file.
            action  = "Calculating cache directory from ApplicationFileInterface";
            cacheFileName = getCacheFilePathPreferred(af);
            logger.finest("file name in cache: " + cacheFileName);
            logger.finest("file name remote: " + getRemoteFilePath(af));
            logger.finest("file CXC and version according to ApplicationFileInterface: " + 
                                af.getProductNumber() + " " + af.getRevision() );

            file = new File(cacheFileName);

            action = "Locating source URL for " + cacheFileName;
            if (source == null) {
                logger.warning("Source not specified.");
                throw new CacheException("Source not specified.");
            }

            action = "Creating the directories " + file.getParentFile() + " for the file " + af.getName();
            // mkdirs returns true only when it created a directory here. That flag alone decides
            // whether chmodCreated runs, so an existing directory keeps its permissions.
            boolean created = file.getParentFile().mkdirs();

            action = "Creating tempfile for " + af.getName();
            // The temporary file is created in the target's own directory so the later rename
            // stays inside one directory. The prefix is "tmp" and af.getName() is the suffix.
            // deleteOnExit covers a JVM exit before the rename or delete below.
            tempFile = File.createTempFile("tmp", af.getName(), file.getParentFile());
            tempFile.deleteOnExit();
            logger.finest("Tempfile: " + tempFile.getAbsolutePath());

            URL url = source;

            action = "Downloading from " + af.getName() + " to the temporary file " + tempFile.getName();
            downloadManager.downloadToFile(url, tempFile, downloadListener);

            // Verify download productnumber and revision (according to jar file attributes 
            // in manifest) versus ApplicationFileInterface.
            // Put this control here if something is wrong with downloaded jar file.
            action = "Verifying the productnumber and revision for " + tempFile.getAbsolutePath();
            CachedFile cf = new CachedJarFile(tempFile.getAbsolutePath(), true);
            // The manifest product number and revision must equal the requested ones before the
            // signature is checked. On a mismatch the temporary file is deleted and nothing gets
            // the cache name.
            if (!(cf.getAttributes().equals(af))) {
                deleteFileIfPossible(tempFile);
                String message = action + " Failed. " + "\nFound: " 
                                 + cf.getAttributes().getProductNumber() + " " 
                                 + cf.getAttributes().getRevision() 
                                 + ".\nExpected: " 
                                 + af.getProductNumber() + " " 
                                 + af.getRevision() + ". " 
                                 + tempFile.getName() + " was deleted.";
                throw new CacheException(message);
            }

            action = "Retrieval of the jar-file verifier for \"launcher.jar\"";
            JarFileVerifier vf = getJarFileVerifier();
            logger.fine(action + " succeded.");

            action = "Verifying the downloaded jarfile " + af.getName();
            // The signature is verified while the file still has its temporary name, so a jar that
            // fails verification is never placed under the cache file name.
            vf.verifyJarFile(tempFile, url);
            logger.fine(action + " succeded.");

            if (created) {
                action = "Modifing " + file.getAbsolutePath() + " parent directories";
                // The temporary file sits in the revision directory, so its parent and grandparent
                // are the revision and product number directories. Both get 775 so other users can
                // reach them.
                chmodCreated(tempFile);
                logger.fine(action + " succeded.");
            }

            // If the cache file already exists, the existing copy is kept and the newly verified
            // download is discarded.
            if (file.exists()) { 
                deleteFileIfPossible(tempFile);
            } else {

                action = "Renaming the tempfile " + tempFile.getName() + " to " + file.getName();
                if (!renameFile(tempFile, file)) { 
                    throw new CacheException(action + " failed."); 
                }

                logger.fine(action + " succeded.");
                action = "Setting read permission on " + file.getAbsolutePath();
                chmodFileForReading(file);
                logger.fine(action + " succeded.");
            }  
        } 

        catch (VerifyException ve) {
            deleteFileIfPossible(tempFile);
            String message = action + " failed.\n";

            logger.warning("Verify exception: " + message + 
                             ve.getStackTrace());

            throw new VerifyException(message, ve);
        } 

        catch (Exception e) {
            String fileInfo = fetchFileInfoIfPossible(tempFile);
            deleteFileIfPossible(tempFile);
            String message = action + " failed.\n" + fileInfo;
            logger.warning("Exception: " + message + 
                             e.getStackTrace());
            throw new CacheException(message, e);
        }

        // The result refers to the final cache name, never to the temporary file.
        CachedJarFile cachedFile = new CachedJarFile(cacheFileName, false);
        return cachedFile;
    }



    /**
     * Unix-like systems are detected case-sensitively by "Sun" or "Linux", Windows
     * case-insensitively by "win". An IOException replaces whatever information was gathered so
     * far.
     */
    private String fetchFileInfoIfPossible(File file) {
        String fileInfo = "";
        String OsName = System.getProperty("os.name");
        try { 
          if  (file != null && (OsName.indexOf("Sun") != -1 || OsName.indexOf("Linux") != -1 ) ) {
           
            fileInfo = runOsCommand("ls -l -d " + file.getAbsoluteFile() );
         
            fileInfo = fileInfo + runOsCommand("ls -l -d " + file.getParent()); 
   
            String []cmd = {"/bin/bash" ,"-c", "echo $USER"};
            fileInfo = fileInfo + runOsCommand(cmd); 
            
            cmd = new String[]{"/bin/bash" ,"-c", "echo $GROUP"};
            fileInfo = fileInfo + runOsCommand(cmd); 
         
          } else if (file != null && OsName.toLowerCase().indexOf("win") != -1)
          { 
              String []cmd  = {"cmd.exe", "/c", "dir \"" + file.getAbsoluteFile() + "\""};
              fileInfo = runOsCommand(cmd);   
          }
          else {
             if (file == null)
              fileInfo = "\nfile not found";
              fileInfo = fileInfo + "\nOsName: " + OsName;
          }
        } catch (IOException e) {
            fileInfo = "\nException  while retrieving file info: " + e.getMessage(); 
        }
        
        return fileInfo;
       
    }


    /**
     * The output starts with ">" and the command elements joined without spaces, then standard
     * output until end of stream. For example, {"/bin/bash", "-c", "echo $USER"} is shown as
     * ">/bin/bash-cecho $USER".
     */
    private String runOsCommand(String []cmd) throws IOException {
        String fileInfo = ">";
        String line="";
        Process pr = Runtime.getRuntime().exec(cmd);
        BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
           
        for(int i=0; i<cmd.length; i++)
            fileInfo = fileInfo + cmd[i];
        try {
            fileInfo = fileInfo + "\n"; 
            line = br.readLine();
        
            while (line != null) {
                fileInfo = fileInfo + line +  "\n";
                line = br.readLine();
            }
            return fileInfo;
        } finally {
            br.close();
            pr.getOutputStream().close();
            pr.getErrorStream().close();
            pr.destroy();
        }
       }
    
    /**
     * Runtime.exec(String) splits the command at whitespace, so a path that contains spaces
     * becomes several arguments.
     */
    private String runOsCommand(String cmd) throws IOException 
    {
        String fileInfo = ">";
        String line="";
        Process pr = Runtime.getRuntime().exec(cmd);
        BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
           
          fileInfo = fileInfo + cmd;
        try {

            fileInfo = fileInfo + "\n"; 
            line = br.readLine();
        
            while (line != null) {
                fileInfo = fileInfo + line +  "\n";
                line = br.readLine();
            }
            return fileInfo;
        } finally {
            br.close();
            pr.getOutputStream().close();
            pr.getErrorStream().close();
            pr.destroy();
        }
    }



    private void chmodFileForReading(File file) throws Exception {
        if (!EmasUtilities.runningOnWindows()) {
            logger.fine("Setting read access for file " + 
                            file.getAbsolutePath());
            Runtime rt = Runtime.getRuntime();  
            // Read access for all users lets other accounts use the shared cache file. On Windows
            // nothing is done.
            rt.exec(new String[] {"chmod", "a+r", file.toString()}); 
        }
    } 


    private void chmodCreated(File file) throws CacheAccessException {
        if (!EmasUtilities.runningOnWindows()) {
            Runtime rt = Runtime.getRuntime();  
            String parent = file.getParentFile().toString();
            String grandParent = file.getParentFile().getParentFile().toString();
            try {
                rt.exec(new String[] {"chmod", "775", grandParent});
                rt.exec(new String[] {"chmod", "775", parent}); 
            } catch (Exception e) {
                String message = "Could not do 'chmod 775' on " + parent + " or on " + grandParent + ". ";
                logger.warning(message + e.getMessage());
                throw new CacheAccessException(message, e); 
            }
        }
    }


    /**
     * This method is used for getting the configuration file.
     * It downloads the configuration file from the given URL.
     *
     * @param url with the adress where the file can be downlaoded
     * @return The contents of the file as a String
     * @throws VersionException
     * @throws CacheException
     */
    public String getConfigurationFileAsString(URL url) throws VersionException,
                                                               CacheException {
        logger.info("getConfigurationFileAsString: " + url.toString());
        logger.fine("url: " + url.toString());

        String fileAsString = "";
        try {
            fileAsString = downloadManager.downloadToString(url, downloadListener);
            logger.fine("DONE getConfigurationFileAsString");
        }
        catch (DownloadException e) { 
            // A DownloadException is reported as a VersionException; any other IOException is
            // reported as a CacheException.
            throw new VersionException("The configuration file " + url.getFile() + " could not be downloaded from the NE", e);
        }
        catch (IOException e) {
            logger.fine(e.getMessage());
            throw new CacheException("Failed to download configuration file",e);
        }
        return fileAsString;
    }

    /**
     * Method used for fetching all the files that the application needs from the cache, from one of the
     * SW servers or from the node.
     * Return value is an array holding the application files and the common application files.
     * @param applicationConfiguration ApplicationCacheInterface object
     * @return CachedApplication array  
     * @throws CacheException
     */
    public CachedApplication[] prepareApplication(ApplicationCacheInterface applicationConfiguration) throws CacheException {

        CachedApplication [] toReturn = new CachedApplication[2];
        CachedApplication application = new CachedApplication();         
        CachedApplication common_application = new CachedApplication();         
        Iterator it = applicationConfiguration.getApplicationFiles().iterator();
        ApplicationFileInterface file;
        Vector missing_files = new Vector();        
        while (it.hasNext()) {
            file = (ApplicationFileInterface) it.next();
            try {
                application.add(getFile(file, applicationConfiguration.getNEAddress(),false));
            }catch (DownloadException e) {
                missing_files.add(file.getName());
                logger.warning(e.getMessage());
            } 
        }

        StringBuffer exc_message = new StringBuffer("");
        // A single missing application file aborts the whole preparation; the names of all missing
        // files are listed in the message.
        if (!(missing_files.isEmpty()))    {
            exc_message.append(Localizer.getString("could_not_find_files")+ "; " + Localizer.getString("missing") + ": ");

            it = missing_files.iterator();

            if (it.hasNext()) {
                exc_message.append((String) it.next());
                while (it.hasNext())
                    exc_message.append(", " + (String) it.next());

            }
            throw new CacheException(exc_message.toString());
        }

        // try to retrive all common files
        Collection commonFiles = null;
        // getInterfaces lists only the interfaces this class declares directly. One inherited
        // through a superclass is not seen, and the common files then stay null.
        Class[] interf = (applicationConfiguration.getClass()).getInterfaces();
        for(int i=0;i<interf.length; i++){
            if (interf[i].getName().indexOf("ApplicationCacheInterface")!= -1) {
                try {
                    // getCommonApplicationFiles is called only when the interface found by name
                    // declares it. If it does not, an ApplicationConfiguration is checked on its
                    // own class instead.
                    interf[i].getMethod("getCommonApplicationFiles", (Class[]) null);
                    commonFiles = applicationConfiguration.getCommonApplicationFiles();
                    break;
                }catch (NoSuchMethodException nsme) {
                    if (applicationConfiguration instanceof ApplicationConfiguration) {
                        try {
                            applicationConfiguration.getClass().getMethod("getCommonApplicationFiles", (Class[]) null);
                            commonFiles = ((ApplicationConfiguration)applicationConfiguration).getCommonApplicationFiles();
                            break;
                        } catch (NoSuchMethodException nsme1) {
                            System.out.println("This should not happen! The class should have contained the method!!!");
                        }
                    }
                }
            }          
        }
        // Without common files the second returned entry is an empty CachedApplication.
        if (commonFiles!=null)  {
            it = commonFiles.iterator();
            missing_files.clear(); 
            while (it.hasNext()) {
                file = (ApplicationFileInterface)   it.next();
                try {
                    common_application.add(getFile(file, applicationConfiguration.getNEAddress(),false));
                }catch (DownloadException e) {
                    missing_files.addElement(file.getName());
                    logger.warning(e.getMessage());
                }  
            }
            if (!(missing_files.isEmpty()))    {
                exc_message.append(Localizer.getString("could_not_find_files")+ "; " + Localizer.getString("missing") + ": ");
                
                it = missing_files.iterator();
                
                if (it.hasNext()) {
                    exc_message.append((String) it.next());
                    while (it.hasNext())
                        exc_message.append(", " + (String) it.next());
                    
                }
                throw new CacheException(exc_message.toString());
                
            }
        }

        // Index 0 holds the application files and index 1 the common application files.
        toReturn[0] = application;
        toReturn[1] = common_application;
         return toReturn;
    }

    
/**
 * Get full path and file name in the cache of the given file.
 * Use preferred rewritten productNumber, revision and filename.
 * @param file
 * @return full path and file name in the cache (preferred rewritten).
 */
    private String getCacheFilePathPreferred(ApplicationFileInterface file) {
        String productNumber = file.getProductNumber();
        String revision = file.getRevision();
        String fileName = file.getName();
        return getFilePathInCache(productNumber, revision, fileName);
    }


    
    // Configuration files are not cached; always returns false.
    public boolean cacheConfigurationFile(String content,
                                          String productNumber,
                                          String revision,
                                          String fileName) {
        return false;
    }
    
    
    /**
     * A failed delete is ignored, and a null file is accepted, so error paths can call this
     * safely.
     */
    private void deleteFileIfPossible(File file)  {
        if (file != null) {    
            try { 
                file.delete();
            } catch (Exception e)     {
                logger.fine("Unexpected exception during delete file " + 
                            file.getAbsolutePath());
            }
        }
    }



    private String getSWServerFilePath(ApplicationFileInterface file, String server, boolean preferred) {

        String productNumber;
        String revision;
        String fileName;

        if (preferred) {
            try {
                productNumber = URLEncoder.encode(Revision.rewritePreferred(file.getProductNumber()),           "UTF-8");
                revision =      URLEncoder.encode(Revision.rewritePreferred(file.getRevision()),                "UTF-8");
                fileName =      URLEncoder.encode(Revision.rewritePreferred(file.getName()),                    "UTF-8");

            }catch (UnsupportedEncodingException e) {
                logger.info("URLEncoder did not recognize UTF-8. " + e);
                productNumber = Revision.rewritePreferred(file.getProductNumber());
                revision = Revision.rewritePreferred(file.getRevision());
                fileName = Revision.rewritePreferred(file.getName());
            }
        }else{
            try {
                productNumber = URLEncoder.encode(Revision.rewriteAlternative(file.getProductNumber()),         "UTF-8");
                revision =      URLEncoder.encode(Revision.rewriteAlternative(file.getRevision()),              "UTF-8");
                fileName =      URLEncoder.encode(Revision.rewriteAlternative(file.getName()),                  "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.info("URLEncoder did not recognize UTF-8: " + e);
                productNumber = Revision.rewriteAlternative(file.getProductNumber());
                revision = Revision.rewriteAlternative(file.getRevision());
                fileName = Revision.rewriteAlternative(file.getName());
            }
        }
        
        String separator = "/";
        String filePath = "";

        if (!server.endsWith(separator)) {
            filePath = separator;
        }
        return filePath + productNumber + separator + revision + separator + fileName;
    }



    /**
     * Product number and revision are rewritten with the preferred form, but the file name is not.
     * With directory "/c", the result is "/c/P/R/a.jar".
     */
    private String getFilePathInCache(String productNumber, String revision, String fileName) {
        String dir = pm.getString("se.elnolia.security.launcher.cachedirname", true);
        String separator = System.getProperty("file.separator");
        if (!dir.endsWith(separator)) {
            dir = dir + separator;
        }
        productNumber = Revision.rewritePreferred(productNumber);
        revision = Revision.rewritePreferred(revision);
        // Product number, revision and name come from the application file, so ".." segments could
        // resolve outside the cache directory. The resulting IllegalArgumentException is unchecked
        // and is not caught by getFile or getJarFileFromURL.
        return requireInsideDirectory(dir, dir + productNumber + separator + revision + separator + fileName);
    }

    /**
     * Returns path if it denotes a location below the directory dir,
     * otherwise an IllegalArgumentException is thrown.
     */
    private static String requireInsideDirectory(String dir, String path) {
        String base;
        String target;
        try {
            base = new File(dir).getCanonicalPath();
            target = new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not resolve the path " + path, e);
        }
        // The trailing separator keeps a sibling directory from passing the prefix test. Without
        // it, base "/c/cache" would accept target "/c/cache2/x". A target equal to the directory
        // itself never passes, because it lacks the trailing separator.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("The path " + path + " is not inside the cache directory " + dir);
        }
        // The path is returned as built, not in canonical form, so callers get the same string
        // they would have had without the check.
        return path;
    }



    /**
     * A "/" is added only when missing, so "/apps" and "/apps/" both give "/apps/a.jar".
     */
    private String getRemoteFilePath(ApplicationFileInterface file) {
        String filePath = file.getFilePath();
        String separator = "/";
        if (!filePath.endsWith(separator)) {
            filePath = filePath + separator;
        }
        filePath = filePath + file.getName();
        return filePath;
    }

    

    public String getConfigurationFileName(String productNumber,
                                           String revision) {

        // Unlike getFilePathInCache, product number and revision are used here without rewriting.
        String dirname = pm.getString("se.elnolia.security.launcher.cachedirname", true);
        String separator = System.getProperty("file.separator");
        if (!dirname.endsWith(separator)) {
            dirname = dirname.concat(separator);
        }
        String cacheDir = dirname;
        dirname = dirname.concat(productNumber).concat(separator);
        dirname = dirname.concat(revision);
        logger.fine("dirname: " + dirname);
        try {
            // A directory outside the cache is reported as a missing file (null) instead of an
            // exception.
            requireInsideDirectory(cacheDir, dirname);
        } catch (IllegalArgumentException e) {
            logger.warning(e.getMessage());
            return null;
        }
        File[] files;
        files = new File(dirname).listFiles();
        if (files == null) {
            logger.warning("Configuration file for " + productNumber + " " + revision + " does not exist.");
            return null;
        } else if (files.length != 1) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].getName().startsWith(".")) {
                    return files[i].getPath();
                }
            }
            return null;
        } else {
            return files[0].getPath();
        }
    }



    // Lazily creates the verifier from the trusted certificates.
    private synchronized JarFileVerifier getJarFileVerifier() throws VerifyException {
        if (jarFileVerifier == null) {
            TrustedCertificateManager trustCertManager = new TrustedCertificateManager();
            try {
                X509Certificate[] trustedCerts;
                trustedCerts = trustCertManager.getTrustedcerts();
                jarFileVerifier = new JarFileVerifier(trustedCerts, verifyListener);
            } catch (LauncherException e) {
                logger.severe(e.getMessage());
                logger.severe("No trusted certificates found. " +
                              "launcher.jar should be signed.");
                throw new VerifyException("No trusted certificates were found.", e);
            }
        } 
        return jarFileVerifier;
    }



    private boolean renameFile(File fileToRename, File newFile) {
        int attemps = 0;
        while (attemps < 20) {
            
            logger.fine("renameFile i: " + attemps);
            attemps ++;
            
            if (fileToRename.renameTo(newFile)) {
                return true;
            } else {
                
                // Between attempts, a garbage collection gives unreachable streams that still hold
                // the file a chance to be closed. There are at most 20 attempts with 50 ms sleeps,
                // about one second in all. An interrupt is only logged, and the loop continues.
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logger.fine("Interrupted while waiting for gc");
                }
            }
        }
        return false;
    }
    
    private CachedFile getCachedFileForExecutingLauncher() throws CacheException {
        logger.fine("Getting a CachedFile object for the launcher.jar file " +
                    "which contains the code executing just now.");
        URL installedLauncherUrl = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        String launcherFileNameWithPath = installedLauncherUrl.getPath();
        // The code source URL is percent-encoded. Only "%20" is turned back into a space; other
        // escapes stay in the file name.
        launcherFileNameWithPath = launcherFileNameWithPath.replaceAll("%20", " ");
        logger.fine(" This executable's launcherFileNameWithPath: " + launcherFileNameWithPath );
        // and make a CachedFile object out of it with fetched manifest-attributes
        CachedJarFile thisLauncherFile = new CachedJarFile(launcherFileNameWithPath, true);
        logger.fine("    file: " + thisLauncherFile.getFileName());
        logger.fine("    cxc: " + thisLauncherFile.getAttributes().getProductNumber());
        logger.fine("    rev: " + thisLauncherFile.getAttributes().getRevision());
        return thisLauncherFile;
    }
}
