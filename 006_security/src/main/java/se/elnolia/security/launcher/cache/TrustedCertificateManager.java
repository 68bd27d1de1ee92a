/*
 * Builds the trust anchors for jar checking from the certificates of the code source this class
 * was loaded from. If there are none, an empty array is returned, which makes the jar verifier
 * skip entry checks. Otherwise each certificate must be X.509 and currently valid, or a
 * LauncherException is thrown.
 */
package se.elnolia.security.launcher.cache;

import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.util.Log;

/**
 * Handles the trusted certificates for the launcher.
 * 
 */
class TrustedCertificateManager {
    /**
     * Holds the last result; it is the same array returned to the caller.
     */
    private X509Certificate[] trustedCerts;

    private static Logger logger = Log.getLogger(TrustedCertificateManager.class.getName());
    

    X509Certificate[] getTrustedcerts() throws LauncherException {
        CodeSource codeS = getClass().getProtectionDomain().getCodeSource();
        logger.finest("Trying to get the certificate from launcher jar-file");
        // Code that is not signed yields null here, which is handled next.
        Certificate[] certs = codeS.getCertificates();
        if (certs == null) {
            logger.warning("No trusted certificate found.");
            return new X509Certificate[0];
        }
        logger.finest("Got trusted certificates: " + certs.toString() + " from launcher jar-file.\n");

        trustedCerts = new X509Certificate[certs.length];

        // All certificates of the code source are kept, not only one signer's. The first
        // certificate that is not X.509, or is outside its validity period, aborts the whole call.
        for (int i = 0; i < certs.length; i++) {
            if (!(certs[i] instanceof X509Certificate)) {
                logger.severe("Trusted Certificate is not X509. Type= " + certs[i].getType());
                throw new LauncherException("Trusted Certificate is not X509. Type= " + certs[i].getType());
            } else {
                X509Certificate cert = (X509Certificate) certs[i];
                try {
                    cert.checkValidity();
                    trustedCerts[i] = cert;
                    logger.fine("Added trusted certificate with SubjectDN: " + cert.getSubjectDN() + "\n");
                } catch (CertificateException e) {
                    logger.severe("Certificate with SubjectDN=" + cert.getSubjectDN() + " is not valid");
                    throw new LauncherException("Certificate with SubjectDN=" + cert.getSubjectDN()
                            + " is not valid", e);
                }

            }
        }
        return trustedCerts;

    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError with the same message.
     */
    static Class classForName(String pClassName) {
        try {
          return Class.forName(pClassName);
        }
        catch(java.lang.ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
}
