package se.elnolia.security.starter.investigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.EnumSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.SimpleDownloadListener;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * Probes a node over HTTP for marker files to decide whether it is reachable and which NodeType it
 * is. It also reads default EM application files from the launcher jar.
 */
public class NodeTypeInvestigator {

    private final static EmLogger LOGGER = EmLogger.STARTER;

    /**
     * A file that is expected on a CPP Node. Used to detect if we have a connection to a CPP node.
     */
    private static final String fileAlwaysExistingOnCppNode = "/cello/ior_files/nameroot.ior";

    /**
     * A file that is expected on a RBS G2 Node. Used to detect if we have a
     * connection to a RBS G2 node.
     */
    private static final String fileAlwaysExistingOnRbsG2Node = "/em/clitool_config.xml";

    /**
     * Null until init() runs. While it is null, getFile returns an empty string.
     */
    private Launcher myFileHandler;


    private static final String XML_FILE_SUFFIX = ".xml";

    public void init() {
        ClassLoader loader = NodeTypeInvestigator.class.getClassLoader();
        myFileHandler = Launcher.getInstance(loader);
    }

    /**
     * This method is used to see if we have contact with the node, by checking for a file
     * expected on a CPP node or on a RBS G2 node.
     * 
     * @return true if we have contact with the node. Otherwise false
     */
    public boolean contactWithNode(URL urlToNode) {
        LOGGER.finer("NodeTypeInvestigator, contactWithNode urlToNode: " + urlToNode + " Thread: "
                + Thread.currentThread().getName());
        boolean contact = false;

        // Check if we have an IOR_File at the node: 
        contact = fileAvailableOnNode(fileAlwaysExistingOnCppNode, urlToNode);
        if (!contact) {
            // check if we have contact with a RBS G2 node
            contact = fileAvailableOnNode(fileAlwaysExistingOnRbsG2Node, urlToNode);
            }
        return contact;
    }



    /**
     * Perform investigation of node type by retrieving a specific file for each node type.<br>
     * The order that these file checks will be performed follows the order in which
     * the NodeType enum items are defined; the first match is returned. <br>
     * 
     * The method will also check if we have contact with the node, and if not, return {@link NodeType#UNKNOWN} 
     *
     * 
     * @return <code>NodeType</code>. {@link NodeType#UNKNOWN} if unknown
     */
    public NodeType getNodeType(URL urlToNode) {
        LOGGER.finer("NodeTypeInvestigator, getNodeType, urlToNode is: " + urlToNode + " Thread: " + Thread.currentThread().getName());
        EnumSet<NodeType> excludeTypeSet = EnumSet.of(NodeType.UNKNOWN);
        // complementOf gives every NodeType except UNKNOWN and iterates them in declaration order.
        // That order therefore decides the result when a node serves the files of several types.
        EnumSet<NodeType> types = EnumSet.complementOf(excludeTypeSet);
        NodeType type = NodeType.UNKNOWN;
        // Without contact, no type probes are sent and UNKNOWN is returned.
        if (contactWithNode(urlToNode)) {
            for (NodeType tmpNodeType : types) {
                if (fileAvailableOnNode(tmpNodeType.FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE, urlToNode)) {
                    type = tmpNodeType;
                    break;
                }
            }
        }

        LOGGER.finer("NodeTypeInvestigator, getNodeType returning: " + type);
        return type;
    }

