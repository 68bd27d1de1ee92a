/*
 * Copies the jar this class was itself loaded from into each launcher cache directory as
 * launcher.jar. Construction locates that source jar and hashes it once. writeLaunchers turns each
 * directory string into a target path and hands it to writeLauncher. writeLauncher copies to a
 * .EmPatcher.new temp file, checks the copy's MD5 against the source hash, keeps a one-time
 * .EmPatcher.bak of the old jar, renames the temp file into place and, off Windows, adjusts
 * permissions with chmod. Problems that do not abort are gathered as MsgBuffer text; those that do
 * surface as VerifyException or CacheException.
 */
package se.elnolia.security.empatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.SortedSet;

import se.elnolia.security.launcher.cache.CacheAccessException;
import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.util.EmasUtilities;

/**
 * Handle the copying and rename of the launcher.jar
 */
public class JarFileWriter {
    private static final Class THIS_CLASS = JarFileWriter.class;
    /**
     * Instance initializers run in textual order, so the source path is resolved before the hash
     * below uses it; null means the jar could not be located and writeLaunchers then refuses every
     * write.
     */
    private final String LAUNCHER_JAR_SOURCE = findLauncherJarFile();
    /**
     * Holds the hex MD5 of the source jar, or the exception text getMd5sum returns when hashing
     * fails; each copied temp file must match it.
     */
    private final String LAUNCHER_JAR_MD5SUM = LAUNCHER_JAR_SOURCE == null ? null : getMd5sum(new File(LAUNCHER_JAR_SOURCE));

    String getNewMd5sum() {
        return LAUNCHER_JAR_MD5SUM;
    }

    /**
     * Elements must be Strings naming directories. Each one gets its own try, so a failure is
     * logged and the loop moves on to the next directory; the joined log text is returned, and
     * empty text means nothing was reported.
     */
    public String writeLaunchers(SortedSet dirsToWriteLauncherTo) {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");
        
        if (LAUNCHER_JAR_SOURCE == null) {
            problemLog.nl().print("INTERNAL ERROR! Could not find launcher.jar to copy into cache!"); 
        } else {
            
            Iterator iter = dirsToWriteLauncherTo.iterator();
            while (iter.hasNext()) {
                String ssp = null;
                try {
                    ssp = (String) iter.next();

                    // On Windows the path is cleaned first: brackets and double quotes are removed
                    // and forward slashes become backslashes, so "[C:/cache/x]" becomes
                    // C:\cache\x. The replacement "\\\\" is one literal backslash in regex
                    // replacement syntax.
                    if (File.separatorChar == '\\') {
                        ssp = ssp.replaceAll("\\]", "");
                        ssp = ssp.replaceAll("\\[", "");
                        ssp = ssp.replaceAll("/", "\\\\");
                        ssp = ssp.replaceAll("\"",  "");
                    }

                    File toFile = new File(ssp, "launcher.jar");
                    MsgBuffer buf = writeLauncher(toFile);
                    // Messages from writeLauncher's copy stage are merged here; exceptions it
                    // throws reach the catch below instead.
                    problemLog.append(buf);
                } catch (Exception e) {
                    problemLog.nl().print("Failed to copy launcher.jar to cache dir '" + ssp + File.separator + "launcher.jar" + "'!");
                    problemLog.nl().print("   " + e.toString());
                    e.printStackTrace();                }
            }
        }
        return problemLog.toString();
    }
    
    
    /**
     * Unlike writeLaunchers, this expects File elements and creates the directory itself. It
     * returns at the first directory that cannot be created, the first temp file that is missing,
     * or the first old jar that cannot be removed, leaving later directories untouched. It neither
     * checks the copy's hash nor retries renames.
     */
    public String old_writeLaunchers(SortedSet dirsToWriteLauncherTo) {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");
        
        if (LAUNCHER_JAR_SOURCE == null) {
            problemLog.nl().print("INTERNAL ERROR! Could not find launcher.jar to copy into cache!"); 
        } else {
            
            File fromFile = new File(LAUNCHER_JAR_SOURCE);
            
            
            Iterator iter = dirsToWriteLauncherTo.iterator();
            while (iter.hasNext()) {
                Object objDir = null;
                try {
                    objDir            = iter.next();
                    File toDir        = (File)objDir;
                    File toFile       = new File(toDir, "launcher.jar");
                    File newFile      = new File(toFile.toString() + ".EmPatcher.new");
                    File bakFile      = new File(toFile.toString() + ".EmPatcher.bak");

                    // Now create the directory if needed
                    if (! toDir.isDirectory()) {
                        if (! toDir.mkdirs()) {
                            problemLog.nl().print("ERROR! Failed to create dir '" + toDir + "'!");
                            return problemLog.toString();
                        }
                    }
                    

                    MsgBuffer copyProblems = Java14FileCopy.copy(fromFile, newFile);
                    problemLog.append(copyProblems);

                    // Check if new file is created
                    if (! newFile.exists()) {
                        problemLog.nl().print("ERROR! Failed to create file '" + newFile + "'!");
                        return problemLog.toString();
                    }

                    // Save old file as a backup
                    // question! Is this really what we want to do? We will only make one backup that is never refreshed!
                    if (! bakFile.exists()) {
                        toFile.renameTo(bakFile);
                    } else {
                        toFile.delete();
                    }

                    // Move new file in place of old one
                    if (! toFile.exists()) {
                        // The result of renameTo is not checked; the exists test only decides
                        // whether the swap is attempted.
                        newFile.renameTo(toFile);
                    } else {
                        problemLog.nl().print("Failed to remove old file " + toFile);
                        newFile.deleteOnExit();
                        newFile.delete();
                        return problemLog.toString();
                    }
                } catch (Exception e) {
                    problemLog.nl().print("Failed to copy launcher.jar to cache dir '" + objDir + "'!");
                    problemLog.nl().print("   " + e.toString());
                }
            }
        }
        return problemLog.toString();
    }

