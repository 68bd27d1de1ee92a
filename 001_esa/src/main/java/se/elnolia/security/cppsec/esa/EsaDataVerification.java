package se.elnolia.security.cppsec.esa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;

import se.elnolia.security.cppsec.esa.logger.EsaReportLogger;
import se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstants;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;

/**
 * Keeps the enrollment state files, which hold a Base64 SHA-1 hash. Also keeps the reset file,
 * which holds "iscfPath;hash", and the install marker file, which only has to exist.
 */
public class EsaDataVerification {

	private static final String START_TAG_OF_BODY = "<body>";
	private static final String STOP_TAG_OF_BODY = "</body>";
	private static final char SEPARATOR = ';'; 
	private final EsaConstants constants = EsaConstantsFactory.getEsaConstants();

	/**
	 * Method for calculating sha1 of string data.
	 * 
	 * @param data
	 *            - string data to calculate sha1 of.
	 * @return byte array containing sha1 value.
	 * @throws SecurityActivationException
	 *             - thrown if sha1 could not be calculated.
	 */
	public static byte[] calculateSha1(final String data) throws SecurityActivationException {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Hashes the UTF-8 bytes, so the result does not depend on the platform default
			// charset.
			md.update(data.getBytes("UTF-8"));
			return md.digest();
		} catch (final NoSuchAlgorithmException e) {
			throw new SecurityActivationException("Support for algorithm SHA-1 is missing on node!", e);
		} catch (final UnsupportedEncodingException e) {
			throw new SecurityActivationException("Support for encoding UTF-8 is missing on node!", e);
		}
	}

	/**
	 * Method for calculating sha1 Base64 encoded of string data.
	 * 
	 * @param data
	 *            - string data.
	 * @return sha1 converted to Base64.
	 * @throws SecurityActivationException
	 *             - thrown if sha1 could not be calculated.
	 */
	public static String calculateSha1Base64(final String data) throws SecurityActivationException {
		// SHA-1 gives 20 bytes, so the Base64 text is always 28 characters and ends in one '='
		// pad.
		return convertToBase64(calculateSha1(data));
	}

	private static String convertToBase64(final byte[] data) {
		return new String(Base64.encode(data));
	}
	
	/**
	 * Method for checking current enrollment data. This method reads the state
	 * file and hashes the current enrollment data and compares its hash value
	 * with the one stored in the state file.
	 * 
	 * @param currentEnrollmentData
	 *            - input parameter
	 * @param statePath
	 *            - path to the enrollment state file
	 * @return true if a new enrollment is needed (hash differs or state file missing / unreadable),
	 *         false if enrollment has already been performed with the current data
	 * @throws SecurityActivationException
	 *             if SHA1 or encoding is not supported
	 */
	public boolean checkCurrentEnrollmentData(final String currentEnrollmentData, String statePath) throws SecurityActivationException {
		boolean result;
		// Compare enrollment parameters with previous          		
		// If the state file does not exist, then ENROLLMENT
		// is always performed
		result = !compareWithStateFile(calculateSha1Base64(currentEnrollmentData), statePath);
		return result;
	}
	
	/**
	 * Method for checking current enrollment data. This method reads the IPsec state
	 * file and hashes the current enrollment data and compares its hash value
	 * with the one stored in the state file.
	 * 
	 * @param currentEnrollmentData
	 *            - input parameter
	 * @return true if a new enrollment is needed (hash differs or state file missing / unreadable),
	 *         false if enrollment has already been performed with the current data
	 * @throws SecurityActivationException
	 *             if SHA1 or encoding is not supported
	 */
	public boolean checkCurrentIpsecEnrollmentData(final String currentEnrollmentData) throws SecurityActivationException {
		boolean result;
		// Compare enrollment parameters with previous          		
		// If the IPsec state file does not exist, then ENROLLMENT
		// is always performed
		result = !compareWithIpsecStateFile(calculateSha1Base64(currentEnrollmentData));
		return result;
	}

	/**
	 * Method performing all necessary checks before reset is allowed. This
	 * method will fail if the ISCF body is changed compared to installation or
	 * irregularities in any of the used files has occurred.
	 * 
	 * @return boolean inidicating if a reset can be performed or not.
	 */
	public boolean checkResetAllowed() {
		// Stays false unless the file split, the ISCF read and the hash check all succeed.
		boolean allowReset = false;
		try {
			final String fileContent = extractFileContent(constants.getEsaResetFilePath());

			// The path is taken up to the first ';', so the path itself must not contain one.
			// Base64 never contains ';'.
			final int index = fileContent.indexOf(SEPARATOR);
			// A reset file with no separator, including an empty one, silently disallows reset.
			if (-1 != index) {
				// ISCF path
				final String iscfLocalPath = fileContent.substring(0, index);
				// Saved ISCF body hash
				final String savedIscfHash = fileContent.substring(index + 1); 
			    // Verify ISCF hash
				verifyIscfHash(removeSpaces(findIscfBody(extractFileContent(iscfLocalPath))), savedIscfHash);
				allowReset = true;
			}
		} catch (final Throwable e) {
			EsaReportLogger.getInstance().logMessage("Exception caught when performing pre-reset check. "
				+"Reset will not be allowed.");
		}
		return allowReset;
	}

	/**
	 * Method for checking if the file esa.reset exists.
	 * 
	 * @return boolean indicating if the file exists or not.
	 */
	public boolean resetFileExists() {
		// Only existence is checked, not content.
		return new File(constants.getEsaResetFilePath()).exists();
	}

	/**
	 * Method for checking if the install indicator file exists.
	 * 
	 * @return boolean indicating if install indicator is set or not.
	 */
	public boolean installIndicatorIsSet() {
		return new File(constants.getEsaInstallFilePath()).exists();
	}
	
	/**
	 * Compares the given input sha1 string data with one stored in the given state file.
	 * 
	 * @param currentHash
	 *            - input string data for verification
	 * @param esaStateFilePath
	 *            - path to the state file
	 * @return boolean indicating whether enrollment has already been performed with the current data.
	 */
	protected boolean compareWithStateFile(final String currentHash, final String esaStateFilePath) {
		boolean result = false;
		try {
			EsaReportLogger.getInstance().logMessage("Extracting stored OTP from " + esaStateFilePath);
			final String storedOtpHash = extractFileContent(esaStateFilePath);
			// The comparison is exact. The writers store the hash with no trailing newline, so an
			// added newline would count as a mismatch.
			if ("".equals(storedOtpHash)) {
				EsaReportLogger.getInstance().logMessage("Incorrect format of state file! Performing new enrollment!");
			} else if (storedOtpHash.equals(currentHash)) {
				result = true;
				EsaReportLogger.getInstance().logMessage("Enrollment has already been performed with current data.");
			} else {
				EsaReportLogger.getInstance().logMessage("New and current configuration does not match. Performing new enrollment!");
			}
		} catch (final FileNotFoundException e) {
			EsaReportLogger.getInstance().logMessage("No previous state file found. Performing new enrollment!");
	    } catch (final IOException e) {
	    	EsaReportLogger.getInstance().logMessage("Previous state file could not be read. Performing new enrollment!");
		}
		return result;
	}

	/**
	 * Compares the given input sha1 string data with one stored in IPSEC state file.
	 * 
	 * @param currentHash
	 *            - input string data for verification
	 * @return boolean indicating whether enrollment has already been performed with the current data.
	 */
	protected boolean compareWithIpsecStateFile(final String currentHash) {
		// Same rules as compareWithStateFile, but the path comes from the constants.
		boolean result = false;
		try {
			final String storedOtpHash = extractFileContent(constants.getEsaIpsecStateFilePath());
			if ("".equals(storedOtpHash)) {
				// Empty IPsec state file
				EsaReportLogger.getInstance().logMessage("Incorrect format of state file! Performing new enrollment!");
			} else if (storedOtpHash.equals(currentHash)) {
				result = true;
				EsaReportLogger.getInstance().logMessage("Enrollment has already been performed with current data.");
			} else {
				EsaReportLogger.getInstance().logMessage("New and current configuration does not match. Performing new enrollment!" );
			}
		} catch (final FileNotFoundException e) {
			EsaReportLogger.getInstance().logMessage("No previous esa.state found. Performing new enrollment!");
	    } catch (final IOException e) {
	    	EsaReportLogger.getInstance().logMessage("Previous esa.state could not be read. Performing new enrollment!");
		}
		return result;
	}

	/**
	 * Method for deleting esa.state and esa.reset file.
	 */
	public void deleteFiles() {
		// Failures are only logged, so the reset file is deleted even if the state file could not
		// be.
		deleteStateFile();
		deleteResetFile();
	}
	
	/**
	 * Method for creating the file esa.reset. The file holds the ISCF path and
	 * the Base64 sha1 of its body, separated by ';'.
	 */
	public void enableReset(String iscfPath) {
		EsaReportLogger.getInstance().logMessage("Creating file esa.Reset");
		try {
			// Truncates the file before the ISCF is read. If reading fails, the file is left
			// empty, and checkResetAllowed treats an empty file as no reset.
			final FileOutputStream fos = new FileOutputStream(constants.getEsaResetFilePath(), false);
			final OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF8");
			try {
				// Find ISCF body
				final String save = removeSpaces(findIscfBody(extractFileContent(iscfPath)));
				fw.write(iscfPath);
				fw.write(SEPARATOR);
				fw.write(calculateSha1Base64(save));
			} finally {
				fw.close();
			}
		} catch (final Throwable e) {
			EsaReportLogger.getInstance().logMessage("Failed to write new esa.reset");
		}
	}

	/**
	 * Returns false only if creating the file throws. A file that already exists counts as
	 * success.
	 */
	public boolean indicateInstall() {
		boolean result = true;
		EsaReportLogger.getInstance().logMessage("Creating file esa.install");
		try {
			final File file = new File(constants.getEsaInstallFilePath());
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (final Throwable e) {
			result = false;
			EsaReportLogger.getInstance().logMessage("Failed to create esa.install");
		}
		return result;
	}

	/**
	 * Method for extracting the content of a file.
	 * 
	 * @param fileToRead
	 *            path to read.
	 * @return the content of the file.
	 */
	protected static String extractFileContent(final String fileToRead) throws FileNotFoundException, IOException {
		// Each byte becomes the char of the same value, 0 to 255, so multi-byte characters are not
		// decoded. Stored hashes depend on this mapping, and reading through a Reader would change
		// them. An empty file gives "".
		final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToRead));
		try {
			final StringBuffer sb = new StringBuffer();
			int read = 0;
			while (-1 != (read = bis.read())) {
				sb.append((char) read);
			}
			return sb.toString();
		} finally {
			bis.close();
		}
	}

	/**
	 * Finds the ISCF body which should be surrounded by <body> tags.
	 * 
	 * @param param
	 *            the iscf string
	 * @return the body of iscf
	 * @throws SecurityActivationInputException
	 */
	protected String findIscfBody(final String param) throws SecurityActivationInputException {
		// Requires exactly one "<body>" and exactly one "</body>". The match is case-sensitive.
		final int bodyStart = param.indexOf(START_TAG_OF_BODY);
		final int bodyStartLast = param.lastIndexOf(START_TAG_OF_BODY);
		final int bodyStop = param.indexOf(STOP_TAG_OF_BODY);
		final int bodyStopLast = param.lastIndexOf(STOP_TAG_OF_BODY);
		if (-1 == bodyStart || -1 == bodyStop || bodyStart != bodyStartLast || bodyStop != bodyStopLast
				|| bodyStop < bodyStart) {
			throw new SecurityActivationInputException(
					"The provided ISCF does not contain the correct XML tag <body>..</body>.");
		}
		// Keeps both tags. For example, "a<body>x</body>b" gives "<body>x</body>".
		return param.substring(bodyStart, bodyStop + STOP_TAG_OF_BODY.length());
	}

	/**
	 * Method running through a string and removing all characters having numeric
	 * value <= 32. This will include spaces, carriage return and line feed, to
	 * create a string as independent as possible.
	 * 
	 * @param param
	 *            string to remove characters from.
	 * @return String with characters having numeric value <= 32 removed
	 */
	protected String removeSpaces(final String param) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < param.length(); ++i) {
			// Drops every char 0x20 or below, including space, tab, CR and LF. For example,
			// "<body> a\r\n</body>" becomes "<body>a</body>".
			if (param.charAt(i) > 0x20) {
				sb.append(param.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Method for verifying the ISCF. Checks the validity time, then runs the
	 * methods verifyIscfSize, verifyIscfHash and verifyIscfHmac. If any of
	 * these fail an SecurityActivationInputException will be thrown.
	 * 
	 * @param iscfPath
	 *            path to the ISCF.
	 * @param dhOtp
	 *            key used for the HMAC calculation
	 * @param providedHash
	 *            expected Base64 sha1 of the ISCF body
	 * @throws SecurityActivationException
	 *             thrown if the hash or HMAC could not be calculated
	 * @throws SecurityActivationInputException
	 *             thrown if the time, size, hash or HMAC of the ISCF could not be
	 *             verified
	 */
	public void verifyIscf(final String iscfPath, final String dhOtp, final String providedHash,
		final String providedHmac, final String notValidBefore, final String notValidAfter)
			throws SecurityActivationException, SecurityActivationInputException {
		// The time window is checked first. Then come size, hash and HMAC, and the first one that
		// fails throws.
		boolean isTimeValid = EsaTimeValidator.checkValidTime(notValidBefore, notValidAfter);
		if (isTimeValid) {
			try {
				final String rawIscfBody = extractFileContent(iscfPath);
				final String body = removeSpaces(findIscfBody(rawIscfBody));
				verifyIscfSize(body);
				verifyIscfHash(body, providedHash);
				verifyIscfHmac(body, dhOtp, providedHmac);
			} catch (final FileNotFoundException e) {
				throw new SecurityActivationInputException(
						"The ISCF was not found! Provided path: " + iscfPath, e);
			} catch (final IOException e) {
				throw new SecurityActivationInputException(
						"The ISCF could not be read! Provided path: " + iscfPath, e);
			}
		} else {
			throw new SecurityActivationInputException("The ISCF is not valid at this time!");
		}
	}

	protected void verifyIscfHash(final String param, final String providedHash)
			throws SecurityActivationException, SecurityActivationInputException {
		final String currentHash = calculateSha1Base64(param);
		// Exact, case-sensitive comparison of the Base64 text.
		if (!currentHash.equals(providedHash)) {
			throw new SecurityActivationInputException(
					"The ISCF does not have a correct hash. Provided / Actual: " + providedHash + " / "
							+ currentHash);
		}
	}

	protected void verifyIscfHmac(final String param, final String dhOtp, final String providedHmac)
			throws SecurityActivationException, SecurityActivationInputException {
		final byte[] currentHmac = EsaProxyFactory.getEsaProxy().calculateHmacSha1(param, dhOtp);
		final String currentBase64Hmac = convertToBase64(currentHmac);
		// Both sides are Base64 of the HMAC-SHA1 bytes, so they must match character for
		// character.
		if (!providedHmac.equals(currentBase64Hmac)) {
			throw new SecurityActivationInputException("The ISCF and RIC does not match!");
		}
	}

	protected void verifyIscfSize(final String param) throws SecurityActivationInputException {
		// Counts bytes in the platform default encoding. 64000 bytes or more is rejected, so 63999
		// is the largest size allowed.
		if (64000 <= param.getBytes().length) {
			throw new SecurityActivationInputException(
					"The body of the ISCF can not be larger than 64000 bytes! Current size: "
							+ param.getBytes().length);
		}
	}

	/**
	 * Method for writing the hash of the input to the esa.state file.
	 * 
	 * @param input
	 *            current enrollment data to hash and store.
	 */
	public void writeStateFile(final String input) {
		
		try {
			// Overwrites the file and writes no newline, so compareWithStateFile can compare it
			// exactly.
			final FileOutputStream fos = new FileOutputStream(constants.getEsaStateFilePath(), false);
			final OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF8");
			try {
				fw.write(calculateSha1Base64(input));
			} finally {
				fw.close();
			}
		} catch (final Throwable e) {
			EsaReportLogger.getInstance().logMessage("Failed to write new esa.state");
		}
	}
	
	/**
	 * Method for writing the hash of the input to the esaIpsec.state file.
	 * 
	 * @param input
	 *            current enrollment data to hash and store.
	 */
	public void writeIpsecStateFile(final String input) {
		
		try {
			final FileOutputStream fos = new FileOutputStream(constants.getEsaIpsecStateFilePath(), false);
			final OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF8");
			try {
				fw.write(calculateSha1Base64(input));
			} finally {
				fw.close();
			}
		} catch (final Throwable e) {
			EsaReportLogger.getInstance().logMessage("Failed to write new esaIpsec.state");
		}
	}
	
	/**
	 * Method for deleting the esa.reset file.
	 * 
	 */
	public static void deleteResetFile() {
		
		final String EsaResetFilePath = EsaConstantsFactory.getEsaConstants().getEsaResetFilePath();
		final File esaResetFile = new File(EsaResetFilePath);
		// File.delete returns false when the file is absent too, so a missing reset file is also
		// logged.
		if (!esaResetFile.delete()) {
			EsaReportLogger.getInstance().logMessage("Unable to delete file: " + EsaResetFilePath);
        }
	}

	/**
	 * Method for deleting the esa.install file.
	 * 
	 */
	public void removeInstallIndicator() {
		
		final String EsaInstallFilePath = EsaConstantsFactory.getEsaConstants().getEsaInstallFilePath();
		final File esaInstallFile = new File(EsaInstallFilePath);
		if (!esaInstallFile.delete()) {
			EsaReportLogger.getInstance().logMessage("Unable to delete file: " + EsaInstallFilePath);
		}
	}
	
	/**
	 * Method for deleting the esaIpsec.state file.
	 * 
	 */
	public static void deleteIpsecStateFile() {
		
		final String EsaStateFilePath = EsaConstantsFactory.getEsaConstants().getEsaIpsecStateFilePath();
		final File esaStateFile = new File(EsaStateFilePath);
	    // The existence check keeps a file that is already absent from being logged as a failed
	    // delete.
	    if (esaStateFile.exists()) { 
	        if (!esaStateFile.delete()) {
	        	EsaReportLogger.getInstance().logMessage("Unable to delete file: " + EsaStateFilePath);
		    } 
	    }
	}
	
	/**
	 * Method for deleting the esa.state file.
	 * 
	 */
	public static void deleteStateFile() {
		
		final String EsaStateFilePath = EsaConstantsFactory.getEsaConstants().getEsaStateFilePath();
		final File esaStateFile = new File(EsaStateFilePath);
	    // The existence check keeps a file that is already absent from being logged as a failed
	    // delete.
	    if (esaStateFile.exists()) { 
	        if (!esaStateFile.delete()) {
	        	EsaReportLogger.getInstance().logMessage("Unable to delete file: " + EsaStateFilePath);
		    } 
	    }
	}	
}