    private boolean fileAvailableOnNode(String fileOnNode, URL urlToNode) {
        boolean contact = false;
        try {
            LOGGER.finer("Investigating if we have a file " + fileOnNode + " on the node: " + urlToNode);
            URL url = new URL(urlToNode, fileOnNode);
            LOGGER.finest("url: " + url);
            URLConnection connection = url.openConnection();
            // A connection that is not HTTP, such as one for a file: URL, never counts as
            // available.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
                int responseCode = httpURLConnection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    LOGGER.finer("Got contact with node: " + urlToNode);
                    // Only a 200 response means the file is available on the node
                    contact = true;

                }
                httpURLConnection.disconnect();
            }
        } catch (NoRouteToHostException routeExep) {
            LOGGER.finest("Got NoRouteToHostException exception while trying to get contact with the node: " + routeExep);
        } catch (Exception ex) {
            LOGGER.finest("Got exception while trying to get contact with the node: " + ex);
        }
        LOGGER.finer("fileAvailableOnNode returning: " + contact);
        return contact;
    }
    
    /**
     * Gets a File. The method is just a wrapper for the Launcher, which is the file handler
     * that gets the requested file.
     * 
     * @param fileName
     *        URL to the file we want
     * @param productName
     *        the product name
     * @param productNumber
     *        the product number
     * @param productRevision
     *        the product revision
     * @param pm
     *        the PropertyManager
     * @return the result of the file handler, or an empty String if not initialized
     * @throws VerifyException
     * @throws LauncherException
     */
    public String getFile(URL fileName, String productName, String productNumber, String productRevision, PropertyManager pm) throws VerifyException, LauncherException {
        LOGGER.finer(" getFile fileName: " + fileName + " Thread: " + Thread.currentThread().getName());
        if (null == myFileHandler) {
            LOGGER.warning("NodeTypeInvestigator is not initialized. Cannot getFile fileName: " + fileName);
            return "";
        }
        // VerifyException and LauncherException from the Launcher pass through unchanged.
        return myFileHandler.getFile(fileName, productName, productNumber, productRevision, new SimpleDownloadListener(LOGGER));
    }

    /**
     * Downloads the em application file from the node and returns its content.
     * 
     * @param url to the node
     * @param emappFilepath path of the em application file on the node
     * @return a <code>String</code> containing the contents in the EmApplications file,
     * @throws Exception 
     */
    public String getEmApplicationsFileContentsFromNode(URL url, String emappFilepath) throws Exception {
        LOGGER.finer(" getEmApplicationsFileContentsFromNode url: " + url + " Thread: " + Thread.currentThread().getName());
        // A null url returns an empty string without downloading.
        String fileContents = "";
        if (null != url) {
            String host = url.getHost();

            url = new URL(url.getProtocol(), host, url.getPort(), emappFilepath);
            DownloadManager downloader = new DownloadManager();
            fileContents = downloader.downloadToString(url, new SimpleDownloadListener(LOGGER));
        }
        return fileContents;
    }


    /**
     * Returns a byte array with the contents of a file inside a jar file.
     * 
     * @param filePathInsideJar the path of the file inside the jar
     * @param jarFilePath the path of the jar file
     * @return byte[] file contents or an empty array if the file could not be read
     */
    public byte[] getFileInJarAsByteArray(String filePathInsideJar, String jarFilePath) {
        LOGGER.finer("filePathInsideJar: " + filePathInsideJar +
                " jarFilePath: " + jarFilePath +
                " Thread: " + Thread.currentThread().getName());

        byte[] fileContents = new byte[0];
        JarFile jarF = null;
        try {
            jarF = new JarFile(jarFilePath);
            JarEntry jarentry = jarF.getJarEntry(filePathInsideJar);
            if (null == jarentry) {
                // Trying the other spelling accepts the path both with and without a leading
                // slash.
                if (filePathInsideJar.startsWith("/")) {
                    jarentry = jarF.getJarEntry(filePathInsideJar.substring(1));
                } else {
                    jarentry = jarF.getJarEntry("/" + filePathInsideJar);
                }
            }
            // If neither spelling exists, jarentry is null. The exception that follows is caught
            // below, and the empty array is returned.
            InputStream instr = jarF.getInputStream(jarentry);


            long size = jarentry.getSize();
            // The buffer is sized from the entry's recorded size, but the loop still reads until
            // end of stream.
            byte[] byteBuffer = new byte[(int) Math.max(size, 1)];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = instr.read(byteBuffer)) != -1) {
                out.write(byteBuffer, 0, bytesRead);
            }
            fileContents = out.toByteArray();

            instr.close();
            out.close();

        } catch (Exception e) {
            // The empty array is returned when the file cannot be read
        } finally {
            closeJar(jarF);
        }

        return fileContents;
    }



    /**
     * Returns a String that contains the em applications configuration file for the given node type. 
     * 
     * @param nodeType the node type
     * @return String containing xml (utf-8) file contents. 
     */
    public String getDefaultEmApplicationsFileContents(NodeType nodeType) {
        LOGGER.finer("getDefaultEmApplicationsFileContents nodeType:" + nodeType + " Thread: " + Thread.currentThread().getName());
        String fakeFileContents = "";
        LOGGER.finest("getDefaultEmApplicationsFileContents, file path in jar: " + nodeType.DEFAULT_EMAPPLICATIONS_XML_FILE);
        // Only paths ending in ".xml" are read; any other path returns an empty string.
        if (nodeType.DEFAULT_EMAPPLICATIONS_XML_FILE.endsWith(XML_FILE_SUFFIX)) {
            fakeFileContents = getFileContentsAsString(nodeType, nodeType.DEFAULT_EMAPPLICATIONS_XML_FILE);
        }
        LOGGER.finest("getDefaultEmApplicationsFileContents returning contents of length: " + fakeFileContents.length());
        return fakeFileContents;
    }




    private String getFileContentsAsString(NodeType nodeType, String filePathInThisLauncherJar) {
        String fakeFileContents = "";
        JarFile jarF = null;
        try {

            // Reads from the jar this launcher runs from, as located by
            // getJarFilePathForThisLauncherJar.
            jarF = new JarFile(getJarFilePathForThisLauncherJar());
            LOGGER.finest("getFileContentsAsString jarF: " + jarF);
            LOGGER.finest("getFileContentsAsString filePathInJar: " + filePathInThisLauncherJar);

            JarEntry jarentry = jarF.getJarEntry(filePathInThisLauncherJar);
            LOGGER.finest("getFileContentsAsString jarentry:" + jarentry);
            InputStream instr = jarF.getInputStream(jarentry);
            LOGGER.finest("getFileContentsAsString nodeType:" + nodeType + "  instr:" + instr);
            if (null != instr) {
                ReadableByteChannel inRbs = null;
                ByteBuffer bb = ByteBuffer.allocate(1024 * 4);
                // The decoder reports malformed UTF-8 as an exception, so the method then returns
                // an empty string.
                Charset charset = Charset.forName("UTF-8");
                CharsetDecoder decoder = charset.newDecoder();
                CharBuffer charBuffer = CharBuffer.allocate(1024 * 4);
                inRbs = Channels.newChannel(instr);

                StringBuffer strBuffCont = new StringBuffer();
                // Reads in 4096-byte chunks. Bytes of a character split between chunks are kept
                // by compact and decoded together with the next chunk.
                boolean endOfInput = false;
                while (!endOfInput) {
                    endOfInput = inRbs.read(bb) < 0;
                    bb.flip();
                    CoderResult result = decoder.decode(bb, charBuffer, endOfInput);
                    if (result.isError()) {
                        result.throwException();
                    }
                    if (endOfInput) {
                        decoder.flush(charBuffer);
                    }
                    charBuffer.flip();
                    strBuffCont.append(charBuffer.toString());
                    charBuffer.clear();
                    bb.compact();
                }

                fakeFileContents = strBuffCont.toString();

                inRbs.close();
            }
        }catch (Exception exep) {
            // Any failure leaves the result as an empty string.
            LOGGER.warning("Exeption in getFileContentsAsString: " + exep);
        } finally {
            closeJar(jarF);
        }
        return fakeFileContents;
    }

    private static void closeJar(JarFile jarF) {
        if (null != jarF) {
            try {
                jarF.close();
            } catch (IOException e) {
                LOGGER.finest("Could not close jar file: " + e);
            }
        }
    }





    /**
     * Method for getting the jar file name and path for this launcher.
     * 
     * @return String containing full path including the name of the file (e.g if
     * launcher is launched from /usr/bin/launcher.jar, this methods returns
     * /usr/bin/launcher.jar).
     */
    public String getJarFilePathForThisLauncherJar() {
        LOGGER.finer("getJarFilePathForThisLauncherJar Thread: " + Thread.currentThread().getName());
        // This is the code source location of the Launcher class, which is the launcher jar when
        // running from one.
        URL installedLauncherUrl = Launcher.class.getProtectionDomain(
                ).getCodeSource(
                ).getLocation();

        String launcherFileNameWithPath = "";
        try {
            // On URISyntaxException the path stays empty, and an empty string is returned.
            launcherFileNameWithPath = new File(installedLauncherUrl.toURI()).getAbsolutePath();
        } catch (URISyntaxException e) {
            LOGGER.warning("URISyntaxException when getting absolute path to this launcher.jar: " +
                    e.getMessage());
        }
        launcherFileNameWithPath = launcherFileNameWithPath.replaceAll("%20", " "); // space may be coded as '%20'
        LOGGER.finer(" This executable's launcherFileNameWithPath: " + launcherFileNameWithPath);
        return launcherFileNameWithPath;
    }


}
