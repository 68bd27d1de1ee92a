package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import se.elnolia.security.launcher.ApplicationCacheInterface;
import se.elnolia.security.launcher.ApplicationConfiguration;
import se.elnolia.security.launcher.ApplicationFileInterface;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.Revision;
import se.elnolia.security.launcher.VersionException;
import se.elnolia.security.launcher.download.DownloadException;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.FileNotFoundException;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * Represents a cache for application software. The user can for each file
 * required to start up a specific application determine the
 * location of a file as either existing in the applications cache directory or, if it <br>
 * is not in the cache, an attempt will be made to download the neccessary file. <br>
 * A downloaded file must match the calling <br>
 * application's requested attributes. <br>
 * 
 * <br>
 * An attempt will be done at first to look up the file on the SW servers with
 * the structure
 * <br>
 * PRODUCTNUMBER/PRODUCTREVISION/NAME and then on the NE server at DIRECTORY/NAME
 * 
 */ 
public class Cache {

	/** Logger */
	private static Logger logger;
	static {
		// cacheClass has no initializer, so it is still null on first class initialization and the
		// lookup always runs; the logger is named after the fully qualified class name.
		if (Cache.cacheClass == null) {
			Cache.cacheClass = loadClass("se.elnolia.security.launcher.cache.Cache");
		}
		String className = Cache.cacheClass.getName();
		logger = Log.getLogger(className);
	}

	/** The download manager used by this cache */
	private DownloadManager downloadManager;
	/** For interaction with the end user */
	private DownloadListener downloadListener;
	/** The verification listener user */
	private VerifyListener verifyListener;
	/** The software server list used by this cache */
	private SWServerList swServerList;
	
	/** 
	 * Attempt to optimize during file verification, keep one JarFileVerifier only
	 * Lazy evaluate TrustedCertificateManager and the JarFileVerifier instantations
	 * until it is time to actually verify downloaded software. 
	 */
	private JarFileVerifier jarFileVerifier = null;
	/** Property manager, containing configurations */
	private PropertyManager pm;

	/**
	 * Create a Cache used for retrieving files either from the cache or from
	 * SW servers.
	 * 
	 * @param downloadListener
	 *            Listener to interact with
	 * @param verifyListener
	 *            Listener to tell you what is going on
	 * @param pm
	 *            PropertyManager with config data
	 */
	public Cache(DownloadListener downloadListener,
			VerifyListener verifyListener, PropertyManager pm) {
		// Each Cache owns its own DownloadManager and SWServerList, and the server list takes its
		// configuration from pm.
		this.pm = pm;
		this.verifyListener = verifyListener;
		this.downloadManager = new DownloadManager();
		this.downloadListener = downloadListener;
		this.swServerList = new SWServerList(pm);
	}

	/**
	 * Creates a file object to a locally available file. A file that is not
	 * in the cache is downloaded, first from the SW servers and then from the
	 * NE server.
	 * 
	 * @param applicationFileInterface
	 *            holds the attributes for the file that is to be found in the cache
	 * @param neServerUrl
	 *            running node server url
	 * @param download
	 *            if true, the path of neServerUrl is used as remote file path,
	 *            otherwise the file path of the application file
	 * @return a file object
	 * @throws CacheException
	 *             if file is not found in any of the locations mentioned in
	 *             this javadoc
	 */
	public CachedFile getFile(
			ApplicationFileInterface applicationFileInterface,
			URL neServerUrl, boolean download) throws CacheException {

		// A hit in the local cache returns without any network access. Only
		// CachedFileNotFoundException leads to a download; any other CacheException from the
		// lookup propagates to the caller.
		try {
			CachedFile foundCachedFile = getCachedFile(applicationFileInterface);
			logger.fine("File " + applicationFileInterface.getName()
					+ " already in cache.");
			return foundCachedFile;
		} catch (CachedFileNotFoundException e) {

			String RemoteFilePath = null;
			// With download false the remote path is the file's own directory plus its name. With
			// true the path of neServerUrl itself is reused.
			if (!download) {
				RemoteFilePath = getRemoteFilePath(applicationFileInterface);
			} else {
				RemoteFilePath = neServerUrl.getPath();
			}
			URL neServerURL;
			try {
				neServerURL = new URL(neServerUrl, RemoteFilePath);
			} catch (MalformedURLException ex) {
				throw new CacheException(
						"Tried to download file from illegal URL. Directory="
								+ RemoteFilePath + " on host="
								+ neServerUrl.toExternalForm(), ex);
			}

			// Try to read from SW list
			try {
				// The SW servers are tried first. This URL tells where the server list is read
				// from; it is not the file to fetch. Any CacheException from the servers falls
				// through to the NE server.
				return getFileFromSwServers(applicationFileInterface, new URL(
						neServerUrl, RemoteFilePath));
			} catch (CacheException e1) {
				// File cannot be found in any of the servers, try the NE server
			} catch (MalformedURLException e2) {
				logger.warning("Could not create SW server address.");
			}
			try {
				// Last resort is the NE server itself. A CacheException here, such as wrong
				// attributes or a failed verification, propagates unchanged. I/O errors are
				// wrapped.
				return getFileFromURL(applicationFileInterface, neServerURL);
			} catch (IOException ex) {
				throw new CacheException("Could not get file "
						+ applicationFileInterface.getName(), ex);
			}

		}
	}

