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
 * This class represents one LAX "subfile" for one product.
 * 
 */
public class LaxFile implements Comparable
{

	/**
	 * The entry in a LAX file representing the properties for location of class files.
	 */
	private static final String LAX_CLASS_PATH_KEY = "lax.class.path";


	/**
	 * The entry in a LAX file representing the directory that the product is installed into.
	 */
	private static final String LAX_ROOT_INSTALL_DIR = "lax.root.install.dir";


	/**
	 * The exception message when the LAX subfile cannot be parsed.
	 */
	private static final String FILE_CANNOT_BE_PARSED = "File cannot be parsed.";


	/**
	 * The original (current) LAX file associated with this instance of a LaxFile object.
	 */
	private final File originalLaxFile;

	/**
	 * The new (emPatched) LAX file associated with this instance of a LaxFile object.
	 */
	private File newLaxFile;


	/**
	 * The CXC and revision directory of the launcher.
	 */
	private final String cxcAndRevDirForLauncher;


	/**
	 * A Properties list loaded with key/value pairs from the LAX file.
	 */
	private Properties properties = new Properties();


	/**
	 * The value of the LAX property indicating the install dir.
	 */
	private String laxRootInstallDir = null;


	/**
	 * Only records the file. parse() must run before properties or the root install directory are
	 * read.
	 */
	LaxFile(CommandLineParameters clp, File laxFile, String launcherCxcAndRevDir)
	{
		originalLaxFile = laxFile;
		cxcAndRevDirForLauncher = launcherCxcAndRevDir;
	}


	/**
	 * Orders by path as File.compareTo does; case sensitivity depends on the platform.
	 */
	public int compareTo(Object o)
	{
		return originalLaxFile.compareTo(((LaxFile) o).originalLaxFile);
	}


	/**
	 * Load failures are rethrown as Exception with a fixed message, keeping the cause.
	 */
	public void parse() throws Exception
	{
		try
		{
			FileInputStream fis = new FileInputStream(originalLaxFile);
			try
			{
				properties.load(fis);
			}
			finally
			{
				fis.close();
			}
		}
		catch (FileNotFoundException e)
		{
			throw new Exception(FILE_CANNOT_BE_PARSED, e);
		}
		catch (IOException e)
		{
			throw new Exception(FILE_CANNOT_BE_PARSED, e);
		}

		// Defaults to ".." when the file has no lax.root.install.dir entry.
		laxRootInstallDir = properties.getProperty(LAX_ROOT_INSTALL_DIR, "..");
	}


	public String getLaxRootInstallDir()
	{
		return laxRootInstallDir;
	}


	/**
	 * With root ".." and launcher directory D, this is lax.class.path=../D/launcher.jar:lax.jar on
	 * Unix and ..\D\launcher.jar;lax.jar on Windows. Before parse() the root reads "null".
	 */
	public String getNewLauncherLaxClassPath() throws CacheException
	{
		StringBuffer sb = new StringBuffer();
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


	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}


	/**
	 * Modifies the current LAX file object and write the emPatched/modified file to the filesystem.
	 * 
	 * @return The problem text, or null on success; the new file is then available from getNewFile().
	 */
	public String modifyFile()
	{
		File newFile = null;
		BufferedReader in = null;
		BufferedWriter out = null;

		try
		{
			// The result goes to a ".EmPatch.tmp" sibling; the original file is only read.
			newFile = getNewFileFor(originalLaxFile);

			out = new BufferedWriter(new FileWriter(newFile));
			// The header line is followed by one blank line, then the copied content.
			out.write(getModificationInfo());
			out.newLine();
			out.newLine();

			// lax.class.path
			in = new BufferedReader(new FileReader(originalLaxFile));

			String line = "";

			while ((line = in.readLine()) != null)
			{
				String trimmed = line.trim();

				// Any line whose trimmed text begins with the key is replaced whole, including
				// longer keys with the same prefix. All other lines are copied verbatim.
				if (trimmed.startsWith(LAX_CLASS_PATH_KEY))
				{
					// Backslashes are doubled because the properties format treats a backslash as
					// an escape.
					String path = convertToPathToWrite(getNewLauncherLaxClassPath());
					out.write(path);
				}
				else
				{
					out.write(line);
				}
				out.newLine();

			}

			in.close();
			in = null;
			out.close();
			out = null;
		}
		catch (Exception e)
		{
			// On failure no new file is recorded
			return e.toString();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ioe)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		newLaxFile = newFile;
		return null;
	}


	public File getOriginalFile()
	{
		return originalLaxFile;
	}


	public File getNewFile()
	{
		return newLaxFile;
	}


	/**
	 * Returns a informative message to be written in a LAX File (at the top of the file) that explains the file has
	 * been modified.
	 * 
	 * @return A String with the information.
	 */
	private String getModificationInfo()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("# This file has been modified by EmPatcher, ");

		Calendar now = Calendar.getInstance();
		// E is the day name, hh is a 12-hour clock and a is the AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");
		sb.append(formatter.format(now.getTime()));

		return sb.toString();
	}


	/**
	 * Obtain a filename for the filesystem. Returns File-object.
	 * 
	 * @param oldFile The original file.
	 * @return A File
	 */
	private File getNewFileFor(File oldFile)
	{
		File newFile = new File(new StringBuffer().append(oldFile.toString()).append(".EmPatch.tmp").toString());

		return newFile;
	}


	/**
	 * Obtain a java.io.File reference for the name of the backup-file for a parent file.
	 * 
	 * @param oldFile
	 *            File object representing the parent for which a .bak file should be returned.
	 * @return File-object.
	 */
	static File getBakFileFor(File oldFile)
	{
		// "x.lax" maps to "x.lax.EmPatch.bak" in the same directory.
		File bakFile = new File(new StringBuffer().append(oldFile.toString()).append(".EmPatch.bak").toString());

		return bakFile;
	}


	/**
	 * Convert path so "\" is doubled if needed.
	 */
	private String convertToPathToWrite(String path)
	{
		String convertedPath = path;
		if (File.separatorChar == '\\')
		{
			// Delimiters are returned as tokens, so every backslash is written twice: "..\D"
			// becomes "..\\D". Other platforms keep the path unchanged.
			StringTokenizer tok = new StringTokenizer(path, "\\", true);
			StringBuffer buf = new StringBuffer();
			while (tok.hasMoreTokens())
			{
				String aToken = tok.nextToken();
				buf.append(aToken);
				if (aToken.equalsIgnoreCase("\\"))
				{
					buf.append("\\");
				}
			}
			convertedPath = buf.toString();
		}
		return convertedPath;
	}
}