    /**
     * Replaces the existing launcher.jar by copying our new version to it
     * 
     * @param toFile
     *            the actual launcher.jar file
     * @return the problems found while writing the launcher
     * @throws VerifyException
     *             If a verification failed while replacing the file
     * @throws CacheException
     *             If replacing the file failed
     */
    public MsgBuffer writeLauncher(File toFile) throws VerifyException, CacheException, IOException {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");
        // The launcher.jar we are copying from
        File fromFile = new File(LAUNCHER_JAR_SOURCE);

        // We need a copy of OUR launcher in order to verify
        // that we copied the file correctly (and had rights)
        File newFile = new File(toFile.toString() + ".EmPatcher.new");

        // Save old file as a backup
        File bakFile = new File(toFile.toString() + ".EmPatcher.bak");

        String action = "";

        // Any exception deletes the temp file, and action names the step that was running, so the
        // rethrown message reads, for example, "Renaming the tempfile launcher.jar.EmPatcher.new
        // to launcher.jar failed."; before the rename stage action is empty.
        try {
            // Now create the directory if needed
            boolean grandParentCreated = !toFile.getParentFile().getParentFile().isDirectory();
            // grandParentCreated must be sampled before mkdirs runs. mkdirs returns true only when
            // it makes directories now, so created is false when the parent already existed, and
            // then no chmod is done. Both lines need toFile to have a grandparent path; without
            // one, getParentFile yields null and the NullPointerException ends as a
            // CacheException.
            boolean created = toFile.getParentFile().mkdirs();
            // Testing isDirectory rather than created covers both a parent that already existed
            // and a mkdirs that failed.
            if (!toFile.getParentFile().isDirectory()) {
                problemLog.nl().print("Failed creating directory " + toFile.getParentFile().toString());
                return problemLog;
            }

            MsgBuffer copyProblems = Java14FileCopy.copy(fromFile, newFile);
            problemLog.append(copyProblems);

            // Java14FileCopy reports problems instead of throwing and may leave an empty
            // destination behind, so an existing file here does not prove a full copy; the MD5
            // check below catches that case.
            if (!newFile.isFile()) {
                problemLog.nl().print("Failed temp file " + newFile);
                return problemLog;
            }
            
            // Verify the copied file
            String newMd5sum = getMd5sum(newFile);
            // A mismatch deletes the temp file and returns before the old jar is touched, so the
            // installed launcher stays as it was.
            if (!LAUNCHER_JAR_MD5SUM.equals(newMd5sum)) {
                problemLog.nl().print("ERROR! md5sums differ between source file and target file!");
                problemLog.nl().print("   Source : " + LAUNCHER_JAR_MD5SUM + " - " + LAUNCHER_JAR_SOURCE);
                problemLog.nl().print("   Target : " + newMd5sum + " - " + newFile);
                newFile.deleteOnExit();
                newFile.delete();
                return problemLog;
            }
            
            // Chmod
            if (created) {
                chmodCreated(newFile, grandParentCreated);
            }

            // Save old file as a backup
            // question! Is this really what we want to do? We will only make one backup that is never refreshed!
            if (!bakFile.exists()) {
                // The renameFile result is ignored. If no launcher.jar exists yet, the rename
                // retries for about one second and fails, and the exists check below still lets
                // the temp file be moved in.
                renameFile(toFile, bakFile);
            } else {
                toFile.delete();
            }

            // Move new file in place of old one
            if (!toFile.exists()) {
                action = "Renaming the tempfile " + newFile.getName() + " to " + toFile.getName();
                boolean renameResult = renameFile(newFile, toFile);
                if (!renameResult) {
                    // This is thrown inside the try, so the catch below wraps it in a further
                    // CacheException and deletes the temp file.
                    throw new CacheException(action + " failed.");
                }

                action = "Setting read permission on " + toFile.getAbsolutePath();
                chmodFileForReading(toFile);
            } else {
                // Reached when the old jar could be neither renamed nor deleted: the temp file is
                // discarded, the installed jar is kept, and the problem appears only in the
                // returned log.
                problemLog.nl().print("Failed to remove old file " + toFile);
                newFile.deleteOnExit();
                newFile.delete();
            }
        } catch (VerifyException ve) {
            deleteFileIfPossible(newFile);
            String message = action + " failed.\n";
            throw new VerifyException(message, ve);
        } catch (Exception e) {
            deleteFileIfPossible(newFile);
            String message = action + " failed.\n";
            throw new CacheException(message, e);
        }

        return problemLog;
    }

