package se.elnolia.security.launcher.cache;

/**
 * Thrown when a file of the cache cannot be read or written.
 */
public class CacheAccessException extends CacheException {
	private static final long serialVersionUID = 2707126584126155734L;

	public CacheAccessException(String string, Throwable e) {
		super(string, e);
	}

	public CacheAccessException(String string) {
		super(string);
	}
}
