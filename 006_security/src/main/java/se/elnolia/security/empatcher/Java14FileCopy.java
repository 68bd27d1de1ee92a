/*
 * Copies one regular file to another after a set of preflight checks, and reports problems as
 * MsgBuffer text rather than throwing. copy runs okToCopyFiles, which records every failed check
 * instead of stopping at the first. Only if every check passes are the bytes streamed across in
 * 4096-byte blocks; an empty log means no problem was seen.
 */
package se.elnolia.security.empatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class supplies the possibility of copying files from one location to
 * another
 * 
 */
public class Java14FileCopy {
    /**
     * Every check runs even after one fails, so the log lists each problem. destFile must have a
     * parent path. As a side effect a missing destination is created empty, so a later failure can
     * leave a zero-length file.
     */
    private static boolean okToCopyFiles(File sourceFile, File destFile, MsgBuffer problemLog) {
        boolean result = true;
        // Check that source is ok
        if (!sourceFile.exists()) {
            result = false;
            problemLog.nl().print("no such source file: " + sourceFile.getAbsolutePath());
        }
        if (!sourceFile.isFile()) {
            problemLog.nl().print("can not copy a directory: " + sourceFile.getAbsolutePath());
            result = false;
        }
        if (!sourceFile.canRead()) {
            problemLog.nl().print("source file is not readable: " + sourceFile.getAbsolutePath());
            result = false;
        }

        // Check that destination is ok
        if (!destFile.getParentFile().isDirectory()) {
            problemLog.nl().print("no target directory for target file: " + destFile.getAbsolutePath());
            result = false;
        } else if (!destFile.getParentFile().canWrite()) {
            problemLog.nl().print("the target directory isn't writable for target file: " + destFile.getAbsolutePath());
            result = false;
        }
        // Creating the file first lets canWrite below test the real destination; a false return
        // from createNewFile is not treated as an error.
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException e) {
                problemLog.nl().print("could not create: " + destFile.getAbsolutePath());
                result = false;
            }
        }
        if (!destFile.canWrite()) {
            problemLog.nl().print("can not write to destination: " + destFile.getAbsolutePath());
            result = false;
        }
        return result;
    }

    /**
     * Copy file destination, source can not be a directory
     * 
     * @param sourceFile
     *            Source file
     * @param destFile
     *            the name of the destination file
     * @return the problems found while copying
     */
    public static MsgBuffer copy(File sourceFile, File destFile) {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");
        if (okToCopyFiles(sourceFile, destFile, problemLog)) {
            FileInputStream from = null;
            FileOutputStream to = null;
            try {
                from = new FileInputStream(sourceFile);
                // FileOutputStream truncates an existing destination, so a copy that fails partway
                // leaves a shorter file, and callers must check the result.
                to = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int bytes_read;

                while ((bytes_read = from.read(buffer)) != -1) {
                    to.write(buffer, 0, bytes_read); // write
                }
            } catch (FileNotFoundException e) {
                problemLog.nl().print("Could not find the file");
                e.printStackTrace();
            } catch (IOException e) {
                problemLog.nl().print("Could not copy the file " + sourceFile.getAbsolutePath());
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other be closed.
                if (from != null) {
                    try {
                        from.close();
                    } catch (IOException e) {
                        // Ignore IO exceptions when tearing down!
                    }
                }
                if (to != null) {
                    try {
                        to.close();
                    } catch (IOException e) {
                        // Ignore IO exceptions when tearing down!
                    }
                }
            }
        }
        return problemLog;
    }
}
