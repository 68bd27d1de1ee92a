package se.elnolia.security.launcher.cache;

import java.util.Vector;

/**
 * This class represents a cached application
 * It contains a vector of CachedFile
 */
public class CachedApplication extends Vector {

    /**
     * Serialization ID
     */
    private static final long serialVersionUID = 3100014594336037656L;

}