    /**
     * Tries renameTo up to 20 times, 50 ms apart, so a file held briefly by another handle gets
     * about one second to be released. System.gc() gives the collector a chance to close
     * unreachable streams that may still hold the file. Interrupts are swallowed and the loop goes
     * on.
     */
    private boolean renameFile(File fileToRename, File newFile) {
        for (int i = 0; i < 20; i++) {
            if (fileToRename.renameTo(newFile)) {
                return true;
            }

            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Do nothing!
            }
        }
        return false;
    }

    private void chmodCreated(File file, boolean grandParentCreated) throws CacheAccessException {
        // Not used on Windows. Sets 775 on the file's parent, and on its grandparent when that was
        // created too. exec does not wait,
        // so the modes may not be applied yet on return. Only a failure to start chmod raises
        // CacheAccessException.
        if (!EmasUtilities.runningOnWindows()) {
            Runtime rt = Runtime.getRuntime();
            String parent = file.getParentFile().toString();
            String grandParent = file.getParentFile().getParentFile().toString();
            try {
                if (grandParentCreated) {
                    rt.exec(new String[] { "chmod", "775", grandParent });
                }
                rt.exec(new String[] { "chmod", "775", parent });
            } catch (Exception e) {
                String message = "Could not do 'chmod 775' on " + parent + " or on " + grandParent + ". ";
                throw new CacheAccessException(message, e);
            }
        }
    }

    /**
     * Runs chmod a+r without waiting for it, so the mode may still be unchanged on return. Only a
     * failure to start the process propagates, and writeLauncher turns that into a CacheException.
     */
    private void chmodFileForReading(File file) throws Exception {
        if (!EmasUtilities.runningOnWindows()) {
            Runtime rt = Runtime.getRuntime();

            rt.exec(new String[] { "chmod", "a+r", file.toString() });
        }
    }

    /**
     * Used on failure paths so that cleanup cannot replace the exception being reported.
     * File.delete signals failure by returning false, and anything thrown is swallowed.
     */
    private void deleteFileIfPossible(File file) {
        if (file != null) {
            try {
                file.delete();
            } catch (Exception e) {
                // Do nothing!
            }
        }
    }

    /**
     * Picks the resource used to find this class's own jar. Normally it is this class's .class
     * entry, e.g. se/elnolia/security/empatcher/JarFileWriter.class; when the debugger system
     * property is "true", a properties resource is used instead.
     */
    private static String selectIdentifytingResource() {
        if (Boolean.getBoolean("se.elnolia.security.empatcher.executed.from.debugger")) {
            return "se/elnolia/security/empatcher/empatcher.properties";
        }
        String fullClassName = THIS_CLASS.getName();
        fullClassName = fullClassName.replace('.', '/') + ".class";
        return fullClassName;
    }
    
    
    // Derives the path of the jar this class was loaded from, using the part
    // of the resource URL before "!/"
    private static String findLauncherJarFile() {
        String ret = null;
        try {
            ClassLoader cl = THIS_CLASS.getClassLoader();
            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }
            String identifyingResource = selectIdentifytingResource();

            URL classFileUrl = cl.getResource(identifyingResource);
            if (classFileUrl == null) {
                throw new FileNotFoundException("Unable to find jar file from which em_patcher was executed");
            }
            URI uriWithoutJarScheme = null;
            try {
                uriWithoutJarScheme = new URI(classFileUrl.getPath());
            } catch (URISyntaxException ex) {
                throw new FileNotFoundException("Unable to find jar file from which demobem was executed");
            }
            // For a class inside a jar, getResource gives a URL such as
            // jar:file:/opt/app/launcher.jar!/se/.../JarFileWriter.class. getPath strips the jar
            // scheme, the URI then drops file: and decodes escapes, and cutting at "!/" leaves
            // /opt/app/launcher.jar.
            String urlWithoutScheme = uriWithoutJarScheme.getPath();
            int endIndex = urlWithoutScheme.indexOf("!/");
            ret = urlWithoutScheme.substring(0, endIndex);

        } catch (IOException e) {
            // Only IOException is caught here; the failure is printed and null is returned, which
            // makes writeLaunchers report an internal error.
            System.out.print("\n      ERROR! Can't find source launcher.jar!");
            System.out.print("\n         " + e.toString());
        }
        return ret;
    }
    
    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex digits. On any
     * failure it prints the error and returns the exception text instead.
     */
    private static String getMd5sum(File file) {
        String ret = "";
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            byte[] dataBytes = new byte[1024];

            int nread = 0; 

            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }

            fis.close();
            byte[] mdbytes = md.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer("");

            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 10 + 256 = 266, then "10a", then "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            ret = sb.toString();
        } catch (Exception e) {
            System.out.print("\n      ERROR! Can't caluculate MD5SUM for source launcher.jar!");
            System.out.print("\n         " + e.toString());
            ret = e.toString();
        }
        return ret;
    }
}
