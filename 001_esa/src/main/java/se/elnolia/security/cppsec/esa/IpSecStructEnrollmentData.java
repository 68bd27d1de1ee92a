/*
 * Declares the field names and length limits of an IPsec certificate enrollment struct and builds
 * such a struct from typed values.
 */
package se.elnolia.security.cppsec.esa;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;

/**
 * Container structure storing IPsec certificate enrollment data
 */
public abstract class IpSecStructEnrollmentData {

	/** Field names and their length limits */
	public static final String CA_FINGER_PRINT = "caFingerPrint";

	/**
	 * The minimum and maximum lengths are only declared in this class; createStruct does not check
	 * them.
	 */
	public static final int CA_FINGER_PRINT_MAX_LENGTH = 127;

	public static final int CA_FINGER_PRINT_MIN_LENGTH = 0;

	public static final String ENROLLMENT_SERVER_URL = "enrollmentServerURL";

	public static final int ENROLLMENT_SERVER_URL_MAX_LENGTH = 255;

	public static final int ENROLLMENT_SERVER_URL_MIN_LENGTH = 0;

	public static final String DISTINGUISHED_NAME = "distinguishedName";

	public static final int DISTINGUISHED_NAME_MAX_LENGTH = 511;

	public static final int DISTINGUISHED_NAME_MIN_LENGTH = 1;

	public static final String CHALLENGE_PASSWORD = "challengePassword";

	public static final int CHALLENGE_PASSWORD_MAX_LENGTH = 21;

	public static final int CHALLENGE_PASSWORD_MIN_LENGTH = 0;

	public static final String KEY_LENGTH = "keyLength";

	public static final String SUBJECT_ALT_NAME = "subjectAltName";

	public static final String SUBJECT_ALT_NAME_TYPE = "subjectAltNameType";

	/**
	 * Names and values go to StructImpl as parallel arrays, so this order must match the value
	 * order in createStruct; adding or moving a name needs the same change there.
	 */
	public static String[] ELEMENT_NAMES = { CA_FINGER_PRINT,
			ENROLLMENT_SERVER_URL, DISTINGUISHED_NAME, CHALLENGE_PASSWORD,
			KEY_LENGTH, SUBJECT_ALT_NAME, SUBJECT_ALT_NAME_TYPE };

	public static Struct createStruct(final String caFingerPrint,
			final String enrollmentServerUrl, final String distinguishedName,
			final String challengePassword, final int keyLength,
			final String subjectAltName, final int subjectAltNameType) {
		// The two int parameters are boxed into Integer objects because the value array holds
		// Objects.
		Object[] elementValues = { caFingerPrint, enrollmentServerUrl,
				distinguishedName, challengePassword, new Integer(keyLength),
				subjectAltName, new Integer(subjectAltNameType) };
		return new StructImpl(ELEMENT_NAMES, elementValues);
	}
}
