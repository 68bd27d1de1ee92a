package se.elnolia.cello.ipsec.mom;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;

/**
 * Stand-in for the IpSec MO model's struct of certificate enrollment parameters.
 */
public class StructIpSecEnrollmentData {

	private StructIpSecEnrollmentData() {
	}

	public static Struct createStruct(String caFingerPrint, int keyLength, int subjectAltNameType, String subjectAltName,
			String challengePassword, String distinguishedName, String enrollmentServerURL, Integer enrollmentMode,
			String certificateAuthorityDn) {
		return new StructImpl(new String[] { "caFingerPrint", "keyLength", "subjectAltNameType", "subjectAltName",
				"challengePassword", "distinguishedName", "enrollmentServerURL", "enrollmentMode", "certificateAuthorityDn" },
				new Object[] { caFingerPrint, Integer.valueOf(keyLength), Integer.valueOf(subjectAltNameType), subjectAltName,
						challengePassword, distinguishedName, enrollmentServerURL, enrollmentMode, certificateAuthorityDn });
	}
}
