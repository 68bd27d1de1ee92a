/*
 * Lists the cache paths that belong to an installed application. The cache root comes from the
 * property "se.elnolia.security.launcher.cachedirname", and each entry under the application's
 * directory is taken as a revision whose configuration file is named by Cache. getCachedFiles
 * parses those files in two passes: the first records file entries under their product-number
 * directories, and the second resolves "see" references by following configuration files through
 * searchLeafConfigFile, sharing a table of known product numbers. getCachedConfigFiles collects
 * configuration files and their directories, recursing through referenced files, and both methods
 * rely on locateConfigFiles to walk the directory tree. Empty input and parser errors are
 * swallowed, and results come back in insertion order.
 */
package se.elnolia.security.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.StubbedVerifyListener;
import se.elnolia.security.launcher.download.StubbedDownloadListener;
import se.elnolia.security.launcher.parser.ConfigurationAccess;
import se.elnolia.security.launcher.parser.ConfigurationAccessFactory;
import se.elnolia.security.launcher.parser.EmApplicationFile;
import se.elnolia.security.launcher.parser.EmApplicationSee;
import se.elnolia.security.launcher.parser.ParserException;
import se.elnolia.security.launcher.parser.ParserInputEmptyException;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * This class can be used to list the files of applications in local cache.
 */
public class InstalledApplications implements LauncherInstallerInterface {

    /**
     * This is a service method called by other methods in this class to tell
     * them about applications that are installed in the cache.
     */
    private void insertPath(String dirName, String prodNr, String revision,
            String fileName, Collection paths, Collection fileNames) {
        // Builds the file path and its revision directory by plain concatenation, e.g. dirName
        // "/c", prodNr "P1", revision "R2", fileName "a.jar" gives "/c/P1/R2/a.jar" and "/c/P1/R2"
        // with a "/" separator.
        String fsep = System.getProperty("file.separator");
        String file = dirName + fsep + prodNr + fsep + revision + fsep
                + fileName;
        String leaf = dirName + fsep + prodNr + fsep + revision;
        // The file name is recorded only when its full path is new; the revision directory is
        // added separately because several files share it.
        if (!paths.contains(file)) {
            paths.add(file);
            fileNames.add(fileName);
        }
        if (!paths.contains(leaf)) {
            paths.add(leaf);
        }
    }

    /**
     * This is a service method that is used to get the content of a file.
     */
    private String contentOfFile(String fileName) {
        StringBuffer returner = new StringBuffer();
        try {
            // Read with the platform default charset in 1024-character chunks.
            FileInputStream fis = new FileInputStream(fileName);
            try {
                InputStreamReader reader = new InputStreamReader(fis);
                char[] buf = new char[1024];
                int read;
                while ((read = reader.read(buf)) != -1)
                    returner.append(buf, 0, read);
            } finally {
                // Closing the underlying stream in finally releases the file even when reading
                // throws.
                fis.close();
            }
        } catch (IOException e) {
            // Any IOException, such as a missing file, yields an empty string, which
            // setFileContent may reject with ParserInputEmptyException.
            e.printStackTrace();
            return "";
        }
        return returner.toString();
    }

