/*
 * Runs a console tool that collects LAX files under the command-line paths and then either
 * restores them from their .bak copies or rewrites them to use a new launcher.jar. All work
 * happens in the constructor. It parses options, scans for files, and on rollback restores and
 * exits. Otherwise it builds a LaxFileParser plan, asks per file, writes the modified files,
 * copies launcher.jar into the parser's target directories, and commits by swapping each new file
 * into the original's place. Most outcomes end in System.exit, and exit status 0 comes only from a
 * clean rollback.
 */
package se.elnolia.security.empatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import se.elnolia.security.launcher.cache.CacheException;

public class EmPatcherMain {

    public static final String PROGNAME = "EMPatcher";

    private final CommandLineParameters clp;
    /**
     * The File objects found on disk; rollback walks this whole set, and the parser receives it to
     * build the plan.
     */
    private final SortedSet foundLaxFiles;

    /**
     * LaxFile objects whose modifyFile returned null; only these are committed, and an empty set
     * skips both the launcher copy and the commit.
     */
    private SortedSet modifiedLaxFileSet = new TreeSet();
    private SortedSet unmodifiedLaxFileSet = new TreeSet();

    /**
     * Filled during commit with the original File paths, not LaxFile objects.
     */
    private SortedSet commitedLaxFileSet = new TreeSet();
    private SortedSet uncommitedLaxFileSet = new TreeSet();

    private LaxFileParser laxFileParser;

    /**
     * A single reader shared by every prompt, so input buffered ahead by one call is not lost to
     * the next.
     */
    private static final BufferedReader STDIN =
            new BufferedReader(new InputStreamReader(System.in));

    //--------------------------------------------------------------------------

