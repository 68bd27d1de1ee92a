package se.elnolia.security.launcher.cache;

/**
 * Recoverable exception to indicate that the file could not be found in the cache and need to be downloaded.
 * This class is a subclass of CacheException so it IS a CacheException.
 *
 */
public class CachedFileNotFoundException extends CacheException {

	private static final long serialVersionUID = 2011045484075665777L;

	/**
	 * getFile catches only this type to start a download; other CacheExceptions propagate.
	 */
	public CachedFileNotFoundException(String message) {
		super(message);
	}
}
