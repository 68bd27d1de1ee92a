package se.elnolia.security.empatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;

import se.elnolia.security.launcher.cache.CacheException;

/**
 * Ordered by the original file path, so a sorted set holds one entry per lax file.
 */
public class LaxFile implements Comparable {
	private static final String LAX_MAIN_METHOD_CLASS_KEY = "lax.main.class";
	private static final String LAX_MAIN_CLASS_PROPERTY = "lax.main.class=se.elnolia.security.starter.Starter";
	private static final String LAX_CLASS_PATH_KEY = "lax.class.path";
	private static final String LAX_ROOT_INSTALL_DIR = "lax.root.install.dir";
	private static final String FILE_CANNOT_BE_PARSED = "File cannot be parsed.";

	private final File originalLaxFile;
	private File newLaxFile;
	private final String cxcAndRevDirForLauncher;

	private Properties properties = new Properties();
	private String laxRootInstallDir = null;

	/**
	 * This is the only constructor since one may not create a lax
	 * replacement without knowing which cxc and rev we are replacing with
	 */
	LaxFile(CommandLineParameters clp, File laxFile, String launcherCxcAndRevDir) {
		originalLaxFile = laxFile;
		cxcAndRevDirForLauncher = launcherCxcAndRevDir;
	}

	public int compareTo(Object o) {
		return originalLaxFile.compareTo(((LaxFile)o).originalLaxFile);
	}

	public void parse() throws Exception {
		try {
			final FileInputStream fis = new FileInputStream(originalLaxFile);
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
		} catch (final FileNotFoundException e) {
			throw new Exception(FILE_CANNOT_BE_PARSED, e);
		} catch (final IOException e) {
			throw new Exception(FILE_CANNOT_BE_PARSED, e);
		}

		// Falls back to ".." when the key is absent. parse must run first, or the class path gets
		// the text "null" as its root.
		laxRootInstallDir = properties.getProperty(LAX_ROOT_INSTALL_DIR, "..");
	}

	public String getLaxRootInstallDir() {
		return laxRootInstallDir;
	}

	public String getNewLauncherLaxClassPath() throws CacheException {
		StringBuffer sb = new StringBuffer();
		// Example on Unix, with root ".." and directory R1:
		// lax.class.path=../R1/launcher.jar:lax.jar. On Windows the separators are \ and ;.
		sb.append(LAX_CLASS_PATH_KEY);
		sb.append("=");
		sb.append(getLaxRootInstallDir());
		sb.append(File.separator);
		sb.append(cxcAndRevDirForLauncher);
		sb.append(File.separator);
		sb.append("launcher.jar");
		sb.append(System.getProperty("path.separator"));
		sb.append("lax.jar");
		return sb.toString();
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Writes a timestamped # comment header, then copies the original, rewriting class path and
	 * main class lines. Matching is by prefix, so any key starting with either name is replaced.
	 * Any exception abandons the rest, leaving a partial temp file that newLaxFile does not point
	 * to, and returns the problem text. It returns null on success.
	 */
	public String modifyFile() {
		File newFile = null;
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			newFile = getNewFileFor(originalLaxFile);

			out = new BufferedWriter(new FileWriter(newFile));

			out.write(getModificationInfo());
			out.newLine();
			out.newLine();

			in = new BufferedReader(new FileReader(originalLaxFile));

			String line = "";

			while ((line = in.readLine()) != null) {
				// If we find an old class path we patch this row
				String trimmed = line.trim();
				if (trimmed.startsWith(LAX_CLASS_PATH_KEY)) {
					String path = convertToPathToWrite(getNewLauncherLaxClassPath());
					out.write(path);
				} else
				// If we find an old main method we patch this row
				if (trimmed.startsWith(LAX_MAIN_METHOD_CLASS_KEY)) {
					out.write(LAX_MAIN_CLASS_PROPERTY);
				} else {
					out.write(line);
				}
				out.newLine();
			}
			in.close();
			in = null;

			out.close();
			out = null;

		} catch (Exception e) {
			// On failure no new file is recorded
			return e.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					// Ignore IO exceptions when tearing down!
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					// Ignore IO exceptions when tearing down!
				}
			}
		}

		// Set references regarding where this file has been written to
		newLaxFile = newFile;

		return null;

	}

	public File getOriginalFile() {
		return originalLaxFile;
	}

	public File getNewFile() {
		return newLaxFile;
	}

	private String getModificationInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("# This file has been modified by EmPatcher, ");

		Calendar now = Calendar.getInstance();
		// hh is a 12-hour clock, so the marker a is needed to tell morning from afternoon.
		SimpleDateFormat formatter = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");
		sb.append(formatter.format(now.getTime()));
		return sb.toString();
	}

	private File getNewFileFor(File oldFile) {
		// This suffix differs from the .EmPatcher names used for launcher.jar.
		return new File(oldFile.toString() + ".EmPatch.tmp");
	}

	static File getBakFileFor(File oldFile) {
		return new File(oldFile.toString() + ".EmPatch.bak");
	}

	// On Windows, doubles every backslash so the path survives properties escaping
	private String convertToPathToWrite(String path) {
		String convertedPath = path;
		if (File.separatorChar == '\\') {
			// Returning delimiters makes each backslash its own token, so C:\a\b becomes C:\\a\\b.
			StringTokenizer tok = new StringTokenizer(path, "\\", true);
			StringBuffer buf = new StringBuffer();
			while (tok.hasMoreTokens()) {
				String aToken = tok.nextToken();
				buf.append(aToken);
				if (aToken.equalsIgnoreCase("\\")) {
					buf.append("\\");
				}
			}
			convertedPath = buf.toString();
		}
		return convertedPath;
	}
}
