package se.elnolia.cello.security.mom;

import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;

/**
 * Stand-in for the Security MO model's struct naming one trusted certificate to install.
 */
public class StructCertSpec {

	public static final String FILE_PATH = "filePath";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String FINGERPRINT = "fingerprint";
	public static final String CATEGORY = "category";

	private StructCertSpec() {
	}

	public static Struct createStruct(String filePath, String serialNumber, String fingerprint, int category) {
		return new StructImpl(new String[] { FILE_PATH, SERIAL_NUMBER, FINGERPRINT, CATEGORY },
				new Object[] { filePath, serialNumber, fingerprint, Integer.valueOf(category) });
	}
}
