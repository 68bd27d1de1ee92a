package se.elnolia.security.cppsec.esa.encryptedcontent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;

/**
 * Manager class for handling Decrypted files.
 */
public class EncryptedContentStorageMgr {
    /**
     * Every storage created through this manager, kept so deleteAllFiles can remove their
     * deciphered files.
     */
    private final List createdInstances = new ArrayList();
    public final String filePathName;
    public final File filePath;

    public static final String SECURITY = "security";
    public static final String IPSEC = "ipsec";


    /**
     * Standard constructor for the EncrytedContentStorageMgr
     * 
     * @param path
     *            to the ipsec or security path.
     */
    public EncryptedContentStorageMgr(final String path) {
        // path selects SECURITY or IPSEC; it is not a directory itself. A null path throws
        // NullPointerException, and any other value falls back to "Undefined".
        if (path.equals(SECURITY)) {
        	filePathName = EsaConstantsFactory.getEsaConstants().getSecurityEsaPath();
        } else if (path.equals(IPSEC)) {
        	filePathName = EsaConstantsFactory.getEsaConstants().getSecurityIpSecPath();
        } else {
            EsaReportLogger.getInstance().logMessage(
                "Unable to assign a value to file path. ");
            filePathName = "Undefined";
        }

        // With "Undefined" this is a relative path in the working directory, and storages are
        // still given it.
        this.filePath = new File(filePathName);

        // Accepted when the directory exists, or when it is missing and mkdir creates it; mkdir
        // makes one level, so the parent must exist. A failure is only logged, and the constructor
        // never throws.
        if (filePathName.equals("Undefined")
            || !(filePath.isDirectory() || (!(filePath.exists()) && filePath.mkdir()))) {
            EsaReportLogger.getInstance().logMessage(
                "Unable to create file path: " + filePathName);
        }
    }

    /**
     * Deletes the files
     */
    public void deleteAllFiles() {
        Iterator encryptedStorageIter = createdInstances.iterator();

        while (encryptedStorageIter.hasNext()) {
            EncryptedContentStorage encryptedContentStorage = (EncryptedContentStorage) encryptedStorageIter
                .next();
            // deleteFile logs instead of throwing, so one failed deletion does not stop the rest.
            encryptedContentStorage.deleteFile();
        }

        // Do not allow multiple deletion of same file
        createdInstances.clear();
    }

    /**
     * Creates an EncryptedContentStorage and keeps track of it.
     * 
     * @param encryptedContent
     *            The encrypted data inside the esa file.
     * @param activationCode
     *            Activation data used unencrypted the encrypted data
     * @param fileName
     *            The name of the secEsa file that will be created.
     * @return the created EncryptedContentStorage
     */
    public EncryptedContentStorage createEncryptedContentStorage(
        final EncryptedContent encryptedContent, final String activationCode,
        final String fileName) throws SecurityActivationInputException {
        EncryptedContentStorage encryptedContentStorage = new EncryptedContentStorage(
            encryptedContent, activationCode, fileName, filePath);
        // Tracked as soon as it is created, even if decipher is never called; deleting such a
        // storage only logs a message.
        createdInstances.add(encryptedContentStorage);

        return encryptedContentStorage;
    }

}