	/**
	 * Retrieves a file from a list of given SW servers. The servers will be
	 * iterated in order, until one is found that delivers the file.
	 * If no SW server can deliver the file a CacheException will be
	 * thrown.
	 * 
	 * @param applicationFileInterface
	 *            the ApplicationFileInterface describing the file to be found
	 * @param neServerURL
	 *            the host we are expecting to retrieve the list of SW servers
	 *            from. Always the neServerList should reside on a NE server.
	 * @return the CachedFile object representing a cached file.
	 * @throws CacheException
	 *             if file is not found in any of the locations mentioned in
	 *             this javadoc
	 */
	public CachedFile getFileFromSwServers(
			ApplicationFileInterface applicationFileInterface, URL neServerURL)
			throws CacheException {
		// The server list is read again on every call before it is queried.
		logger.fine("SW server URL is " + neServerURL.toExternalForm());
		// read the server list
		swServerList.readSWServerList(neServerURL);
		// retrieve a list of servers.
		String[] serverList = swServerList.getSWServerList(neServerURL);
		logger.fine("SW servers: " + Arrays.asList(serverList).toString());

		// Iterate over all available servers
		for (int index = 0; index < serverList.length; index++) {
			String server = serverList[index];
			try {
				if (server != null && !server.equals("")) {
					// Each server, first try to get the file using a preferred
					// naming
					URL preferredNamingScheme;
					// Preferred naming is tried before the alternative one on the same server. The
					// FileNotFoundException caught below is the download package's class, not
					// java.io's, and a missing file only moves on to the next attempt.
					try {
						preferredNamingScheme = new URL(server
								+ getSWServerFilePath(applicationFileInterface,
										server, true));
						CachedFile cf = getFileFromURL(
								applicationFileInterface, preferredNamingScheme);
						logger.fine("Downloaded from SW server: " + server
								+ " (file name: "
								+ applicationFileInterface.getName() + ")");
						return cf;
					} catch (FileNotFoundException fileNotFoundException) {
						// it was worth a try. Keep calm and carry on.
					} catch (IOException e1) {
						// Any other I/O error quarantines the server. The alternative naming is
						// still attempted on that server afterwards.
						logger.warning("Could not fetch file from SW server. Please check your configuration.");
						swServerList.quarantineSWServer(server);
					}
					URL alternativeNamingScheme;
					try {
						alternativeNamingScheme = new URL(server
								+ getSWServerFilePath(applicationFileInterface,
										server, false));

						CachedFile cf = getFileFromURL(
								applicationFileInterface,
								alternativeNamingScheme);
						logger.fine("Downloaded from SW server: " + server
								+ " (file name: "
								+ applicationFileInterface.getName() + ")");
						return cf;
					} catch (FileNotFoundException fnfe) {
						// it was worth a try. Keep calm and carry on.
					} catch (IOException e1) {
						logger.warning("Could not fetch file from SW server. Please check your configuration.");
						swServerList.quarantineSWServer(server);
					}
				}
				/*
				 * This is a recoverable exception. If this exception is thrown
				 * from anywhere within the cache cluster, there are
				 * alternatives to look in other locations.
				 */
			} catch (CacheException e) {
				// Reached when getFileFromURL throws CacheException, for example on a wrong
				// product number or revision. The server is not quarantined. If the preferred
				// naming failed this way, the alternative naming on this server is not tried.
				logger.fine("This URL was not found when iterating SW servers: "
						+ server);
			}
		}

		/*
		 * no server could deliver a file.
		 */
		throw new CacheException(
				"Could not find the file on any software server. This could mean that the servers are not connectable, or that the file is not present");

	}

