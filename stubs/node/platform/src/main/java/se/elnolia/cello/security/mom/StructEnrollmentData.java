/*
 * Pairs the eight enrollment field names with the given values in one struct.
 */
package se.elnolia.cello.security.mom;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;

/**
 * Stand-in for the Security MO model's struct of certificate enrollment parameters.
 */
public class StructEnrollmentData {

	private StructEnrollmentData() {
	}

	public static Struct createStruct(String caFingerPrint, String enrollmentServerURL, String distinguishedName,
			String challengePassword, int rollbackTimeOut, Integer enrollmentMode, Integer keyLength,
			String certificateAuthorityDn) {
		return new StructImpl(new String[] { "caFingerPrint", "enrollmentServerURL", "distinguishedName",
				"challengePassword", "rollbackTimeOut", "enrollmentMode", "keyLength", "certificateAuthorityDn" },
				new Object[] { caFingerPrint, enrollmentServerURL, distinguishedName, challengePassword,
						Integer.valueOf(rollbackTimeOut), enrollmentMode, keyLength, certificateAuthorityDn });
	}
}
