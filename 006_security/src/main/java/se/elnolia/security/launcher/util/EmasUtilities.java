package se.elnolia.security.launcher.util;

public class EmasUtilities {

    private static final String WINDOWS_SEPARATOR = "\\";

    private static final String FILE_SEPARATOR = "file.separator";

    /**
     * Checks what kind of OS that is running. Returns true if it is Windows,
     * false otherwise.
     */
    public static boolean runningOnWindows() {

        // A backslash separator means Windows. Any other value, or no value, gives false.
        String fileSeparator = System.getProperty(FILE_SEPARATOR);
        return (WINDOWS_SEPARATOR.equals(fileSeparator));
    }
}
