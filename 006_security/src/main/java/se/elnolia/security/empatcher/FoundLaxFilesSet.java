package se.elnolia.security.empatcher;

import java.io.File;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A sorted set of File objects for every .lax file found, filled completely by the constructor.
 */
public class FoundLaxFilesSet extends TreeSet {

    private static final long serialVersionUID = 1538031073577430691L;

    private final boolean isDebugOn;


    public FoundLaxFilesSet(final String[] laxPaths) {
        this(false, laxPaths);
    }


    public FoundLaxFilesSet(final boolean isDebugSet, final String[] laxPaths) {
        super();

        this.isDebugOn = isDebugSet;

        // Build file list
        SortedSet paths = new TreeSet();

        for (int i = 0; i < laxPaths.length; i++) {
            final File path = new File(laxPaths[i]);

            // A missing path, or a named file without ".lax", exits the program before any
            // scanning starts.
            if (!path.exists()) {
                CommandLineParameters.commandLineError(
                        "Can't find " + path);
            }

            if (path.isFile() && !isLax(path)) {
                CommandLineParameters.commandLineError(
                        "Specified file '" + path
                        + "' doesn't have extension '.lax'!");
            }

            // Entries from listFiles carry this absolute prefix, so every stored file is absolute.
            File path2 = path.getAbsoluteFile();
            paths.add(path2);
        }

        Iterator iter = paths.iterator();
        while (iter.hasNext()) {
            File path = (File) iter.next();
            SortedSet foundBelow = findLaxFiles(path);
            this.addAll(foundBelow);
        }

        // Ends the line of progress dots.
        System.out.println();
    } // End of FoundLaxFilesSet constructor



    /**
     * Recursively collects the lax files at and below the path.
     * @param path is a file or directory
     * @return the found lax files.
     */
    private SortedSet findLaxFiles(final File path) {
        SortedSet found = new TreeSet();
        if (isLax(path)) {
            found.add(path);
        }

        // Even a top-level path is skipped when its own name starts with an ignored prefix, such
        // as "Uninstall_App".
        if (isIntrestingDir(path)) {
            File[] entries = path.listFiles();
            // listFiles gives null for an unreadable directory. It is skipped and only shown in
            // debug mode.
            if (null != entries) {
                for (int i = 0; i < entries.length; i++) {
                    System.out.print(".");
                    File entry = entries[i];
                    SortedSet foundBelow = findLaxFiles(entry);
                    found.addAll(foundBelow);
                }
            } else {
                printDebug("Ignored : " + path);
            }
        } else {
            printDebug("Ignored : " + path);
        }
        return found;
    } // End of findLaxFiles



    /**
     * @param f is a file or directory
     * @return true if 'f' is a directory not starting with an ignored prefix.
     */
    private boolean isIntrestingDir(final File f) {
        if (!f.isDirectory()) {
            return false;
        }

        String[] IGNORED = new String[] {
            "CXC",
            "Uninstall_"
        };

        String basename = f.getName();
        for (int i = 0; i < IGNORED.length; i++) {
            String p = IGNORED[i];
            if (basename.startsWith(p)) {
                return false;
            }
        }
        return true;
    } // End of isIntrestingDir



    /**
     * @param path is a file or directory
     * @return true if 'path' ends with ".lax" and is a regular file.
     */
    private boolean isLax(final File path) {
        // The match is case-sensitive, so "app.LAX" is not found. Directories named *.lax are not
        // counted.
        String p = path.toString();
        boolean endsWithLax = p.endsWith(".lax");

        boolean result = endsWithLax
                      && path.isFile();
        return result;
    } // End of isLax


    private void printDebug(final String msg) {
        if (this.isDebugOn) {
            System.out.println("DEBUG:   " + msg);
        }
    } // End of printDebug
    
    
} // End of FoundLaxFilesSet