    /**
     * This method can list all files of an application installed in cache.
     * 
     * @param appName
     *            This should be the application name in the cache.
     * 
     * @return
     *      An array of strings including complete paths to files and portion of paths where files are in the cache.
     *
     */
    public String[] getCachedFiles(String appName) {
        // The Cache is built with stub listeners and is only used to look up configuration file
        // names per revision.
        PropertyManager properties = PropertyManager
                .getInstance(getClass().getClassLoader());
        Cache cache = new Cache(new StubbedDownloadListener(),
                new StubbedVerifyListener(), properties);
        String dirName = properties.getString(
                "se.elnolia.security.launcher.cachedirname", true);
        String fsep = System.getProperty("file.separator");
        File appDir = new File(dirName + fsep + appName);
        // list() returns null when the application directory does not exist or is not a directory,
        // and then an empty array is returned.
        String[] appVer = appDir.list();
        // Maps file names to product numbers found while resolving see references, so later
        // references to the same name skip the search.
        Hashtable knownProdNrs = new Hashtable();
        // paths is a Vector to keep insertion order; fileNames holds names already placed by file
        // entries.
        Collection paths = new Vector();
        Collection fileNames = new HashSet();
        Collection files = null;
        Collection sees = null;
        if (appVer != null) {
            for (int i = 0; i < appVer.length; i++) {
                logger.fine("Found revision: " + appVer[i]);
                // Every entry in the application directory is treated as a revision name.
                String confFileName = cache.getConfigurationFileName(appName,
                        appVer[i]);
                if (confFileName != null) {
                    // A fresh parser is taken for each revision so content from one configuration
                    // file does not carry over into the next.
                    ConfigurationAccess confAccess = ConfigurationAccessFactory
                            .getConfigurationAccess();
                    try {
                        confAccess.setFileContent(contentOfFile(confFileName));
                    } catch (ParserInputEmptyException e) {
                    }
                    if (confAccess == null)
                        System.out.println("confAccess is null");
                    try {
                        files = confAccess.getEmApplicationFile();
                    } catch (ParserException e) {
                    }
                    if (files != null) {
                        Iterator it = files.iterator();
                        while (it.hasNext()) {
                            String prodNr = null;
                            EmApplicationFile emap = (EmApplicationFile) it
                                    .next();
                            prodNr = emap.getFileProdNo();
                            String pn = null;
                            if (prodNr == null)
                                System.out.println("prod nr is null!!!");
                            // Spaces are stripped from the product number to form its directory
                            // name, e.g. " AB 12 " becomes "AB12".
                            pn = prodNr.trim().replaceAll(" ", "");
                            File test = new File(dirName + fsep + pn);
                            if (test == null)
                                System.out.println("Prod dir is null");
                            // The file is recorded under every version directory of the product,
                            // not only the one the configuration names.
                            String[] versions = test.list();
                            if (versions != null)
                                for (int j = 0; j < versions.length; j++)
                                    insertPath(dirName, pn, versions[j],
                                            emap.getFileName(), paths, fileNames);
                            // The product directory itself is added after its version entries.
                            String interDir = dirName + fsep + pn;
                            if (!paths.contains(interDir))
                                paths.add(interDir);
                        }
                    }
                }
            }
            // The second pass runs after all revisions are scanned, so fileNames already holds
            // every directly described file when see references are checked.
            for (int i = 0; i < appVer.length; i++) {
                String confFileName = cache.getConfigurationFileName(appName,
                        appVer[i]);
                if (confFileName != null) {
                    ConfigurationAccess confAccess = ConfigurationAccessFactory
                            .getConfigurationAccess();
                    try {
                        confAccess.setFileContent(contentOfFile(confFileName));
                    } catch (ParserInputEmptyException e) {
                    }
                    if (confAccess == null)
                        System.out.println("confAccess is null");
                    try {
                        sees = confAccess.getEmApplicationSee();
                    } catch (ParserException e) {
                    }
                    if (sees != null) {
                        Iterator it = sees.iterator();
                        while (it.hasNext()) {
                            EmApplicationSee eas = (EmApplicationSee) it.next();
                            // References whose target name was already placed by a file entry are
                            // skipped.
                            if (!fileNames.contains(eas.getRefName())) {
                                String prodNr = (String) knownProdNrs.get(eas
                                        .getRefName());
                                if (prodNr == null) {
                                    // Starts the search at the configuration file the see entry
                                    // names, looking for the entry that describes the referenced
                                    // file.
                                    ProdNrPlusFilesDescribedOnPath prodData = searchLeafConfigFile(
                                            eas.getFileName(), eas.getRefName(),
                                            dirName, knownProdNrs);
                                    if (prodData != null) {
                                        // Every file-to-product mapping met on the search path is
                                        // kept, not only the one for this reference.
                                        knownProdNrs.putAll(prodData.getFiles());
                                        prodNr = prodData.getProdNr();
                                    }
                                }
                                if (prodNr != null) {
                                    // Same space stripping as in the first pass so both produce
                                    // the same directory names.
                                    prodNr = prodNr.trim().replaceAll(" ", "");
                                    String[] verNrs = (new File(dirName + fsep
                                            + prodNr)).list();
                                    if (verNrs != null)
                                        for (int k = 0; k < verNrs.length; k++)
                                            insertPath(dirName, prodNr,
                                                    verNrs[k], eas.getRefName(),
                                                    paths, fileNames);
                                    String interDir = dirName + fsep + prodNr;
                                    if (!paths.contains(interDir))
                                        paths.add(interDir);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Holds files, revision directories and product directories, in the order they were first
        // met.
        return (String[]) paths.toArray(new String[] {});
    }

    /**
     * This method will list all configuration files for a specific
     * application. All configuration files including the top level configuration file will be listed and all
     * directories where these files are located. All configuration files will be returned in one hierarchy list and
     * there is no division to which specific revision that a file belongs to.
     * 
     * @param appName
     *            This should be the application name in the cache.
     * 
     * @return
     *      An array of strings including complete paths to configuration files and the directories they are located in.
     *
     */
    public String[] getCachedConfigFiles(String appName) {
        PropertyManager properties = PropertyManager
                .getInstance(getClass().getClassLoader());
        Cache cache = new Cache(new StubbedDownloadListener(),
                new StubbedVerifyListener(), properties);
        String dirName = properties.getString(
                "se.elnolia.security.launcher.cachedirname", true);
        String fsep = System.getProperty("file.separator");
        String pathToAppName = dirName + fsep + appName;
        File appDir = new File(pathToAppName);
        // Collects configuration file paths, each followed by its directory, in the order they are
        // found.
        Vector configFilesAndirectories = new Vector();
        String[] appVer = appDir.list();
        if (appVer != null) {
            for (int i = 0; i < appVer.length; i++) {
                logger.fine("Found revision: " + appVer[i]);
                // Revisions without a configuration file contribute nothing.
                String confFileName = cache.getConfigurationFileName(appName,appVer[i]);
                if (confFileName != null) {
                    File cf = new File(confFileName);
                    configFilesAndirectories.add(confFileName);
                    // The directory of each top-level configuration file is listed right after the
                    // file.
                    configFilesAndirectories.add(cf.getParentFile().getAbsolutePath());
                    // Referenced configuration files are appended depth-first after the file that
                    // refers to them.
                    getAllReferredConfigFiles(confFileName, configFilesAndirectories, dirName);
                }
            }
            // The application directory is added last, and only when it could be listed.
            configFilesAndirectories.add(pathToAppName);
        }
        return (String[]) configFilesAndirectories.toArray(new String[] {});
    }

    /**
     * Recursively adds the configuration files referred to from the given
     * configuration file, and their directories, to cfad.
     */
    private void getAllReferredConfigFiles(String startConfigFileName, Vector cfad, String origin) {
        ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
        try {
            confAccess.setFileContent(contentOfFile(startConfigFileName));
        } catch (ParserInputEmptyException e) {
        }
        Collection sees = null;
        try {
            sees = confAccess.getEmApplicationSee();
        } catch (ParserException e) {
        }
        if (sees != null) {
            Iterator it = sees.iterator();
            while (it.hasNext()) {
                EmApplicationSee eas = (EmApplicationSee)it.next();
                // Searches from the cache root and returns the named file's path in every
                // installation beside the one where it was first found.
                String[] startFileIx = locateConfigFiles(eas.getFileName(), origin);
                // Only the first returned path is checked against cfad, so a product whose files
                // are already listed is not expanded again, which also stops reference cycles.
                if (startFileIx.length != 0 && !cfad.contains(startFileIx[0])) {
                    // The grandparent of the file is its product directory, e.g. "/c/P1/R2/x.conf"
                    // gives "/c/P1".
                    String commonConfPath = new File(startFileIx[0]).getParentFile().getParentFile().getAbsolutePath();
                    for (int i = 0; i < startFileIx.length; i++) {
                        File tempIx = new File(startFileIx[i]);
                        cfad.add(startFileIx[i]);
                        cfad.add(tempIx.getParentFile().getAbsolutePath());
                        // Recursion happens per installation, so each copy's own references are
                        // listed before the next copy.
                        getAllReferredConfigFiles(startFileIx[i], cfad, origin);
                    }
                    // The product directory follows all of its installations.
                    cfad.add(commonConfPath);
                }
            }
        }
    }

    /**
     * Follows the configuration file references starting at firstStep until a
     * configuration file describing referedLeaf is found. Returns its product
     * number together with all files described on the way, or null.
     */
    private ProdNrPlusFilesDescribedOnPath searchLeafConfigFile(String firstStep, String referedLeaf, String dirName, Hashtable knownProdNrs) {
        // A fresh visited set is used for each top-level search.
        return searchLeafConfigFile(firstStep, referedLeaf, dirName, knownProdNrs, new HashSet());
    }

    // visitedSteps holds the configuration files already followed during this search.
    private ProdNrPlusFilesDescribedOnPath searchLeafConfigFile(String firstStep, String referedLeaf, String dirName, Hashtable knownProdNrs, Collection visitedSteps) {
        // HashSet.add returns false for a step already followed, which ends the search along a
        // reference loop.
        if (!visitedSteps.add(firstStep))
            return null;
        String leafPn = "";
        Collection files = null;
        Collection sees = null;
        String[] leafs = locateConfigFiles(firstStep, dirName);
        boolean leafFound = false;
        // Collects file name to product number pairs from every configuration file read here,
        // later merged with the known table.
        Hashtable filesOnPath = new Hashtable();
        if (leafs != null) {
            for (int i = 0; i < leafs.length; i++) {
                ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
                try {
                    confAccess.setFileContent(contentOfFile(leafs[i]));
                } catch (ParserInputEmptyException e) {
                }
                try {
                    files = confAccess.getEmApplicationFile();
                } catch (ParserException e) {
                }
                if (files != null) {
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        EmApplicationFile eaf = (EmApplicationFile)it.next();
                        // Scanning continues after a match so all entries of the file reach
                        // filesOnPath; a later matching entry overwrites leafPn.
                        if (eaf.getFileName().equals(referedLeaf)) {
                            leafFound = true;
                            leafPn = eaf.getFileProdNo();
                        }
                        filesOnPath.put(eaf.getFileName(), eaf.getFileProdNo());
                    }
                    // putAll runs after this file's entries, so known mappings replace any entries
                    // of the same name.
                    filesOnPath.putAll(knownProdNrs);
                }
                // Later installations are not read once the target is found.
                if (leafFound)
                    break;
            }
            if (leafFound)
                return new ProdNrPlusFilesDescribedOnPath(leafPn, filesOnPath);
            else {
                // Without a match, each installation is reparsed for see entries pointing at the
                // target.
                for (int i = 0; i < leafs.length; i++) {
                    ConfigurationAccess confAccess = ConfigurationAccessFactory.getConfigurationAccess();
                    try {
                        confAccess.setFileContent(contentOfFile(leafs[i]));
                    } catch (ParserInputEmptyException e) {
                    }
                    try {
                        sees = confAccess.getEmApplicationSee();
                    } catch (ParserException e) {
                    }
                    if (sees != null) {
                        Iterator it = sees.iterator();
                        while (it.hasNext()) {
                            EmApplicationSee eas = (EmApplicationSee)it.next();
                            // The first matching reference decides the result: its search is
                            // returned even when it yields null, so later entries are not tried;
                            // filesOnPath is passed on so mappings accumulate along the chain.
                            if (eas.getRefName().equals(referedLeaf))
                                return searchLeafConfigFile(eas.getFileName(), referedLeaf, dirName, filesOnPath, visitedSteps);
                        }
                    }
                }
            }
        }
        // Reached when no installation describes the target and none refers onward.
        return null;
    }

    /**
     * Searches dirName recursively for the first file named fileName and
     * returns that file's path in every installation directory beside the
     * one where it was found.
     */
    private String[] locateConfigFiles(String fileName, String dirName) {
        // A non-null listing marks a directory, whose children are searched depth-first in listing
        // order, returning the first non-empty result.
        File dirNode = new File(dirName);
        String[] revisions = dirNode.list();
        if (revisions != null) {
            for (int i = 0; i < revisions.length; i++) {
                String[] entityFiles = locateConfigFiles(fileName, dirName + System.getProperty("file.separator") + revisions[i]);
                if (entityFiles.length != 0)
                    return entityFiles;
            }
            return new String[] {};
        } else if (dirNode.getName().equals(fileName)) {
            String fsep = System.getProperty("file.separator");
            // The grandparent is the product directory whose children are the installations; found
            // "/c/P1/R2/x.conf" with children R1 and R2 yields "/c/P1/R1/x.conf" and
            // "/c/P1/R2/x.conf" whether or not each file exists.
            File tmpCuri = dirNode.getParentFile().getParentFile();
            String[] installations = tmpCuri.list();
            if (installations != null) {
                String[] files = new String[installations.length];
                for (int i = 0; i < installations.length; i++) {
                    files[i] = tmpCuri.getAbsolutePath();
                    // The separator is appended only when the absolute path does not already end
                    // with one, as for a root directory.
                    if (!files[i].endsWith(fsep))
                        files[i] += fsep;
                    files[i] += installations[i] + fsep + fileName;
                }
                return files;
            } else
                return new String[] {};
        } else
            return new String[] {};
    }

    private static Logger logger = Log.getLogger(InstalledApplications.class.getName());

    /**
     * Pairs the product number of the searched file with the file-to-product mappings gathered on
     * the path, which getCachedFiles merges into its known table.
     */
    class ProdNrPlusFilesDescribedOnPath {
        String prodNr;

        Hashtable files;

        ProdNrPlusFilesDescribedOnPath(String prodNr, Hashtable files) {
            this.prodNr = prodNr;
            this.files = files;
        }

        Hashtable getFiles() {
            return files;
        }

        String getProdNr() {
            return prodNr;
        }
    }
}