    /**
     * @param args are the command line parameters.
     */
    private EmPatcherMain(final String[] args) {
        super();

        // Prints the program name and may exit the process itself on a help flag or an unknown
        // option.
        this.clp = new CommandLineParameters(args);

        System.out.println("\nSearching for LAX files at : " +
                    Arrays.asList(clp.getLaxPaths()));

        // Exits via commandLineError if a path is missing or a named file lacks ".lax";
        // directories are scanned recursively, skipping ignored name prefixes.
        this.foundLaxFiles = new FoundLaxFilesSet(clp.getLaxPaths());


        // Handled before any parser is built, so rollback never needs launcher information and
        // never returns from this block.
        if (clp.isRollbackSet()) {
            String reply = ask("\nDo you want to rollback the modified files "
                    + "[y/n] ? ");
            // ask lower-cases the reply, so "Y" or "yes" proceed, while empty input or end of
            // input cancels.
            if (!reply.startsWith("y")) {
                System.out.println("\nCancelling the rollback.");
                System.exit(1);
            }

            String rollbackProblems = rollbackModifications();
            if ("".equals(rollbackProblems)) {
                System.out.println("\nDone.");
                System.exit(0);
            }
            System.out.println("ERROR! Problems found while rolling back.");
            System.out.println(rollbackProblems);
            System.exit(1);
        }



        try {
            // A CacheException here means the new launcher's product number and revision are
            // unknown, so nothing is modified and the run exits with 1.
            this.laxFileParser = new LaxFileParser(clp, foundLaxFiles);
        } catch (CacheException e) {
            System.out.println("\nERROR! Could not determine product number "
                + "and revision for the new launcher.");
            System.exit(1);
        }

        // Must run first: the later getLaxFiles and getDirsToWriteLauncherTo calls read from this
        // same parser.
        String suggestedModifications = laxFileParser.parseLaxFiles();
        System.out.println("\nPreparing for the following modifications:");
        System.out.println(suggestedModifications);

        // Information mode stops after showing the plan, with no file touched, and still exits
        // with status 1.
        if (clp.isInformationSet()) {
            System.exit(1);
        }


        // Making the modifications
        System.out.println("\n   Modifying LAX files:");

        SortedSet laxFilesToModify = laxFileParser.getLaxFiles();

        // reply persists across iterations, so once it is "a" no further questions are asked;
        // answering "n", then "a" skips the first file and modifies that one and all the rest
        // silently.
        String reply = "";
        if (clp.isForceSet()) {
            reply = "a";
        }

        for (Iterator iter = laxFilesToModify.iterator(); iter.hasNext();) {

            LaxFile laxFile = (LaxFile) iter.next();

            if (!"a".equals(reply)) {
                reply = ask("\nDo you want to modify "
                        + laxFile.getOriginalFile().getName() + " [ y/n/a] ? ");
            }

            String problems = null;
            // Only the exact replies "y" or "a" count here, so "yes" is treated as no, unlike the
            // startsWith checks used elsewhere.
            if ("y".equals(reply) || "a".equals(reply)) {
                // Returns null on success or problem text otherwise; the result goes to a separate
                // new file, and the original stays untouched until commit renames it.
                problems = laxFile.modifyFile();
                if (problems == null) {
                    modifiedLaxFileSet.add(laxFile);
                } else {
                    System.out.println("\nERROR! "
                            + "Problems encountered while updating "
                            + "LAX files: ");
                    System.out.println(problems);
                    unmodifiedLaxFileSet.add(laxFile);
                }
            } else {
                unmodifiedLaxFileSet.add(laxFile);
            }

        }

        // Copy launcher.jar to cache dir
        if (modifiedLaxFileSet.size() > 0) {
            SortedSet targetDirs = laxFileParser.getDirsToWriteLauncherTo();
            System.out.println("\n   Writing launcher.jar to "
                        + targetDirs.size() + " dirs : " + targetDirs);

            JarFileWriter jarFileWriter = new JarFileWriter();
            String problems = jarFileWriter.writeLaunchers(targetDirs);
            // writeLaunchers returns an empty string when every directory was written.
            if (!"".equals(problems)) {
                System.out.println("   ERROR! "
                        + "Problems encountered while "
                        + "updating 'launcher.jar' files: ");
                System.out.println(problems);
                String reply1 = ask("\nContinue anyway [y/n] ? ");
                // Declining exits before the commit step, so no original LAX file has been
                // replaced yet.
                if (!reply1.startsWith("y")) {
                    System.out.println("\nOK, terminating.");
                    System.exit(1);
                }
            }
        }


        // Committing the modifications
        if (modifiedLaxFileSet.size() > 0) {
            System.out.println("\n   Committing updates to modified LAX files");

            // Commit problems do not change the exit path; after the user presses enter the run
            // still ends with "Done!".
            String problems = commitModifications();
            if (!"".equals(problems)) {
                System.out.println("\nERROR! "
                        + "Problems encountered while updating "
                        + "LAX files: ");
                System.out.println(problems);
                ask("\nHit enter to exit : ");
            }
        }




        System.out.println("\nDone!\n");
    } // End of EMPatcher




    //--------------------------------------------------------------------------

    /**
     * Commit all successfully modified files.
     * @return a string describing possible problems, empty if all went OK.
     */
    private String commitModifications() {
        // Nothing is logged on success, so the returned text is empty only when every file was
        // committed.
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");

        for (Iterator iter = this.modifiedLaxFileSet.iterator(); iter.hasNext();) {
            LaxFile laxFile = null;
            File oldFile = null;
            File newFile = null;
            File bakFile = null;
            try {
                laxFile = (LaxFile) iter.next();

                oldFile = laxFile.getOriginalFile();
                newFile = laxFile.getNewFile();
                bakFile = LaxFile.getBakFileFor(oldFile);

                boolean success = true;
                // An existing .bak is kept and the original simply deleted, so repeated runs never
                // overwrite the first backup that rollback restores from.
                if (bakFile.exists()) {
                    success = deleteFile(oldFile);
                    // Unlike a failed rename below, a failed delete does not skip the file; the
                    // rename of the new file is still attempted.
                    if (!success) {
                        problemLog.nl("   Failed deleting old file '" + oldFile);
                    }
                } else {
                    success = renameFile(oldFile, bakFile);
                    if (!success) {
                        problemLog.nl("   Failed renaming old file to .bak: '" + oldFile);
                        this.uncommitedLaxFileSet.add(oldFile);
                        continue;
                    }
                }

                // A single attempt, without the retry loop used for the backup step.
                success = newFile.renameTo(oldFile);
                if (success) {
                    this.commitedLaxFileSet.add(oldFile);
                    continue;
                }
                // Failed to rename the new file to old file name.
                problemLog.nl("   Failed committing file '" + oldFile + "'!");
                this.uncommitedLaxFileSet.add(oldFile);
            } catch (Exception e) {
                problemLog.nl("   Failed committing file '" + oldFile + "'!");
                problemLog.nl().print(e.toString());
                this.uncommitedLaxFileSet.add(oldFile);
            }
        }
        return problemLog.toString();
    } // End of commitModifications


