package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;

/**
 * Receives the progress of the jar verification and may cancel it.
 */
public interface VerifyListener {

    public void verifying(URL jarFileUrl, File localFile, int index, int total);

    public void verificationFailed(String filename);

    public void cancel();

    public boolean isCancelled();
}
