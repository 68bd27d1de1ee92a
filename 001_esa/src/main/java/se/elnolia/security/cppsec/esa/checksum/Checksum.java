/*
 * Builds one fingerprint string from a series of values. Each added boolean, int, string, array
 * item or file is hashed with SHA-1 on its own, and the digest is folded into a 20-byte
 * accumulator by XOR. getValue renders the accumulator as "SHA1=" followed by colon-separated
 * upper-case hex. Because XOR is commutative, the order of add calls does not matter, and adding
 * the same value twice removes its effect again. Callers use a fresh instance per fingerprint,
 * make their add calls, then read getValue.
 */
package se.elnolia.security.cppsec.esa.checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.elnolia.security.cppsec.esa.wrapper.MessageLogWrapperFactory;

/**
 * Helper class that calculates checksum (digest) for inputs (String, int, boolean, File)
 * with SHA-1 algorithm. The digest will be calculated by XOR of all sub-digests,
 * and the output string formatted as hex-decimal string in colon.
 */
public class Checksum {
    private static final String UTF8 = "UTF-8";
    private static final String SHA1 = "SHA-1";
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * This stores the digest. Initially it is empty, so really initialized at first XOR calculation.
     * That is first calculation result set the value to it.
     */
    private final byte[] myValue = new byte[20];

    /**
     * This class is supposed be used within package only.
     */
    protected Checksum() {
        // Nothing to init
    }

    protected void addBoolean(boolean toBeCheckedSummed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Booleans and ints are hashed as their decimal text in UTF-8, so addInt(5) and
        // addString("5") contribute the same digest.
        addWithXor(calculateSha1(String.valueOf(toBeCheckedSummed).getBytes(UTF8)));
    }

    protected void addInt(int toBeCheckedSummed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        addWithXor(calculateSha1(String.valueOf(toBeCheckedSummed).getBytes(UTF8)));
    }

    protected void addString(String toBeCheckedSummed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        addWithXor(calculateSha1(toBeCheckedSummed.getBytes(UTF8)));
    }

    /**
     * Each element is added separately, so the order of the array has no effect on the result.
     */
    protected void addStringArray(String[] items) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        for (int i = 0; i < items.length; i++) {
            addString(items[i]);
        }
    }

    protected void addFile(String toBeCheckedSummed) throws IOException, NoSuchAlgorithmException,
            UnsupportedEncodingException {
        // Only a missing file is tolerated: it is logged and contributes nothing, while any other
        // read failure propagates as IOException.
        try {
            addWithXor(calculateSha1(extractFileContent(toBeCheckedSummed)));
        } catch (FileNotFoundException e) {
        	MessageLogWrapperFactory.getLogger(this.getClass()).info("File: " + toBeCheckedSummed + " is excluded from security checksum. File not found.");
        }
    }
    
    protected int addCertsFromDir(String dirPath) throws NoSuchAlgorithmException, IOException,
            UnsupportedEncodingException {
        File dir = new File(dirPath);

        int counter = 0; 

        // A path that is not a directory adds nothing and returns 0. Otherwise only names ending
        // in ".trustedCert" are hashed, and the count also includes files that turn out to be
        // missing when read.
        if (dir.isDirectory()) {
            String[] files = dir.list(new CertFilenameFilter());
            counter = files.length;

            for (int i = 0; i < files.length; i++) {
                addFile(dirPath + FILE_SEPARATOR + files[i]);
            }
        }

        return counter;
    }

    private static class CertFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.endsWith(".trustedCert");
        }
    }

    private void addWithXor(byte[] subDigest) {
        for (int i = 0; i < 20; i++) {
            myValue[i] = (byte) (myValue[i] ^ subDigest[i]);
        }
    }

    protected String getValue() {
        return "SHA1=" + toColonHex(myValue);
    }

    protected static byte[] calculateSha1(byte[] inputObject) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance(SHA1);
        sha1.update(inputObject);
        return  sha1.digest();
    }

    protected static byte[] extractFileContent(String pathFn) throws FileNotFoundException, IOException {
        File f = new File(pathFn);
        // The whole file is read in one call. If fewer bytes than the file length arrive, an
        // IOException is thrown instead of hashing a partial file, and the stream is closed either
        // way.
        FileInputStream fis = new FileInputStream(f);
        try {
            byte[] content = new byte[(int) f.length()]; // file.size
            int read = fis.read(content);
            if (read != f.length()) {
                throw new IOException("Whole file not read!" + pathFn);
            }
            return content;
        } finally {
            fis.close();
        }
    }

    // convert byte[] type for possible written into repository (SHA1=E9:8D:92:54...)
    private static String toColonHex(byte[] arrayBytes) {
        if (null == arrayBytes) {
            return null;
        }

        byte[] HEX_CHAR_TABLE = "0123456789ABCDEF".getBytes();
        byte[] arrayNumbers = new byte[] {};

        if (arrayBytes.length != 0) {
            // Each byte takes two hex digits plus a separator, except the last byte, so 20 bytes
            // give 59 characters.
            arrayNumbers = new byte[(arrayBytes.length * 3) - 1];
        }

        for (int i = 0; i < arrayBytes.length; i++) {
            if (i != 0) {
                // The colon goes before every byte but the first, in the slot just left of that
                // byte's two digits.
                arrayNumbers[(i * 3) - 1] = 0x3a;
            }

            // The mask clears the sign extension of negative bytes. For 0xE9 the high nibble is
            // 14, giving 'E', and the low nibble 9 gives '9'.
            int idx = (arrayBytes[i] >> 4) & 0xf;
            arrayNumbers[(i * 3) + 0] = HEX_CHAR_TABLE[idx];
            idx = arrayBytes[i] & 0xf;
            arrayNumbers[(i * 3) + 1] = HEX_CHAR_TABLE[idx];
        }

        return new String(arrayNumbers);
    }
}
