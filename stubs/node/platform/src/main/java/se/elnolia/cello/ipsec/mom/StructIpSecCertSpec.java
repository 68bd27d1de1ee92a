package se.elnolia.cello.ipsec.mom;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;
import se.elnolia.cello.security.mom.StructCertSpec;

/**
 * Stand-in for the IpSec MO model's struct naming one trusted certificate to install.
 */
public class StructIpSecCertSpec {

	private StructIpSecCertSpec() {
	}

	public static Struct createStruct(String filePath, String serialNumber, String fingerprint) {
		return new StructImpl(new String[] { StructCertSpec.FILE_PATH, StructCertSpec.SERIAL_NUMBER, StructCertSpec.FINGERPRINT },
				new Object[] { filePath, serialNumber, fingerprint });
	}
}
