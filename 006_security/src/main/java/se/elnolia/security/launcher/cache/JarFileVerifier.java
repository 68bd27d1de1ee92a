/*
 * Verifies a downloaded jar against a set of trusted X.509 certificates and reports progress and
 * failures to a VerifyListener. verifyJarFile first checks that every entry named in the manifest
 * exists. It then streams the archive with verification on, reading each entry fully so its
 * signers are known. verifyJarEntry gets each non-directory entry's signer chain from
 * getCodeSigners, and checkCodeCerts splits that chain at self-signed certificates, validates each
 * sub-chain and asks isTrusted whether a trusted certificate issued its root. The leaf of the
 * first chain that passes is cached in lastValidatedLeafCert, so later entries with the same leaf
 * skip the checks.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;

class JarFileVerifier {

    private static Logger logger = Log.getLogger(JarFileVerifier.class.getName());

    /**
     * Trust anchors given by the caller; an empty array makes verifyJarEntry skip all signer
     * checks and accept every entry.
     */
    private X509Certificate[] trustedCerts = null;

    /**
     * Leaf of the last chain that passed validation and trust. It is shared across entries and
     * across calls on the same instance, and it is never reset.
     */
    private X509Certificate lastValidatedLeafCert = null;

    /**
     * Receives progress and failure messages; its isCancelled is polled once before each entry.
     */
    private VerifyListener listener;

    JarFileVerifier(X509Certificate[] trustedCerts, VerifyListener listener) {
        this.trustedCerts = trustedCerts;
        this.listener = listener;
    }

    /**
     * Verifies the certificates in a jarfile. The jarfile has the certificates
     * tied to the elements in a manifest and the certificate used to verify the
     * manifest itself is tied to the corresponding signature file.
     */
    void verifyJarFile(File jarFile, URL sourceURL) throws VerifyException {
        FileInputStream stream = null;
        JarInputStream jin = null;
        // Running count of entry data bytes read so far, reported to the listener as the progress
        // index.
        int readBytes = 0;
        int numReadBytes = 0;
        byte[] buffer = new byte[8192];
        logger.fine("Validating file " + jarFile);
        try {
            // Opened separately as a JarFile because the manifest lookup and getEntry need random
            // access. It is closed before streaming starts, even when the check throws.
            JarFile manifestJar = new JarFile(jarFile);
            boolean missingEntries;
            try {
                missingEntries = hasMissingEntries(manifestJar);
            } finally {
                manifestJar.close();
            }
            // A manifest naming an entry that is absent from the archive fails the whole file. A
            // missing manifest surfaces as an IOException from hasMissingEntries and ends in the
            // IOException branch below.
            if (missingEntries) {
                listener.verificationFailed(sourceURL.getFile());
                throw new VerifyException("Failed to verify " + sourceURL
                        + ". Jarfile has been tampered with");
            }

            stream = new FileInputStream(jarFile);
            // The true flag turns on signature checking, so a digest mismatch while reading throws
            // SecurityException, which is handled below.
            jin = new JarInputStream(stream, true);
            // Initial progress is 0 out of the bytes the raw file stream still reports as
            // available.
            listener.verifying(sourceURL, jarFile, readBytes, stream
                    .available());
            JarEntry jarEntry = jin.getNextJarEntry();
            // Stops early without error when the listener reports cancellation; the method then
            // returns normally with the remaining entries unchecked.
            while (jarEntry != null && !listener.isCancelled()) {
                // Entry data must be read to its end before the entry's signers are available, so
                // each entry is drained into the scratch buffer even though the bytes are
                // discarded.
                while ((numReadBytes = jin.read(buffer, 0, buffer.length)) != -1) {
                    readBytes += numReadBytes;
                }
                // Directories carry no signatures and are skipped.
                if(!jarEntry.isDirectory()) {
                    verifyJarEntry(jarEntry);
                    // The total is estimated as the bytes read so far plus what the file stream
                    // still reports as available.
                    listener.verifying(sourceURL, jarFile, readBytes,
                            readBytes + stream.available());
                }
                jarEntry = jin.getNextJarEntry();
            }
            // Closing here and setting jin to null keeps the finally block from closing it again;
            // on the failure paths the finally block closes both streams.
            jin.close();
            jin = null;
        } catch (VerifyException e) {
            logger.warning("Could not verify file: " + sourceURL);
            throw e;
        } catch (SecurityException e) {
            listener.verificationFailed("SecurityException "
                    + sourceURL.getFile());
            throw new VerifyException("Failed to verify " + sourceURL, e);
        } catch (IOException e) {
            listener.verificationFailed("IOException " + sourceURL.getFile());
            throw new VerifyException("Failed to verify " + sourceURL, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    stream = null;
                } catch (IOException e) {
                    logger.severe("Failed to close fileinputstream " + jarFile
                            + e.toString());
                }
            }

            if (jin != null) {
                try {
                    jin.close();
                    jin = null;
                } catch (IOException e) {
                    logger.fine("Failed to close jarinputstream " + jarFile
                            + e.toString());
                }
            }
        }
    }

    /**
     * Accepts an entry if it is signed by a chain that checkCodeCerts accepts. Unsigned entries
     * are tolerated only under META-INF/, where the manifest and signature files live. Any
     * VerifyException is reported to the listener and rethrown with the entry name, so an unsigned
     * entry produces two listener calls.
     */
    private void verifyJarEntry(JarEntry jarEntry) throws VerifyException {
        Certificate[] certs = null;

        if (trustedCerts.length == 0) {
            logger
                    .warning("Verification of jar file skipped because no trusted "
                            + "certificate was found. Is launcher.jar signed?");
            return;
        }
        try {
            certs = getCodeSigners(jarEntry);
            // Both null and an empty array count as unsigned.
            if ((certs == null || certs.length == 0)) {
                if (!jarEntry.getName().startsWith("META-INF/")) {
                    listener.verificationFailed("Unsigned jar file");
                    throw new VerifyException("Unsigned jar entry :"
                            + jarEntry.getName());
                }
            } else {
                checkCodeCerts(certs);
            }
        } catch (VerifyException e) {
            listener.verificationFailed("failed to verify");
            throw new VerifyException("Failed to verify entry "
                    + jarEntry.getName(), e);
        }
    }

    /*
     * Gets Code Signers for a JarEntry. JarEntry.getCodeSigners is called
     * through reflection when available, otherwise the entry's certificates
     * are used.
     */
    private Certificate[] getCodeSigners(JarEntry jarEntry)
            throws VerifyException {
        // When the JarEntry class offers getCodeSigners, only a single signer is accepted, and its
        // cert path is returned as an array in the path's order; for X.509 paths the signer's own
        // certificate comes first. Otherwise the method falls back to getCertificates, which may
        // hold several chains back to back.
        if (isRunningJava5()) {
            logger.finer("Java 5 detected.");
            try {
                Method getCodeSignersMethod = jarEntry.getClass().getMethod(
                        "getCodeSigners");
                Object[] codeSigners = (Object[]) getCodeSignersMethod
                        .invoke(jarEntry);
                // No signers returns null, which verifyJarEntry treats as an unsigned entry.
                if (codeSigners == null || codeSigners.length == 0) {
                    return null;
                }
                if (codeSigners.length > 1) {
                    throw new VerifyException("Ambigously signed entry: "
                            + jarEntry.getName());
                }
                Object codeSigner = codeSigners[0];
                Method getSignerCertPathMethod = codeSigner.getClass()
                        .getMethod("getSignerCertPath");
                CertPath path = (CertPath) getSignerCertPathMethod
                        .invoke(codeSigner);
                List certsInChain = path.getCertificates();
                Certificate[] certs = new Certificate[certsInChain.size()];
                certsInChain.toArray(certs);
                return certs;
            } catch (SecurityException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (NoSuchMethodException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (IllegalArgumentException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (IllegalAccessException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (InvocationTargetException e) {
                // The reflective call wraps whatever getCodeSigners or getSignerCertPath threw, so
                // the cause is passed on instead of the wrapper.
                throw new VerifyException(
                        "Unable to perform verification, InvocationTargetException:",
                        e.getCause());
            }
        }
        return jarEntry.getCertificates();
    }

    /**
     * Reports whether JarEntry exposes a public getCodeSigners method. A SecurityException during
     * the lookup is logged and treated as absence.
     */
    private boolean isRunningJava5() {
        try {
            Method mth = (JarEntry.class).getMethod("getCodeSigners");
            return true;
        } catch (SecurityException e) {
            logger.fine("Cannot determine if running Java 5.");
            return false;
        } catch (NoSuchMethodException e) {
            // We are running Java 1.4
        }
        return false;
    }

    /**
     * Accepts certs if some sub-chain ending at a self-signed root validates and its root is
     * issued by a trusted certificate; otherwise throws VerifyException. Example: for certs
     * [A,B,R1,C,R2] the roots are [2,4], so chains 0..2 and then 3..4 are tried in order, and the
     * leaf of the first one that passes (A or C) becomes lastValidatedLeafCert.
     */
    private void checkCodeCerts(Certificate[] certs) throws VerifyException {
        // Optimization: omit certificate validation if the signers do not
        // change between entries.
        if(lastValidatedLeafCert != null) {

            // A leaf equal to the last success skips every check, including the validity-period
            // check.
            if (certs[0].equals(lastValidatedLeafCert)) {
                return;
            }
        }
        // Throws before the loop if no certificate is self-signed.
        int[] roots = getCodeCertsRoots(certs);
        for (int i = 0; i < roots.length; i++) {
            int start;
            // Each chain runs from one past the previous root up to the current root. Both else
            // branches yield roots[i-1]+1; for example, roots [2,3] give a second chain of just
            // index 3, the root alone.
            if (i == 0) {
                start = 0;
            } else if (roots[i] == roots[i - 1] + 1) {
                start = roots[i];
            } else {
                start = roots[i - 1] + 1;
            }
            // A later chain whose leaf matches the cached one is accepted at once.
            if(lastValidatedLeafCert != null) {
                if (certs[start].equals(lastValidatedLeafCert)) {
                    return;
                }
            }
            // isTrusted is consulted only after the chain validates, because && short-circuits.
            if (validateChain(certs, start, roots[i])
                    && isTrusted((X509Certificate) certs[roots[i]])) {
                lastValidatedLeafCert = (X509Certificate) certs[start];
                logger.fine("Last Validated Leaf Cert set to " + lastValidatedLeafCert.getSubjectDN()); 
                return;
            }
        }
        throw new VerifyException("Could not verify code signing certs");
    }

    /**
     * Validates a certificate chain
     * 
     * @param certs
     *            The certificate chain
     * @param start
     *            The first certificate to validate
     * @param end
     *            The last certificate to validate
     * @return True if the certificate chain is valid.
     */
    private boolean validateChain(Certificate[] certs, int start, int end) {
        X509Certificate cert;
        // Each certificate must be within its validity period and signed by the next one. The last
        // one, the root, must verify with its own public key, since roots are self-signed. The
        // first failure is logged and the method returns false.
        for (int i = start; i <= end; i++) {
            cert = (X509Certificate) certs[i];
            try {
                cert.checkValidity();
                if ((i + 1) <= end) {
                    cert.verify(certs[i + 1].getPublicKey());
                } else {
                    cert.verify(certs[i].getPublicKey());
                }
            } catch (CertificateException e) {
                logger.severe("Certificate not valid " + cert + e.toString());
                return false;
            } catch (GeneralSecurityException e) {
                // The logged chain lists subjects from start up to, but not including, end.
                StringBuffer buffer = new StringBuffer();
                buffer.append("Could not verify signature of certificate ");
                buffer.append(((X509Certificate) certs[i]).getSubjectDN())
                .append("\n");
                buffer.append("Certificate chain consists of: \n");
                for (int k = start; k < end; k++) {
                    buffer.append(((X509Certificate) certs[k]).getSubjectDN());
                    buffer.append("\n");
                }
                logger.severe(buffer.toString() + e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns, in ascending order, the indices of certs whose subject DN equals their issuer DN;
     * these mark the chain ends for checkCodeCerts. Example: [leaf, CA, root] gives [2]. When
     * there are none, all subjects are logged and VerifyException is thrown, so callers always get
     * at least one index.
     */
    private int[] getCodeCertsRoots(Certificate[] certs) throws VerifyException {
        logger.fine("Certificate chain has length " + certs.length);
        Vector rootCerts = new Vector(1);
        X509Certificate cert;
        StringBuffer buffer;
        for (int i = 0; i < certs.length; i++) {
            cert = (X509Certificate) certs[i];
            // Self-signed certificates are treated as roots
            if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
                logger.fine("Added Root Code Signing CA "
                        + cert.getSubjectDN());
                rootCerts.addElement(new Integer(i));
            }

        }
        if (rootCerts.size() == 0) {
            buffer = new StringBuffer();
            buffer.append("No root certificates found among: \n");
            for (int i = 0; i < certs.length; i++) {
                buffer.append(((X509Certificate) certs[i]).getSubjectDN())
                .append("\n");
            }
            logger.severe(buffer.toString());
            throw new VerifyException(
            "Incomplete certificate chain. No root certificate found");
        } else {
            int[] roots = new int[rootCerts.size()];
            for (int i = 0; i < roots.length; i++) {
                roots[i] = ((Integer) rootCerts.elementAt(i)).intValue();
            }
            return roots;
        }
    }

    /**
     * Checks whether the supplied certificate is issued by a trusted CA.
     * 
     * @param rootCert
     *            Certificate to check.
     * @return True if the certificate is issued by a trusted CA.
     */
    private boolean isTrusted(X509Certificate rootCert) {
        // Scans the trusted certs in order for one whose subject matches rootCert's issuer and
        // whose key verifies rootCert's signature. A name match with a failing signature is logged
        // and the scan continues, so certificates sharing a name are each tried.
        for (int i = 0; i < trustedCerts.length; i++) {
            if (rootCert.getIssuerDN().equals(trustedCerts[i].getSubjectDN())) {
                try {
                    rootCert.verify(trustedCerts[i].getPublicKey());
                } catch (GeneralSecurityException e) {
                    logger.severe("Failed to verify signature of "
                            + rootCert.getSubjectDN());
                    continue; // try next
                }
                return true;
            }

        }
        return false;// none of trusted certs issued this
    }

    /**
     * Only the per-entry sections of the manifest are checked, not the main attributes. The first
     * name without a matching archive entry is logged and ends the scan with true, while a jar
     * with no manifest raises IOException.
     */
    private boolean hasMissingEntries(JarFile jarFile) throws IOException {
        Manifest manifest = jarFile.getManifest();
        if (manifest == null) {
            throw new IOException("No manifest found for: "
                    + jarFile.getName());
        }
        Iterator entries = manifest.getEntries().entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String name = (String) entry.getKey();
            if (jarFile.getEntry(name) == null) {
                logger.severe(jarFile.getName() + " has been tampered with."
                        + " File " + name + " is missing.");
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * same message.
     */
    static Class classForName(String pClassName) {
        try {
            return Class.forName(pClassName);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