    /**
     * Restores the found LAX files from their backup files.
     * @return a string describing possible problems, empty if all went OK.
     */
    private String rollbackModifications() {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");

        // Walks every found file, not just modified ones, so any file lacking a .bak adds a
        // problem line and makes the run exit with 1, even if the others were restored.
        for (Iterator iter = this.foundLaxFiles.iterator(); iter.hasNext();) {
            Object obj = null;
            File orgFile = null;
            File bakFile = null;
            try {
                obj = iter.next();
                // FoundLaxFilesSet stores File objects, so the cast holds for each element.
                orgFile = (File) obj;
                bakFile = LaxFile.getBakFileFor(orgFile);

                if (bakFile.exists()) {
                    // Copies rather than renames, so the .bak stays in place for a later rollback;
                    // the copy's own problem messages are appended to the log.
                    MsgBuffer copyProblems = Java14FileCopy.copy(bakFile, orgFile);
                    problemLog.append(copyProblems);
                } else {
                    problemLog.nl().print("Couldn't find backup file '" + bakFile + "'!");
                }
            } catch (Exception e) {
                problemLog.nl().print("Failed restoring file '" + obj + "'!");
                problemLog.nl().print(e.toString());
            }
        }
        return problemLog.toString();
    } // End of rollbackModifications


    //--------------------------------------------------------------------------

    /**
     * @param args are the command line parameters.
     */
    public static void main(final String[] args) {
        // The instance is discarded; the whole run happens during construction.
        new EmPatcherMain(args);
    } // End of main


    //--------------------------------------------------------------------------

    /**
     * Asks a yes/no type question to the user.
     * @param question to propose to the user,
     * doesn't need any line breaks here.
     * @return the user reply in lower case.
     */
    public static String ask(final String question) {
        System.out.print(question);
        // The prompt has no line break, so the flush makes it visible before the read blocks.
        System.out.flush();

        BufferedReader in = STDIN;
        String s = "";
        try {
            String line = in.readLine();
            // End of input becomes "", which every caller treats as a refusal.
            s = (line == null) ? "" : line.toLowerCase();
        } catch (IOException e) {
            // On a read error the error text becomes the reply; it is neither "y" nor "a" and does
            // not start with "y", so callers treat it as no.
            s = "   " + e.toString();
            System.out.println(s);
        }
        return s;
    } // End of ask

    //--------------------------------------------------------------------------

    /**
     * Tries renaming up to 20 times.
     * @param fileToRename
     * @param newFile
     * @return true if the operation was successful.
     */
    private boolean renameFile(final File fileToRename, final File newFile) {
        // Up to 20 attempts 50 ms apart, about one second in total before giving up.
        for (int i = 0; i < 20; i++) {
            if (fileToRename.renameTo(newFile)) {
                return true;
            }
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Ignored, retrying
            }
        }
        return false;
    }


    /**
     * Tries deleting up to 20 times.
     * @param fileToDelete
     * @return true if the operation was successful.
     */
    private boolean deleteFile(final File fileToDelete) {
        // Same retry schedule as renameFile: 20 attempts 50 ms apart before returning false.
        for (int i = 0; i < 20; i++) {
            if (fileToDelete.delete()) {
                return true;
            }
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Ignored, retrying
            }
        }
        return false;
    }


    //--------------------------------------------------------------------------

}  // End of EMPatcherMain