	/**
	 * Attempt to get a CachedFile from the locally stored cache. This method
	 * will not attempt to download.
	 * 
	 * @param applicationFileInterface
	 *            description of what a CacheFile should look like.
	 * @return the CacheFile matching the above description. If no such file can
	 *         be found, a CacheException will be thrown. It should be regarded
	 *         as a RecoverableException.
	 */
	private CachedFile getCachedFile(
			ApplicationFileInterface applicationFileInterface)
			throws CacheException {
		// Only the existence of the preferred cache path is checked. The attributes of a cached
		// file come from its directory names, not from the jar manifest.
		CachedFile cachedFile = null;
		String cacheFilePath = getCacheFilePathPreferred(applicationFileInterface);
		File cacheFile = new File(cacheFilePath);

		/* Get file object from cache if it exists */
		if (cacheFile != null && cacheFile.exists()) {
			cachedFile = new CachedJarFile(cacheFilePath, false);
			logger.fine("File " + applicationFileInterface.getName()
					+ " already in cache.");
			return cachedFile;
		}
		else {
			throw new CachedFileNotFoundException(applicationFileInterface.getName()+" does not exist in cache");
		}
	}

	/**
	 * Downloads the file from the given URL to a temporary file, checks its
	 * product number and revision, verifies it and stores it in the cache.
	 * 
	 * @param applicationFileInterface
	 *            an ApplicationFileInterface describing the file.
	 * @param URL
	 *            for which to search for the file
	 * @return a CachedJarFile for the file stored in the cache.
	 * @throws IOException
	 *             if the file isn't found or can't be read.
	 */
	public CachedFile getFileFromURL(
			ApplicationFileInterface applicationFileInterface, URL URL)
			throws CacheException, IOException {
		logger.finest("file name in cache: "
				+ getCacheFilePathPreferred(applicationFileInterface));
		logger.finest("file name remote: "
				+ getRemoteFilePath(applicationFileInterface));
		CachedFile cachedFile = null;
		String cacheFilePath = getCacheFilePathPreferred(applicationFileInterface);
		File cacheFile = new File(cacheFilePath);

		/* Download the file to a temporary file */
		File tempFile = null;
		// A null URL is rejected before any temporary file is created.
		if (URL == null)
			throw new CacheException("File not found");
		try {
			// The file name is the prefix and "tmp" the literal suffix, with no dot added.
			// createTempFile throws IllegalArgumentException for a prefix shorter than three
			// characters.
			tempFile = File.createTempFile(applicationFileInterface.getName(),
					"tmp");
		} catch (IOException e) {
			e.printStackTrace();
			throw new CacheException("Could not create tempfile for "
					+ applicationFileInterface.getName(), e);
		}
		logger.finest("Tempfile: " + tempFile.getAbsolutePath());
		URL preferredURL = URL;

		// Downloads always land in the temporary file first, so a download that fails or is
		// rejected below never touches the cached copy.
		try {
			downloadManager.downloadToFile(preferredURL, tempFile, downloadListener);
			// With true, product number and revision are read from the jar manifest rather than from
			// the path.
			CachedFile verifiableFile = new CachedJarFile(
					tempFile.getAbsolutePath(), true);

			// The manifest attributes must equal the requested ones under the equals of the attributes
			// object. The message reports product number and revision of both sides.
			if (!verifiableFile.getAttributes().equals(applicationFileInterface)) {
				throw new CacheException(
						"Downloaded file "
								+ applicationFileInterface.getName()
								+ " has wrong product number or revision.\nFound: "
								+ verifiableFile.getAttributes()
										.getProductNumber()
								+ " "
								+ verifiableFile.getAttributes().getRevision()
								+ "\nExpected: "
								+ applicationFileInterface.getProductNumber()
								+ " "
								+ applicationFileInterface.getRevision());
			}
			// Signature verification runs after the attribute check and before anything is written
			// into the cache directory.
			getJarFileVerifier().verifyJarFile(tempFile, preferredURL);
			logger.fine("jarfile verified ok");
			// / NOW WE KNOW THAT THE FILE IS EXCELLENT
			if (cacheFile.getParentFile().mkdirs()) {
				// allow group write
				chmodCreated(cacheFile);
			}
			// createNewFile does nothing when the file already exists. moveFile then overwrites its
			// content from the temporary file.
			try {
				cacheFile.createNewFile();
				moveFile(cacheFile, tempFile);
			} catch (IOException e) {
				cacheFile.delete();
				throw new CacheException(
						"Could not store downloaded file in cache "
								+ cacheFile.getAbsolutePath(), e);
			}
		} finally {
			tempFile.delete();
		}
		// We will always create cached jar files.
		cachedFile = new CachedJarFile(cacheFilePath, false);
		return cachedFile;
	}

