package se.elnolia.security.launcher;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;

/**
 * This static class administrates the LAUNCHER override lib, which
 * is only used for debugging/development.<br><br>
 * 
 * If OVERRIDE_LIB environment variable or system property is set, it
 * will be used as a complimentary library folder, where files are
 * looked for first.
 */
public class OverrideLib {
    /**
     * The logger must stay declared above OVERRIDE_LIB. Static fields initialize in textual order,
     * and getOverrideLib logs through this logger while OVERRIDE_LIB is being set.
     */
    private static final Logger logger = Log.getLogger(OverrideLib.class.getName());
    
    /**
     * Resolved once at class load, so setting the property or variable later has no effect.
     */
    private static final File OVERRIDE_LIB = getOverrideLib();
    
    public static final boolean DISABLE_EMAS_CLASSLOADER = getDisableEmasClassLoader();

    /**
     * Gets the overridden Java-based class loader URL.
     */
    static URL getOverrideUrl(URL url){
        // Returns null when there is no override directory, or when it holds no readable regular
        // file with the URL's base name.
        if (OVERRIDE_LIB == null) {
            return null;
        }
        String baseName = null;
        try {
            baseName = getBaseName(url);
            // Only the base name is used, so any URL maps to a flat file in the override
            // directory.
            File overrideFile = new File(OVERRIDE_LIB,baseName);
            if (!(overrideFile.isFile()) ||  !(overrideFile.canRead())) {
                return null;
            }
            logger.warning("OVERRIDE found for "+baseName+"!");
            return overrideFile.toURL();
        } catch (Exception e) {
            logger.warning("OVERRIDE: Unexpected Exception while polling for file "+baseName+"in OVERRIDE_LIB:\n"+e);
            return null;
        }
    }
    
    /**
     * Gets the overridden native file from the OVERRIDE_LIB.
     */
    static File getOverrideFile(String file){
        if (OVERRIDE_LIB == null) {
            return null;
        }
        // valueOf keeps the log text as "null" when file is null and new File throws.
        String baseName = String.valueOf(file);
        try {
            baseName = new File(file).getName();
            // Unlike the URL case, the whole given string is resolved under OVERRIDE_LIB, so any
            // directory part is kept. The base name serves only the log message.
            File overrideFile = new File(OVERRIDE_LIB,file);
            if (!(overrideFile.isFile()) ||  !(overrideFile.canRead())) {
                return null;
            }
            logger.warning("OVERRIDE found for "+baseName+"!");
            return overrideFile;
        } catch (Exception e) {
            logger.warning("Unexpected Exception while polling for file "+baseName+"in OVERRIDE_LIB:\n"+e);
            return null;
        }
    }

    /**
     * Returns the basename of an URL. For example: http://a/b/c?file=/d/e/f  --> f 
     */
    private static String getBaseName(URL url) {
        // The cuts run in order after '/', then '\\', then '!'. Example: the file part of
        // "jar:file:/x/a.jar!/b/c.class" yields "c.class". Any exception gives an empty string.
        try {
            // Start with full URL
            String path = url.getFile();
            // Cut base name from '/'
            int index = path.lastIndexOf('/');
            if (index >= 0) {
                path = path.substring(index+1);
            }
            // Cut base name from '\'
            index = path.lastIndexOf('\\');
            if (index >= 0) {
                path = path.substring(index+1);
            }
            // Cut base name from '!'
            index = path.lastIndexOf('!');
            if (index >= 0) {
                path = path.substring(index+1);
            }
            return path;
        }
        catch (Exception e) {
            logger.warning("Failed to extract base name from URL "+url+":\n"+e);
        }
        return "";
        
    }

    //-------------------------------------------------------------------------------
    
    private static String getPropertyOrEnv(String key, String defaultValue) {
        String value = null;
        // First, look in the Java Properties. Override must be possible!
        try {
            // A system property takes precedence over the environment variable of the same name.
            // Every value found is logged at warning level.
            value = System.getProperty(key);
            if (value == null) {
                value = System.getenv(key);
            }
            if (value != null) {
                logger.warning(key+"="+value+" detected!");
            }
        } catch (Throwable e) {
            // Ignore
        }
        // Any Throwable while reading, such as a SecurityException, falls back to the default.
        return (value != null ? value : defaultValue);
    }

    
    private static File getOverrideLib() {
        File lib = null;
        String key = "OVERRIDE_LIB";
        String value = null;
        try {
            value = getPropertyOrEnv(key, null);
            if (value != null) {
                // Just for debugging
                System.setProperty(key, value);
                File file = new File(value);
                // A value that is not an existing directory is ignored, and overriding stays off.
                if (file.isDirectory()) {
                    lib = file;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "STRANGE! Got exception in getOverrideLib for "+key+"="+value, e);
        }
        return lib;
    }
    
    //-------------------------------------------------------------------------------
    
    private static boolean getDisableEmasClassLoader() {
        String key = "DISABLE_EMAS_CLASSLOADER";
        String value = getPropertyOrEnv(key, "FALSE");
        // Only "TRUE", in any letter case, disables the class loader; an unset or any other value
        // means false.
        return "TRUE".equalsIgnoreCase(value);
    }
    
}
