/*
 * Implements VerifyListener with no effect: progress and failure calls are ignored and isCancelled
 * always returns false, so verification runs fully and silently.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;

public class StubbedVerifyListener implements VerifyListener {

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#verificationFailed(java.lang.String)
     */
    public void verificationFailed(String pFilename) {
    }

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#verifying(java.net.URL,
     *      java.io.File, int, int)
     */
    public void verifying(URL pJarFileUrl, File pLocalFile, int pIndex,
            int pTotal) {
    }

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#cancel()
     */
    public void cancel() {
    }

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#isCancelled()
     */
    public boolean isCancelled() {
        // Never cancels, so the verifier's entry loop ends only after the last entry.
        return false;
    }
}
