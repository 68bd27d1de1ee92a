package se.elnolia.cello.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;
import se.elnolia.cello.security.mom.StructCertSpec;

/**
 * Stand-in for the node's certificate handling behind the Security and IpSec MOs: installing
 * trusted certificates into the node's trusted-certificate folders, and certificate enrollment.
 */
public class NodeCertificates {

	private NodeCertificates() {
	}

	/**
	 * Reads the X.509 certificate (PEM or DER) at the spec's filePath, checks that its SHA-1
	 * fingerprint is the spec's fingerprint (colon-separated hex, any case), and stores a copy in
	 * dir as &lt;serialNumber&gt;.trustedCert.
	 *
	 * @return the installed certificate: serialNumber, issuer, subject, fingerprint, category
	 */
	public static Struct installTrustedCert(Struct spec, File dir, Integer category)
			throws IOException, GeneralSecurityException, MoAccessException {
		String serialNumber = (String) spec.getValue(StructCertSpec.SERIAL_NUMBER);
		InputStream in = new FileInputStream((String) spec.getValue(StructCertSpec.FILE_PATH));
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
		String fingerprint = colonHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
		if (!fingerprint.equalsIgnoreCase((String) spec.getValue(StructCertSpec.FINGERPRINT))) {
			throw new GeneralSecurityException("Fingerprint of certificate " + serialNumber + " is " + fingerprint);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		OutputStream out = new FileOutputStream(new File(dir, serialNumber + ".trustedCert"));
		try {
			out.write(cert.getEncoded());
		} finally {
			out.close();
		}
		return new StructImpl(new String[] { "serialNumber", "issuer", "subject", "fingerprint", "category" },
				new Object[] { serialNumber, cert.getIssuerX500Principal().getName(), cert.getSubjectX500Principal().getName(),
						fingerprint, category });
	}

	/** Removes the stored copy of an installed certificate, if any. */
	public static void removeTrustedCert(File dir, String serialNumber) {
		new File(dir, serialNumber + ".trustedCert").delete();
	}

	/**
	 * Carries out an enrollment: the distinguished name is required, and in enrollment modes 0 and
	 * 2 the challenge password too. The CA is not reached: the node certificate record gets a
	 * random serial number, a fingerprint over its subject and serial number, and one year of
	 * validity (times as yyMMddHHmmss, local time).
	 *
	 * @return the node certificate: serialNumber, fingerprint, subject, issuer, notValidBefore, notValidAfter
	 * @throws IllegalArgumentException with the error message when the parameters do not allow enrollment
	 */
	public static Struct enroll(Struct params) throws MoAccessException {
		String subject = (String) params.getValue("distinguishedName");
		if (subject == null || subject.length() == 0) {
			throw new IllegalArgumentException("No distinguished name given");
		}
		Integer mode = (Integer) params.getValue("enrollmentMode");
		String password = (String) params.getValue("challengePassword");
		if ((mode == null || mode.intValue() != 1) && (password == null || password.length() == 0)) {
			throw new IllegalArgumentException("No challenge password given");
		}
		byte[] serial = new byte[8];
		new SecureRandom().nextBytes(serial);
		serial[0] &= 0x7F;
		String serialNumber = colonHex(serial).replace(":", "");
		String fingerprint;
		try {
			fingerprint = colonHex(MessageDigest.getInstance("SHA-1").digest((subject + "/" + serialNumber).getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		long now = System.currentTimeMillis();
		return new StructImpl(new String[] { "serialNumber", "fingerprint", "subject", "issuer", "notValidBefore", "notValidAfter" },
				new Object[] { serialNumber, fingerprint, subject, params.getValue("certificateAuthorityDn"),
						format.format(new Date(now - 60000L)), format.format(new Date(now + 365L * 24 * 3600 * 1000)) });
	}

	/** A certificate record with nothing in it, as the MOs hold before any enrollment. */
	public static Struct noCertificate() {
		return new StructImpl(new String[] { "serialNumber", "fingerprint" }, new Object[] { "", "" });
	}

	static String colonHex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			b.append(i == 0 ? "" : ":").append(String.format("%02X", bytes[i] & 0xFF));
		}
		return b.toString();
	}
}
