package se.elnolia.security.cppsec.esa.encryptedcontent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.cipher.EsaCipher;
import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.model.EncryptedContent;

/**
 * This class stores and creates the EncryptedContent. EncryptedContet requires
 * a Encrypted data, ActivationCode, FileName and FilePath
 */
public class EncryptedContentStorage {
    /**
     * One storage deciphers one content into one file. decryptedFile stays null until decipher has
     * created the file, and deleteFile relies on that.
     */
    private final EncryptedContent encryptedContent;
    private final String myActivationCode;
    private final String myFileName;
    private File decryptedFile = null;
    public final File filePath;

    /**
     * Constructor for EncrptedContentStorage class.
     *
     * @param encryptedContent
     *            Contains the encrypted data.
     * @param activationCode
     *            Similar to a password to unencrypted the data.
     * @param fileName
     *            Name of the secEsa file.
     * @param filePath
     *            Directory in which the deciphered file is created.
     */
    public EncryptedContentStorage(final EncryptedContent encryptedContent,
        final String activationCode, final String fileName, final File filePath)
        throws SecurityActivationInputException {
        // Only the activation code and the content are checked. A null filePath later makes
        // File.createTempFile use the default temporary directory.
        if ((activationCode == null) || (encryptedContent == null)) {
            throw new SecurityActivationInputException("Invalid input data for security file");
        }

        this.filePath = filePath;
        this.encryptedContent = encryptedContent;
        myActivationCode = activationCode;
        myFileName = fileName;
    }

    /**
     * Creates the unencrypted data information and putting it into a secEsa
     * file.
     *
     * @return The deciphered file's absolute path.
     */
    public String decipher() throws SecurityActivationInputException {
        String retVal = "";

        // Every failure, including runtime exceptions, is wrapped in
        // SecurityActivationInputException naming the file. A file created before the failure
        // stays referenced, so deleteFile can still remove it.
        try {
            final byte[] decryptedContent = EsaCipher.getInstance().decipherData(encryptedContent.getContent(),
                myActivationCode, encryptedContent.getPBKDF2_iterationCount().intValue(),
                encryptedContent.getPBKDF2_salt());

            EsaReportLogger.getInstance().logMessage("recieved the deciphered result");
            // createTempFile puts a unique part between myFileName and ".esa", so repeated calls
            // never overwrite each other. The name must have at least three characters or the call
            // fails. Each call replaces the reference, so deleteFile removes only the latest file.
            decryptedFile = File.createTempFile(myFileName, ".esa",
                    filePath);
            retVal = decryptedFile.getAbsolutePath();

            EsaReportLogger.getInstance().logMessage("Created file: " + retVal);

            // Closed in finally so the file handle is released even when the write fails.
            final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decryptedFile));

            try {
                bos.write(decryptedContent);

            } finally {
                bos.close();
            }
        } catch (final Exception e1) {
            throw new SecurityActivationInputException("Unable to decipher " + myFileName, e1);
        }

        return retVal;
    }

    /**
     * Deletes the secEsa file. Logs a message if no file has been created or
     * the file could not be deleted.
     */
    public final void deleteFile() {
        // Null means decipher never got as far as creating the file.
        if (decryptedFile == null) {
            EsaReportLogger.getInstance().logMessage("Unable to delete file due to invalid reference!");
        } else if (!decryptedFile.delete()) {
            EsaReportLogger.getInstance().logMessage("Unable to delete file: " + decryptedFile.getAbsolutePath());
        }
    }

}
