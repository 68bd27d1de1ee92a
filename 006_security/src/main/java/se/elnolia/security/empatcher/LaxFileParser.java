package se.elnolia.security.empatcher;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedFile;
import se.elnolia.security.launcher.cache.CachedJarFile;

/**
 * Parses every found LAX file and collects the parsed files plus the directories the launcher is
 * to be written to. A file that fails to parse contributes to neither set.
 */
public class LaxFileParser
{

    static final String INDENT_SINGLE = "   ";
    static final String INDENT_DOUBLE = "      ";
    static final String INDENT_TRIPPLE = "         ";
    private static final String LAX_CLASS_PATH_KEY = "lax.class.path";

    private final CommandLineParameters clp;
    private final SortedSet foundLaxFiles;
    private SortedSet laxFiles = new TreeSet();
    private final SortedSet dirsToWriteLauncerTo = new TreeSet();

    /**
     * Creates a new instance of this class.
     * 
     * @param clp
     *            the class that parses command line parameters
     * @param foundLaxFiles
     *            the found lax file(s)
     * @throws CacheException
     */
    public LaxFileParser(CommandLineParameters clp, SortedSet foundLaxFiles) throws CacheException
    {
        this.clp = clp;
        this.foundLaxFiles = foundLaxFiles;
    }

    /**
     * Parses the Lax file(s) specified to this instance
     * 
     * @return a report in string format containing the execution information gathered during the
     *         parsing operation
     */
    public String parseLaxFiles()
    {
        MsgBuffer report = new MsgBuffer().setIndent(INDENT_SINGLE);
        MsgBuffer errorReport = new MsgBuffer().setIndent(INDENT_DOUBLE);
        SortedSet laxRootInstallDirs = new TreeSet();
        Iterator files = foundLaxFiles.iterator();
        while (files.hasNext())
        {
            File file = (File) files.next();
            report.nl().print("File " + file.getName() + " :").nl("");
            // a new instance for each LAX file
            LaxFile laxFile = null;
            try
            {
                // getLauncherPath() is resolved again for every file. When it throws a
                // CacheException, the general catch below skips this file as well.
                laxFile = new LaxFile(clp, file, getLauncherPath());
                laxFile.parse();
                report.append(getModificationInfo(laxFile));
            }
            catch (Exception e)
            {
                errorReport.nl().print(e.getMessage());
                // Skipping here keeps failed files out of laxFiles and keeps their root directory
                // out of the launcher directories.
                continue;
            }
            laxFiles.add(laxFile);
            // A sorted set drops duplicates, so several LAX files under one install root yield a
            // single launcher directory.
            laxRootInstallDirs.add(laxFile.getLaxRootInstallDir());

        }
        // Runs once after the loop, so each distinct root is handled exactly once, in sorted
        // order.
        buildLauncherPaths(laxRootInstallDirs);
        StringBuffer sb = new StringBuffer();
        sb.append("New launcher directorie(s): ");
        sb.append(dirsToWriteLauncerTo.toString());
        report.nl().print(sb.toString());
        report.append(errorReport);
        return report.toString();
    }

    public SortedSet getLaxFiles()
    {
        return laxFiles;
    }

    public SortedSet getDirsToWriteLauncherTo()
    {
        return dirsToWriteLauncerTo;
    }

    /**
     * Describes the old and the new launcher class path of a Lax file.
     * 
     * @param laxFile
     *            the parsed lax file
     * @return the old and new class path lines
     * @throws Exception
     *             if the lax file values cannot be read
     */
    private MsgBuffer getModificationInfo(LaxFile laxFile) throws Exception
    {
        MsgBuffer detailsReport = new MsgBuffer().setIndent(INDENT_DOUBLE);
        StringBuffer oldLauncherLaxClassPath = new StringBuffer();
        oldLauncherLaxClassPath.append(LAX_CLASS_PATH_KEY);
        oldLauncherLaxClassPath.append("=");
        oldLauncherLaxClassPath.append(laxFile.getProperty(LAX_CLASS_PATH_KEY));

        String newLauncherPath = laxFile.getNewLauncherLaxClassPath();
        detailsReport.nl().print("Old : " + oldLauncherLaxClassPath.toString());
        detailsReport.nl().print("New : " + newLauncherPath);
        detailsReport.nl("");
        return detailsReport;
    }

    /**
     * Builds the launcher paths.
     * 
     * @param tmpLaxRootInstallDirs
     *            the lax root directory (applications root directory)
     */
    private void buildLauncherPaths(SortedSet tmpLaxRootInstallDirs)
    {
        Iterator launcherDirs = tmpLaxRootInstallDirs.iterator();
        while (launcherDirs.hasNext())
        {
            StringBuffer sb = new StringBuffer();
            // Example: root "/opt/app" with the fallback path gives "/opt/app/CXC0000000/R0A" on a
            // '/' separator.
            sb.append((String) launcherDirs.next());
            sb.append(File.separator);
            try
            {
                sb.append(getLauncherPath());

            }
            catch (CacheException e)
            {
                // A root whose launcher path cannot be resolved is dropped without a report line.
                continue;
            }
            dirsToWriteLauncerTo.add(sb.toString());
        }

    }

    /**
     * Builds the launcher path string needed when formatting the Lax file launcher paths.
     * 
     * @return the launcher path string needed when formatting the Lax file launcher paths
     * @throws CacheException
     */
    private String getLauncherPath() throws CacheException
    {
        StringBuffer sb = new StringBuffer();
        String productNumber;
        String revision;
        try
        {
            CachedFile cachedFile = getCachedFileForExecutingLauncher();
            productNumber = cachedFile.getAttributes().getProductNumber();
            revision = cachedFile.getAttributes().getRevision();
        }
        catch (CacheException e)
        {
            // The fixed product number and revision are used only when design is set. Otherwise
            // the cache failure reaches the caller.
            if (!clp.isDesignSet())
            {
                throw e;
            }
            productNumber = "CXC0000000";
            revision = "R0A";
        }
        // Result has the form productNumber + separator + revision, relative to an install root.
        sb.append(productNumber);
        sb.append(File.separator);
        sb.append(revision);
        return sb.toString();
    }

    /**
     * Looked up on the first call and reused afterwards.
     */
    private static Class launcherClass;

    /**
     * Gets the cached file for executing launcher.
     * 
     * @return the cached file for executing launcher
     */
    private CachedFile getCachedFileForExecutingLauncher() throws CacheException
    {
        // Location of the code source the Launcher class was loaded from, used as the path of the
        // running launcher jar.
        final URL installedLauncherUrl = (
                launcherClass == null ? launcherClass = classForName("se.elnolia.security.launcher.Launcher") : launcherClass)
                .getProtectionDomain().getCodeSource().getLocation();

        String launcherFileNameWithPath;
        try
        {
            launcherFileNameWithPath = installedLauncherUrl.toURI().getPath();
        }
        catch (URISyntaxException e)
        {
            // only encoded spaces are decoded when the location is not a valid URI
            launcherFileNameWithPath = installedLauncherUrl.getPath().replaceAll("%20", " ");
        }
        return new CachedJarFile(launcherFileNameWithPath, true);
    }
    

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need not declare it.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
