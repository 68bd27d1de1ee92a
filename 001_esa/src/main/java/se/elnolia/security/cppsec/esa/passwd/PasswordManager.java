/*
 * Keeps a backup copy of the passwd file in the security directory and puts it back later. When no
 * backup exists, it writes the bundled default passwd instead. backupPasswordFile copies passwd to
 * tmppasswd, and restorePasswordFile renames tmppasswd back over passwd. deleteDefaultPasswordFile
 * removes passwd only when this instance wrote the default, and deletebackupPasswordFile removes
 * tmppasswd. Because the defaultPasswordRestored flag lives on the instance, the same
 * PasswordManager must be used for a whole backup, restore and cleanup sequence.
 */
package se.elnolia.security.cppsec.esa.passwd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;

public class PasswordManager {

    private static final String PASSWD_FILE_NAME = "passwd";

    private static final String PASSWD_TMP_FILE_NAME = "tmppasswd";

    /**
     * Full path built from the security directory and "passwd". It is fixed when the object is
     * constructed and never changes.
     */
    String PASSWD_FILE_PATH;

    String PASSWD_TMP_FILE_PATH;

    private static final String DEFAULT_PASSWORD_FILE = "/se/elnolia/security/cppsec/esa/passwd/defaultPasswdFile";

    /**
     * Set by restoreDefaultPasswordFile and cleared by a successful backup.
     * deleteDefaultPasswordFile acts only while it is true.
     */
    boolean defaultPasswordRestored = false;

    protected final EsaReportLogger reportLogger = EsaReportLogger
            .getInstance();

    public PasswordManager() {
        PASSWD_FILE_PATH = EsaConstantsFactory.getEsaConstants()
                .getSecurityPath() + "/" + PASSWD_FILE_NAME;
        PASSWD_TMP_FILE_PATH = EsaConstantsFactory.getEsaConstants()
                .getSecurityPath()
                + "/" + PASSWD_TMP_FILE_NAME;
    }

    /**
     * Restore a previously saved passwd file, or the ESA default passwd file
     * if no backup exists.
     */
    public final void restorePasswordFile() {
        File file = new File(PASSWD_TMP_FILE_PATH);
        if (file.exists()) {
            reportLogger.logMessage("Restoring passwd file from backup");
            // The rename moves the backup away. After a success no tmppasswd is left, so a second
            // restore writes the default file instead.
            if (!file.renameTo(new File(PASSWD_FILE_PATH))) {
                reportLogger.logMessage("Could not restore passwd file from backup");
            }
        } else {
            reportLogger.logMessage("No passwd backup exists");
            restoreDefaultPasswordFile();
        }
    }

    /**
     * This method deletes the default password if it was restored by ESA during
     * an activation sequence.
     */
    public void deleteDefaultPasswordFile() {
        if (defaultPasswordRestored) {
            File file = new File(PASSWD_FILE_PATH);
            reportLogger.logMessage("Removing default password file");
            if (file.delete()) {
                reportLogger.logMessage("Default password file sucessfully removed");
            } else {
                reportLogger.logMessage("Could not remove default password file");
            }
        }
    }

    /**
     * Backup the current passwd file.
     */
    public final void backupPasswordFile() {
        reportLogger.logMessage("Attempting to create backup of passwd file");

        File origPasswd = new File(PASSWD_FILE_PATH);
        // With no passwd there is nothing to copy. In that case any older tmppasswd is left
        // untouched.
        if (!origPasswd.exists()) {
            reportLogger.logMessage("There is no passwd file. Ignoring backup");
            return;
        }
        File file = new File(PASSWD_TMP_FILE_PATH);
        if (file.exists()) {
            // A failed delete is only logged. The copy below opens the same file with
            // FileOutputStream, which overwrites its contents anyway.
            if (!file.delete()) {
                reportLogger
                        .logMessage("Failed to delete the temporary passwd file");
            }
        }
        try {
            InputStream input = new FileInputStream(new File(PASSWD_FILE_PATH));
            writeFromStream(input, file);
            // The current passwd is now backed up. It is no longer treated as the restored
            // default, so deleteDefaultPasswordFile will leave it alone.
            defaultPasswordRestored=false;
            reportLogger
                    .logMessage("Backup of password file successfully created");
        } catch (FileNotFoundException e) {
            reportLogger.logMessage("Could not make backup of password file", e);
        } catch (IOException e) {
            reportLogger.logMessage("Could not make backup of password file", e);
        }

    }

    /**
     * Restores ESA default password file
     */
    private void restoreDefaultPasswordFile() {
        // Add default passwd file by stream from resource
        reportLogger.logMessage("Restoring ESA default password file");

        // The default file is read from the classpath relative to this class, and its contents
        // overwrite passwd.
        InputStream input = PasswordManager.class
                .getResourceAsStream(DEFAULT_PASSWORD_FILE);
        File file = new File(PASSWD_FILE_PATH);

        try {
            writeFromStream(input, file);
            // Set only after the whole copy finished without an IOException. A failed write leaves
            // the flag unchanged.
            defaultPasswordRestored = true;
            reportLogger
                    .logMessage("Restored password file using ESA default password file. Password is set to change_me");
        } catch (IOException e) {
            reportLogger.logMessage("Could not make backup of password file", e);
        }
    }

    /**
     * Delete temp password file if exist.
     */
    public void deletebackupPasswordFile() {

        File file = new File(PASSWD_TMP_FILE_PATH);
        if (file.exists()) {
            reportLogger.logMessage("Removing temporary password file");
            if (file.delete()) {
                reportLogger.logMessage("Temporary password file sucessfully removed");
            } else {
                reportLogger.logMessage("Could not remove temporary password file");
            }
        }
    }

    /**
     * Writes a file from an input stream.
     *
     * @param input
     *            The input stream.
     * @param file
     *            The target file.
     * @throws IOException
     *             If the file could not be written.
     */
    private void writeFromStream(InputStream input, File file)
            throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);

            // Copies one byte per read and write call until read returns -1 at end of stream.
            int b = input.read();
            while (b != -1) {
                output.write(b);
                b = input.read();
            }
        } finally {
            // The nested finally still closes output if closing input throws. Both streams are
            // closed whether or not the copy succeeded.
            try {
                input.close();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        }
    }
}
