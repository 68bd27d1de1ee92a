/*
 * Shows verification progress in a splash window and logs failures. It never reports cancellation,
 * so verification through this listener always runs to the last entry.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.Log;

/**
 * Logs verification events to splash screen
 */
public class SplashVerifyListener implements VerifyListener {

    private SplashWindow window;

    public SplashVerifyListener(SplashWindow pWindow) {
        window = pWindow;
    }

    /**
     * Logs under the Launcher class's logger name rather than this class's.
     */
    private static Logger logger = Log.getLogger(Launcher.class.getName());

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#verifying(java.net.URL,
     *      java.io.File, int, int)
     */
    public void verifying(URL jarFileUrl, File localFile, int index, int total) {
        // The message is the localized "verifying" text, a space and the path part of the jar URL;
        // index and total are passed to the window unchanged.
        String message = Localizer.getString("verifying")
                .concat(" ").concat(jarFileUrl.getFile());
        window.setProgress(message, index, total);
    }

        
    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#verificationFailed(java.lang.String)
     */
    public void verificationFailed(String filename) {
        // Builds "<verification> of <filename> <failed>" from localized words plus a trailing
        // newline, and logs it at severe level; nothing is shown in the window.
        String verificationFailedMessage = Localizer.getString("verification");
        verificationFailedMessage = verificationFailedMessage.concat(" of");
        verificationFailedMessage = verificationFailedMessage.concat(" ");
        verificationFailedMessage = verificationFailedMessage.concat(filename);
        verificationFailedMessage = verificationFailedMessage.concat(" ");
        verificationFailedMessage = verificationFailedMessage.concat(Localizer
                .getString("failed"));
        verificationFailedMessage = verificationFailedMessage + "\n";
        logger.severe(verificationFailedMessage);       
    }

    /**
     * Cancels the verification process
     */
    public void cancel() {
    }

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#isCancelled()
     */
    public boolean isCancelled() {
        return false;
    }
}
