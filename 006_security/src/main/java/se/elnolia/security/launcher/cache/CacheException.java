package se.elnolia.security.launcher.cache;

import se.elnolia.security.launcher.LauncherException;

/**
 * Exception to be thrown by the Cache Cluster when something goes wrong
 * 
 * 
 */
public class CacheException extends LauncherException {
	private static final long serialVersionUID = 5411520992659774631L;

	/**
	 * Keeps the cause, so download and I/O failures stay in the exception chain.
	 */
	public CacheException(String string, Throwable e) {
		super(string, e);
	}

	public CacheException(String string) {
		super(string);
	}
}
