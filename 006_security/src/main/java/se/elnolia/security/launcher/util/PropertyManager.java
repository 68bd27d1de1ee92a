package se.elnolia.security.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class handles all property manipulations for the launcher.
 */
public final class PropertyManager {
    private static Logger logger = Log.getLogger(se.elnolia.security.launcher.util.PropertyManager.class.getName());

    private Properties properties = new Properties();

    /**
     * Creates a PropertyManager object through the specified class loader.
     * @return The new instance, or <code>null</code> if it could not be created.
     */
    public static PropertyManager getInstance(ClassLoader classLoader) {
        try {
            // The class is loaded by name through the given loader. Any failure, including a
            // ClassCastException when that loader defines its own copy of the class, is logged and
            // yields null.
            return (PropertyManager) classLoader.loadClass("se.elnolia.security.launcher.util.PropertyManager").newInstance();
        } catch (Exception e) {
            logger.severe("Failed to get PropertyManager instance: " + e.getMessage() + " cause=" + e.getCause());
            return null;
        } // end try/catch
    } // end getInstance

    /**
     * Creates a PropertyManager object.
     */
    public PropertyManager() {
        // The defaults come from launcher.properties in this class's package. If it is missing or
        // unreadable, the manager stays empty and every lookup logs and returns null or false.
        InputStream defProp = this.getClass().getResourceAsStream("launcher.properties");
        if (defProp == null)
            logger.severe("Could not find default launcher properties.");
        else {
            try {
                properties.load(defProp);
                defProp.close();
            } catch (IOException ioe) {
                logger.severe("Could not find default launcher properties.");
            } // end try/catch
        } // end if/else
    } // end PropertyManager

    /**
     * Gets property
     *
     * @param key
     * @param checkSysProps
     *            Whether a system property of the same name takes precedence.
     * @return The value of the specified key.
     */
    public String getString(String key, boolean checkSysProps) {
        String value = null;
        // With checkSysProps set, a system property wins. It is resolved on every call and never
        // cached.
        if (checkSysProps) value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
            if (value == null)
                logger.severe("Cannot find internal property: " + key);
            // Resolved internal values are written back, so references are expanded only once per
            // key. For example, dir=${home}/x with home=/opt becomes /opt/x on the first read.
            String s = resolveReferences(value);
            if (s != null && !s.equals(value)) {
                properties.setProperty(key, s);
                value = s;
            } // end if
        } else {
            value = resolveReferences(value);
        } // end if/else
        return value;
    } // end getString

    public boolean getBoolean(String key, boolean checkSysProps) {
        boolean bValue = false;
        if (checkSysProps && System.getProperty(key) != null) {
            // Boolean.getBoolean reads the system property and is true only for "true" in any
            // case. A missing internal property gives false.
            bValue = Boolean.getBoolean(key);
        } else {
            if (properties.getProperty(key) == null)
                logger.severe("Cannot find internal property: " + key);
            bValue = Boolean.valueOf(properties.getProperty(key)).booleanValue();
        }
        return bValue;
    } // end getBoolean

    /**
     * Each ${name} is expanded by calling getString(name, true), so system properties override
     * references. A null value passes through unchanged.
     */
    private String resolveReferences(String sInValue) {
        if (sInValue == null)
            return sInValue;
        StringBuffer sOutValue = new StringBuffer();
        ParsePosition pp = new ParsePosition(0);

        while (pp.getIndex() < sInValue.length()) {
            int startRef = sInValue.indexOf("${", pp.getIndex());
            if (startRef >= 0) {
                sOutValue.append(sInValue.substring(pp.getIndex(), startRef));
                int endRef = sInValue.indexOf("}", startRef);
                // indexOf returns -1 when no closing brace follows, which this check catches. The
                // whole value is then returned unexpanded.
                if (endRef <= startRef) {
                    pp.setErrorIndex(startRef);
                    logger.warning("Unkown syntax of property value " + sInValue + " " + pp);
                    return sInValue; // Return original
                } // end if
                String sRef = sInValue.substring(startRef + 2, endRef);
                logger.finest("Resolving property " + sRef);
                // An unknown reference resolves to null, which StringBuffer appends as the text
                // "null".
                sOutValue.append(getString(sRef, true));
                pp.setIndex(endRef + 1);
            } else {
                sOutValue.append(sInValue.substring(pp.getIndex()));
                pp.setIndex(sInValue.length());
            } // end if/else
        } // end while

        return sOutValue.toString();
    } // end resolveReferences

    static Class propertyManagerClass;

    static Class loadClass(String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }
}
