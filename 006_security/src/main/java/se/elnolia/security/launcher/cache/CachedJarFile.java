package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ApplicationFile;
import se.elnolia.security.launcher.util.Log;

/**
 * This concrete CachedFile implementation has a CachedJarFile interface.<br>
 * This particular file format reads the product number and revision from the
 * manifest attributes of the jar file.<br>
 * 
 * <br>
 * This class requires the presence of a
 * manifest in order to consider the jar file relevant.
 * 
 * 
 * @see se.elnolia.security.launcher.cache.CachedFile
 */
public class CachedJarFile extends CachedFile {

	/** Logger */
	private static Logger logger;
	static {
		// cachedJarFileClass has no initializer, so the lookup always runs on first
		// initialization; the logger is named after the class.
		if (CachedJarFile.cachedJarFileClass == null) {
			CachedJarFile.cachedJarFileClass = loadClass("se.elnolia.security.launcher.cache.CachedJarFile");
		}
		String className = CachedJarFile.cachedJarFileClass.getName();
		logger = Log.getLogger(className);
	}

	/**
	 * 
	 * This constructor will raise a {@link CacheException} in case the Jar file
	 * is invalid or has empty manifest.
	 * 
	 * @param fileName
	 *            Path to a Jar File
	 * @param readRevisionFromFileName
	 *            boolean - read from file content or parse out revision from
	 *            file name path
	 */
	public CachedJarFile(String fileName, boolean readRevisionFromFileName)
			throws CacheException {
		super(fileName);

		/*
		 * This method requires an initialization of the class CachedFile -
		 * Revision
		 */
		if (readRevisionFromFileName) {
			// true reads the jar manifest, as done for downloads. false takes product number and
			// revision from the two parent directory names, as done for files already in the
			// cache.
			readRevisionFromFile();
		} else {
			readRevisionFromPath();
		}
		logger.fine("Found " + getAttributes().getProductNumber() + " "
				+ getAttributes().getRevision() + " for " + fileName);

	}

	/**
	 * Jar files will set their revision in the meta data of the file. A call
	 * to this method reads the product number (specification version) and the
	 * revision (implementation version) from the manifest of the jar file and
	 * sets them as the attributes of this file.
	 * 
	 * @throws CacheException
	 *             if the manifest or one of the attributes is missing, or the
	 *             file cannot be read.
	 */
	protected void readRevisionFromFile() throws CacheException {

		File file = new File(getFileName());
		InputStream fileinputstream = null;
		JarInputStream jarInputStream = null;
		try {
			fileinputstream = new FileInputStream(file);
			jarInputStream = new JarInputStream(fileinputstream);

			// getManifest returns null when the archive has no manifest among its leading entries.
			Manifest manifest = jarInputStream.getManifest();
			if (manifest == null) {
				throw new CacheException("No manifest found in "
						+ file.getName());
			}

			Attributes attributes = manifest.getMainAttributes();
			// Specification-Version holds the product number and Implementation-Version the
			// revision. Both must be present.
			String productNumber = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
			String revision = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			if (revision == null) {
				throw new CacheException(
						"No revision info found in manifest of "
								+ file.getName());
			}
			if (productNumber == null) {
				throw new CacheException(
						"No product number found in manifest of "
								+ file.getName());
			}
			// Name and path are those of the file read. For a download that is the temporary file,
			// not the requested name.
			setAttributes(new ApplicationFile(file.getName(), 
					file.getPath(),productNumber, revision));

			logger.fine("Found " + getAttributes().getProductNumber() + " "
					+ getAttributes().getRevision() + " in " + file.getName());
		} catch (IOException ex) {
			throw new CacheException("Failed to get read versionfile "
					+ file.getName(), ex);
		} finally {
			/* Always close the inputstreams */
			if (jarInputStream != null) {
				try {
					jarInputStream.close();
				} catch (IOException ex) {
					logger
							.warning("Failed to close jarinputstream for "
									+ file.getName());
				}
				jarInputStream = null;
			}
			// Closing jarInputStream also closes fileinputstream, and a second close of a
			// FileInputStream has no effect. This branch matters when the JarInputStream
			// constructor failed.
			if (fileinputstream != null) {
				try {
					fileinputstream.close();
				} catch (IOException ex) {
					logger.warning("Failed to close inpustream for "
							+ file.getName());
				} catch (NullPointerException ne) {
					logger
							.fine("Triggered bug in jvm for " + file.getName());
				}
				fileinputstream = null;
			}
		}
	}
	
	/**
	 * Get a CachedJarFile's properties by looking at the file path
	 * structure.
	 * @throws CacheException 
	 */
	protected void readRevisionFromPath() throws CacheException{
		// Fewer than two parent directories leave both values at "UNKNOWN". Example: /c/P/R/a.jar
		// gives product number P and revision R. For cache paths these are the rewritten directory
		// names.
		String revision = "UNKNOWN", productNumber = "UNKNOWN";
		File file = new File(getFileName());
		File fileParent = file.getParentFile();
		if (fileParent != null) {
			File fileParent2 = fileParent.getParentFile();
			if (fileParent2 != null) {
				productNumber = fileParent2.getName();
				revision = fileParent.getName();
			}
		}
		setAttributes(new ApplicationFile(file.getName(), 
				file.getPath(), productNumber, revision));
	}
	
	
	///////////////////////// Helpers //////////////////////////////
	static Class cachedJarFileClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