	/**
	 * mkdirs in this case just created the dir. Go ahead and set the
	 * access/file permissions to group writable.
	 * 
	 * @param newDir
	 *            the file whose parent directories were created
	 */
	private void chmodCreated(File newDir) {
		// newDir is the cached file, so its two ancestors are the revision and product number
		// directories. For CACHEDIR/P/R/a.jar these are R and P. Errors from running the external
		// chmod command are ignored.
		Runtime runtime = Runtime.getRuntime();
		try {
			/*
			 * Just ignore exceptions, if something goes wrong, well, the file
			 * will just still be readable/writable for owner only.
			 * 
			 * We do two levels up.
			 */
			runtime.exec(new String[] {"chmod", "775", newDir.getParentFile().toString()});
			runtime.exec(new String[] {"chmod", "775",
					newDir.getParentFile().getParentFile().toString()});
		} catch (Exception e) {
			// Never mind, not a great danger.
		}
	}

	/**
	 * Moves a file to a new destination in the file system.
	 * 
	 * @param destination
	 *            the target file
	 * @param tempFile
	 *            the source file
	 * @throws java.io.FileNotFoundException
	 *             is thrown if any of the files in the IO-operation cannot be
	 *             reached.
	 * @throws IOException
	 *             if some error happens during stream-operations.
	 */
	private void moveFile(File destination, File tempFile)
			throws java.io.FileNotFoundException, IOException {
		// The content is copied and the source deleted; the file is not renamed. FileOutputStream
		// truncates an existing destination.
		FileOutputStream outputStream = new FileOutputStream(destination);
		try {
			FileInputStream inputStream = new FileInputStream(tempFile);
			try {
				while (inputStream.available() > 0) {
					byte[] buffer = new byte[1024];
					int read = inputStream.read(buffer);
					outputStream.write(buffer, 0, read);
				}
			} finally {
				inputStream.close();
			}
		} finally {
			outputStream.close();
		}
		tempFile.delete();
	}

	/**
	 * Connects to the supplied URL and downloads the file content to a
	 * String.
	 * @param neFileUrl
	 *            URL name of the file to download the content from
	 * @return the String that is the content of the file
	 * @throws VersionException
	 *             thrown if NE configuration file could not be downloaded
	 * @throws CacheException
	 *             thrown if reading the configuration file fails
	 */
	public String getConfigurationFileAsString(URL neFileUrl)
			throws VersionException, CacheException {
		// DownloadException is caught first and becomes a VersionException; any other IOException
		// becomes a CacheException.
		logger.info("getConfigurationFileAsString: " + neFileUrl.toString());
		String fileContent = null;
		try {
			fileContent = downloadManager.downloadToString(neFileUrl,
					downloadListener);
		} catch (DownloadException e1) {
			throw new VersionException("The configuration file "
					+ neFileUrl.getFile() + " could not be downloaded from the NE",
					e1);
		} catch (IOException e) {
			logger.fine(e.getMessage());
			throw new CacheException("Failed to download configuration file", e);
		}
		return fileContent;
	}

