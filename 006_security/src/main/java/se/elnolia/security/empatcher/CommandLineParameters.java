package se.elnolia.security.empatcher;

import java.io.File;

/**
 * Stores the parsed command line parameter values.
 */
public class CommandLineParameters {

    public static final String PROGNAME = "EmCertificatePatcher";

    /** Default installation directory */
    private static final String DEFAULT_INSTALL_DIR =
            System.getProperty("user.home") + File.separatorChar + "Ericsson";

    // -f,   --force           Copies the launcher.jar into the cache and modifies each
    //                         found LAX file without querying first.
    private boolean optForce = false;

    // -xl,  --extractlauncher
    private boolean optExtractLauncher = false;

    // -i,   --information     Prints information about which LAX files that
    //                         can be modified. No changes will be made.
    private boolean optInformation = false;

    // -oss
    private boolean optOss = false;

    // -r,   --rollback        Restores the modified files to their original state.
    private boolean optRollback = false;

    // -d,   --design
    private boolean optDesign = false;

    //     <laxpaths>  Files or directories to scan for files with extension '.lax'.
    //                 Directories are scanned recursively.
    private String[] optLaxPaths = new String[] {DEFAULT_INSTALL_DIR};


    public static void printUsage() {
        System.out.println("USAGE:");
        System.out.println("  > java -jar " + PROGNAME + ".jar [options] [<laxpaths>]");
        System.out.println("");
        System.out.println("Where");
        System.out.println("    [options] are zero or more of:");
        System.out.println("        -f,   --force           Copies the launcher.jar into the cache and modifies each");
        System.out.println("                                found LAX file without querying first.");
        System.out.println("        -i,   --information     Prints information about which LAX files that");
        System.out.println("                                can be modified. No changes will be made.");
        System.out.println("        -r,   --rollback        Restores the modified files to their original state.");
        System.out.println("");
        System.out.println("    <laxpaths>  Files or directories to scan for files with extension '.lax'.");
        System.out.println("                Directories are scanned recursively.");
        System.out.println("                Default is directory "+ DEFAULT_INSTALL_DIR);
        System.out.println("");
        System.out.println("DESCRIPTION:");
        System.out.println("  Scans all found laxfiles for the cachedir and for the used version of launcher.jar.");
        System.out.println("  The new launcher.jar is stored in the correct dir under found cachedir(s).");
        System.out.println("  The <laxfiles> are updated with the location of the new launcher.jar.");
        System.out.println("");
    }


    public static void printProgramName() {
        System.out.println(PROGNAME + " - Patches Element Managers to fix \""
            + "Java Certificate Expired\" dec 2011");
    }


    /**
     * Ends the JVM with status 1, so a caller never gets control back.
     */
    public static void printHelp() {
        System.out.println("");
        printUsage();
        System.exit(1);
    }


    //--------------------------------------------------------------------------

    /**
     * Prints the error and the usage, then exits.
     * @param msg describes the error.
     */
    public static void commandLineError(final String msg) {
        System.out.println("");
        System.out.println("COMMAND LINE ERROR! " + msg);
        System.out.println("");
        printUsage();
        System.exit(1);
    }

    //--------------------------------------------------------------------------

    public CommandLineParameters(final String[] args) {
        // The program name is printed on every run, even before a parse error or help.
        printProgramName();

        // Options may come in any order, but the first argument not starting with "-" ends option
        // parsing. It and everything after it become LAX paths, including later dash arguments.
        // Example: "-f a -i" sets force and gives the paths {"a", "-i"}, so information mode stays
        // off. Repeating a flag has no further effect.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if ("-d".equals(arg) || "--design".equals(arg)) {
                optDesign = true;

            } else if ("-f".equals(arg) || "--force".equals(arg)) {
                optForce = true;

            } else if (arg.startsWith("-h") || arg.startsWith("--h")) {
                printHelp();
                System.exit(1);

            } else if ("-i".equals(arg) || "--information".equals(arg)) {
                optInformation = true;

            } else if ("-oss".equals(arg)) {
                optOss = true;

            } else if ("-r".equals(arg) || "--rollback".equals(arg)) {
                optRollback = true;

            } else if ("-xl".equals(arg) || "--extractlauncher".equals(arg)) {
                optExtractLauncher = true;
                
            } else {
                // The remaining arguments are the lax paths
                if (!arg.startsWith("-")) {
                    // With 5 arguments and the first path at index 2, this copies 3 paths. The
                    // default install directory is kept only when no path is given. An empty
                    // argument also counts as a path.
                    optLaxPaths = new String[args.length - i];
                    System.arraycopy(args, i, optLaxPaths, 0, optLaxPaths.length);
                    break;
                }
                // Any other dash argument, including a lone "-", exits here.
                commandLineError("Unrecognized command line option: " + arg);
            }
        }
    }


    //--------------------------------------------------------------------------

    /**
     * @return the optForce
     */
    public boolean isForceSet() {
        return optForce;
    }


    /**
     * @return the optExtractLauncher
     */
    public boolean isExtractLauncherSet() {
        return optExtractLauncher;
    }
    
    
    /**
     * @return the optInformation
     */
    public boolean isInformationSet() {
        return optInformation;
    }


    /**
     * @return the optOss
     */
    public boolean isOssSet() {
        return optOss;
    }


    /**
     * @return the optRollback
     */
    public boolean isRollbackSet() {
        return optRollback;
    }


    /**
     * @return the optDesign
     */
    public boolean isDesignSet() {
        return optDesign;
    }


    /**
     * @return the optLaxPaths
     */
    public String[] getLaxPaths() {
        // Returns the array held by this object, so changes made by a caller are seen by later
        // calls.
        return optLaxPaths;
    }

    //--------------------------------------------------------------------------

} // End of CommandLineParameters
