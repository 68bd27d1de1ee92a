package se.elnolia.security.launcher.cache;

import se.elnolia.security.launcher.ApplicationFileInterface;

/**
 * This class is responsible for holding a reference to a File together with
 * its attributes (product number and revision). Subclasses read these
 * attributes for specific file formats.
 * 
 * In order to access a CachedFile one must instantiate a CachedFile itself or
 * one of it's subclasses.
 * 
 * @see se.elnolia.security.launcher.cache.CachedJarFile
 * 
 */
public class CachedFile {

	public CachedFile(String fileName) {
		this.fileName = fileName;
	}

	public ApplicationFileInterface getAttributes() {
		return attributes;
	}

	/**
	 * Package-private, so it is set only from this package and subclasses. It stays null until
	 * set.
	 */
	void setAttributes(ApplicationFileInterface attributes) {
		this.attributes = attributes;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Return the verification status on the file
	 * 
	 * @return always false
	 */
	public boolean isVerified() {
		// Always false here; CachedJarFile does not override it.
		return false;
	}

	/** Reads the product and revision from different filetypes **/
	protected void readRevisionFromFile() throws CacheException {
		// Dummy for subclass overriding
	}

	protected String fileName;

	private ApplicationFileInterface attributes;
	
}