	/**
	 * Prepare an application for launch by preloading its files.
	 * 
	 * If a file is missing on the SW Server, the cache manager will
	 * continue to download as many artifacts as it can (for reporting purpose).
	 * 
	 * @param applicationCacheInterface
	 *            list of the files that this application needs to be able to
	 *            start.
	 * @throws CacheException
	 *             if any file could not be downloaded.
	 * 
	 * @return CachedApplication[] array of files found in cache
	 */
	public CachedApplication[] prepareApplication(
			ApplicationCacheInterface applicationCacheInterface)
			throws CacheException {

		// Element 0 receives the application files and element 1 the common files. Element 1 stays
		// the freshly created CachedApplication when no common files are declared.
		CachedApplication preparedApp[] = new CachedApplication[2];
		CachedApplication app = new CachedApplication();
		CachedApplication common = new CachedApplication();
		Iterator artifactListIterator = applicationCacheInterface
				.getApplicationFiles().iterator();

		Iterator configuration = null;

		Vector errorList = new Vector();

		// Iterate the list of files fetching the to CachedApplication object.
		while (artifactListIterator.hasNext()) {
			ApplicationFileInterface nextFile = (ApplicationFileInterface) artifactListIterator
					.next();
			// Only DownloadException is collected, and the loop continues. Any other
			// CacheException leaves the method at once.
			try {
				CachedFile fetchedFile = this.getFile(nextFile,
						applicationCacheInterface.getNEAddress(), false);
				app.add(fetchedFile);
			} catch (DownloadException e) {
				errorList.add(nextFile.getName());
				logger.warning(e.getMessage());
			}
		}

		// Missing names are joined with ", ", e.g. "a.jar, b.jar".
		StringBuffer cacheErrorMessage = new StringBuffer("");
		if (!errorList.isEmpty()) {
			cacheErrorMessage
					.append("Could not find all needed files; the following files are missing: ");
			configuration = errorList.iterator();
			if (configuration.hasNext()) {
				cacheErrorMessage.append((String) configuration.next());
				while (configuration.hasNext()) {
					cacheErrorMessage.append(", "
							+ (String) configuration.next());
				}
			}
			throw new CacheException(cacheErrorMessage.toString());
		}

		// check if we have extended interface
		Class[] classes = applicationCacheInterface.getClass().getInterfaces();
		Collection commonApp = null;

		for (int i = 0; i < classes.length; i++) {
			if (classes[i].getName().indexOf("ApplicationCacheInterface") != -1) {
				// yes we've an extended ApplicationCacheInterface try to
				// extract common Application files
				try {
					classes[i].getMethod(
							"getCommonApplicationFiles", (Class[]) null);
					commonApp = applicationCacheInterface
							.getCommonApplicationFiles();
					break;
				} catch (NoSuchMethodException e) {
					/*
					 * The interface lacks the method, try the
					 * ApplicationConfiguration class instead.
					 */
					if (applicationCacheInterface instanceof ApplicationConfiguration) {
						try {
							applicationCacheInterface.getClass()
									.getMethod("getCommonApplicationFiles",
											(Class[]) null);
							commonApp = ((ApplicationConfiguration) applicationCacheInterface)
									.getCommonApplicationFiles();
							break;
						} catch (NoSuchMethodException e2) {
							// this should not happen
							System.out
									.println("This should not happen! The class should have contained the method!!!");
						}
					}
				}
			}

		}

		// Common files are fetched only after every application file was found. The error list is
		// reused for them.
		if (commonApp != null) {
			configuration = commonApp.iterator();
			errorList.clear();

			while (configuration.hasNext()) {
				ApplicationFileInterface nextFile = (ApplicationFileInterface) configuration
						.next();
				try {
					CachedFile cachedFile = this.getFile(nextFile,
							applicationCacheInterface.getNEAddress(), false);
					common.add(cachedFile);
				} catch (DownloadException e) {
					errorList.addElement(nextFile.getName());
					logger.warning(e.getMessage());
				}
			}

			// cacheErrorMessage is still empty here, because a non-empty first error list has
			// already thrown.
			if (!errorList.isEmpty()) {
				cacheErrorMessage
						.append("Could not find all needed common files; the following files are missing: ");
				configuration = errorList.iterator();
				if (configuration.hasNext()) {
					cacheErrorMessage.append((String) configuration.next());
					while (configuration.hasNext()) {
						cacheErrorMessage
								.append(", "
										+ (String) configuration
												.next());
					}
				}
				throw new CacheException(cacheErrorMessage.toString());
			}

		}
		preparedApp[0] = app;
		preparedApp[1] = common;
		return (preparedApp);
	}


	/**
	 * Retrieves the path to an Artifact in the cache with the preferred naming
	 * scheme.
	 * 
	 * @param applicationFileInterface
	 *            the file for which to retrieve the path.
	 * @return the file path in the cache (as a String)
	 */
	private String getCacheFilePathPreferred(
			ApplicationFileInterface applicationFileInterface) {
		return getFilePathInCache(applicationFileInterface.getProductNumber(),
				applicationFileInterface.getRevision(), applicationFileInterface.getName());
	}

	/**
	 * Stores a configuration file to disk. This can be used for storing
	 * configuration files in the cache.
	 * Do not use this method for artifacts downloaded from launch servers.
	 * 
	 * @param fileContent
	 *            the contents of the file
	 * @param productNumber
	 *            the product number
	 * @param productRevision
	 *            the product revision
	 * @param fileName
	 *            the filename to use.
	 * @return a boolean, true if store went successfully, false otherwise.
	 */
	public boolean cacheConfigurationFile(String fileContent,
			String productNumber, String productRevision, String fileName) {
		// Uses the same directory layout as cached artifacts. getBytes uses the platform default
		// charset. Any exception, including null content, yields false.
		String path = getFilePathInCache(productNumber, productRevision,
				fileName);
		File file = new File(path);
		// An existing file is deleted and rewritten. Directories are only created when the file
		// was absent, and chmodCreated runs only if mkdirs created something.
		if (file.exists()) {
			file.delete();
		} else if(file.getParentFile().mkdirs()){
			// allow group write
			chmodCreated(file);
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(fileContent.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e2) {
					// ignore
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Retrieves the path for a file on a software server.
	 * 
	 * @param applicationFileInterface
	 *            the file for which to retrieve the file path.
	 * @param serverURL
	 *            the software server the path is appended to
	 * @param preferred
	 *            if set to true, the method will return a path to a file using
	 *            preferred naming conventions. If set to false it will return a
	 *            file name using an alternative naming scheme.
	 * @return the filePath as a String.
	 */
	private String getSWServerFilePath(
			ApplicationFileInterface applicationFileInterface,
			String serverURL, boolean preferred) {

		// Each part is rewritten and URL-encoded on its own, so a slash in the result only appears
		// as a separator. The one-argument encode uses the platform default encoding and turns a
		// space into "+".
		String productNumber, revision, name;
		if (preferred) {
			productNumber = URLEncoder.encode(Revision
					.rewritePreferred(applicationFileInterface
							.getProductNumber()));
			revision = URLEncoder.encode(Revision
					.rewritePreferred(applicationFileInterface.getRevision()));
			name = URLEncoder.encode(Revision
					.rewritePreferred(applicationFileInterface.getName()));
		} else {
			productNumber = URLEncoder.encode(Revision
					.rewriteAlternative(applicationFileInterface
							.getProductNumber()));
			revision = URLEncoder.encode(Revision.
					rewriteAlternative(applicationFileInterface.getRevision()));
			name = URLEncoder.encode(Revision.rewriteAlternative(applicationFileInterface.getName()));

		}

		String s = "/";

		// If no path is given, serverurl may end with "/" and string cannot be
		// the empty string.
		String startString = "";
		if (serverURL.endsWith(s)) {
			startString = "";
		} else {
			startString = s;
		}
		return (startString + productNumber + s + revision + s + name);
	}

	/**
	 * Retrieves the path to an Artifact in the cache on a preferred naming
	 * scheme. Example: CACHEDIR/PRODUCTNUMBER/REVISION/file
	 * 
	 * @param productNumber
	 *            product number for the file that needs the path
	 * @param revision
	 *            revision that is the file revision
	 * @param name
	 *            filename of the file
	 * @return the file path in the cache (as a String)
	 */
	private String getFilePathInCache(String productNumber, String revision,
			String name) {
		// The cache directory is read from pm on every call. Product number and revision are
		// rewritten in the preferred form but the name is not. Example with separator "/" and
		// cache dir "/c": "/c/P/R/a.jar".
		String cacheDir = pm.getString(
				"se.elnolia.security.launcher.cachedirname", true);
		String fs = System.getProperty("file.separator");
		if (!cacheDir.endsWith(fs)) {
			cacheDir += fs;
		}
		productNumber = Revision.rewritePreferred(productNumber);
		revision = Revision.rewritePreferred(revision);
		return cacheDir + productNumber + fs + revision + fs + name;
	}

	/**
	 * Retrieves the path to a file on the NE server
	 * 
	 * @param applicationFileInterface
	 *            the file for which to retrieve the file path.
	 * @return the filePath as a String.
	 */
	private String getRemoteFilePath(
			ApplicationFileInterface applicationFileInterface) {

		// Exactly one slash separates path and name: "lib" and "lib/" both give "lib/a.jar".
		String filePath = applicationFileInterface.getFilePath();
		if (!filePath.endsWith("/")) {
			filePath += "/";
		}
		filePath += applicationFileInterface.getName();

		return filePath;
	}

	/**
	 * Retrieves the filename for a configuration file in the cache
	 * 
	 * @param productNumber
	 *            product number for the file that needs the path
	 * @param revision
	 *            revision (user version) that is the file revision
	 * @return the file path as a String
	 */
	public String getConfigurationFileName(String productNumber,
			String revision) {
		// Unlike getFilePathInCache, product number and revision are used as given, without
		// Revision.rewritePreferred.
		String cacheDir = pm.getString(
				"se.elnolia.security.launcher.cachedirname", true);
		String fs = System.getProperty("file.separator");
		if (!cacheDir.endsWith(fs)) {
			cacheDir = cacheDir.concat(fs);
		}

		String filePath = cacheDir.concat(productNumber).concat(fs).concat(
				revision);
		logger.fine("dirname: " + filePath);

		File dir = new File(filePath);

		/*
		 * Assuming there is only ONE file in the directory. Returns the String
		 * representation of that file - if directory isn't null.
		 * Ignores hidden files such as .DS_STORE on Macs
		 */
		File[] listOfFiles = dir.listFiles();
		// listFiles returns null when the directory does not exist or cannot be listed.
		if (listOfFiles == null) {
			logger
					.warning("Configuration file for " + productNumber + " "
							+ revision + " does not exist.");
			return null;
		} else if (listOfFiles.length == 1) {
			return listOfFiles[0].getPath();
		} else {
			for (int i = 0; i < listOfFiles.length; i++) {
				if (!listOfFiles[i].getName().startsWith(".")) {
					return listOfFiles[i].getPath();
				}
			}
			return null;
		}
	}

	/**
	 * Get the global JarFileVerifier. The JarFileVerifier is lazy evaluated and
	 * shared by all subsequent calls of this method. The JarFileVerifier is
	 * constructed using the trusted certificates find by a TrustedCertificateManager.
	 * 
	 * @see {@link TrustedCertificateManager},  {@link JarFileVerifier}
	 * 
	 */
	synchronized private JarFileVerifier getJarFileVerifier() {
		// Built once and then shared, with synchronized preventing two instances. If no trusted
		// certificates are found, null is returned and the next call tries again.
		if (jarFileVerifier == null) {
			TrustedCertificateManager tcm = new TrustedCertificateManager();
			X509Certificate[] trustedcerts;
			try {
				trustedcerts = tcm.getTrustedcerts();
				jarFileVerifier = new JarFileVerifier(trustedcerts,
						verifyListener);
			} catch (LauncherException e) {
				logger.severe(e.getMessage());
				logger.severe("No trusted certificates found. launcher.jar should be signed.");
			}
		}
		return jarFileVerifier;
	}
	
	///////////////////////// Helpers //////////////////////////////
	static Class cacheClass;
	/**
	 * A missing class becomes NoClassDefFoundError, so class initialization fails instead of
	 * continuing with a null class.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
