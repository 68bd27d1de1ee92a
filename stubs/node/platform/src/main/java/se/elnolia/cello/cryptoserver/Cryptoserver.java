package se.elnolia.cello.cryptoserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.OseProcess;
import enea.ose.system.UnlinkedSignal;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.MoRepository;
import se.elnolia.cello.security.SecurityMo;
import se.elnolia.cello.support.debug.MessageLog;

/**
 * Stand-in for the node's cryptoserver process, reached by OSE signals (numbers from 100608 on:
 * decrypt, shutdown, calculate HMAC, run command, get SSH RSA key; each request's number plus one
 * answers it).
 * <ul>
 * <li>Decrypt: PBKDF2 with HMAC-SHA1 (prf 1.2.840.113549.2.7) gives an AES-128-CBC key
 * (encs 2.16.840.1.101.3.4.1.2) from the password, the salt's text bytes and the iteration count.
 * The ciphertext is Base64 text; as the request carries no IV, this stand-in expects the 16-byte IV
 * in front of the ciphertext, inside the Base64, and PKCS#5 padding.</li>
 * <li>Calculate HMAC: HMAC-SHA1 of the text with the key it is sent.</li>
 * <li>Run command: secmode (-l 1|2|a, -t s|u, -f s|u, -m s|u, -d s|u), applied to the Security MO,
 * and aatest, which checks that AA server addresses are set (else 6) and an AA server certificate
 * is installed (else 4).</li>
 * <li>Get SSH RSA key: the node's public host key line, kept in the file given (made at first use).</li>
 * </ul>
 */
public class Cryptoserver extends OseProcess {

	public static final String NAME = "IPOM_CRYPTOSERVER_SERVICE_NAME";

	private static final int DECRYPT_REQ = 100608;
	private static final int CALCULATE_HMAC_REQ = 100612;
	private static final int RUN_CMD_REQ = 100614;
	private static final int GET_SSH_RSA_KEY_REQ = 100616;

	private static final String HMAC_SHA1_OID = "1.2.840.113549.2.7";
	private static final String AES128_CBC_OID = "2.16.840.1.101.3.4.1.2";

	/** Shell states of a command reply */
	private static final int SHELL_SUCCESS = 0, SHELL_EUNKNOWN_TAG = 1, SHELL_EMISSING_ARG = 2, SHELL_EMISSING_CMD = 3,
			SHELL_EUNKNOWN_CMD = 4;

	private final File sshHostKeyFile;

	public Cryptoserver(File sshHostKeyFile) {
		super(NAME);
		this.sshHostKeyFile = sshHostKeyFile;
	}

	public UnlinkedSignal receive(int sigNo, SignalInputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		SignalOutputStream out = new SignalOutputStream(body);
		switch (sigNo) {
		case DECRYPT_REQ:
			decrypt(in, out);
			break;
		case CALCULATE_HMAC_REQ:
			calculateHmac(in, out);
			break;
		case RUN_CMD_REQ:
			runCommand(in.readString(), out);
			break;
		case GET_SSH_RSA_KEY_REQ:
			out.writeU32(0);
			out.writeString(sshRsaKey());
			break;
		default:
			MessageLog.traceError(getClass(), "Unknown signal " + sigNo);
			return null;
		}
		return new Reply(sigNo + 1, body.toByteArray());
	}

	private void decrypt(SignalInputStream in, SignalOutputStream out) throws IOException {
		byte[] salt = field(in, 64);
		String password = new String(field(in, 64), "UTF-8");
		int iterationCount = in.readS32();
		String prf = new String(field(in, 32), "ISO-8859-1");
		String encs = new String(field(in, 32), "ISO-8859-1");
		String data = in.readString();
		if (!HMAC_SHA1_OID.equals(prf) || !AES128_CBC_OID.equals(encs)) {
			MessageLog.traceError(getClass(), "Unsupported prf/encs " + prf + "/" + encs);
			out.writeU32(1);
			return;
		}
		byte[] plain;
		try {
			byte[] ivAndCipher = java.util.Base64.getMimeDecoder().decode(data);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterationCount, 128)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndCipher, 0, 16));
			plain = cipher.doFinal(ivAndCipher, 16, ivAndCipher.length - 16);
		} catch (GeneralSecurityException e) {
			MessageLog.traceError(getClass(), "Decryption failed", e);
			out.writeU32(2);
			return;
		} catch (RuntimeException e) {
			MessageLog.traceError(getClass(), "Decryption failed", e);
			out.writeU32(2);
			return;
		}
		out.writeU32(0);
		out.writeU32(plain.length);
		out.write(plain);
	}

	private void calculateHmac(SignalInputStream in, SignalOutputStream out) throws IOException {
		int keyLength = in.readS32();
		byte[] keyField = new byte[64];
		in.readFully(keyField);
		int textLength = in.readS32();
		String text = in.readString();
		if (keyLength < 1 || keyLength > 64 || textLength != text.length()) {
			out.writeU32(1);
			return;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(keyField, 0, keyLength, "HmacSHA1"));
			byte[] hmac = mac.doFinal(text.getBytes("ISO-8859-1"));
			out.writeU32(0);
			out.writeU32(hmac.length);
			out.write(hmac);
		} catch (GeneralSecurityException e) {
			MessageLog.traceError(getClass(), "HMAC failed", e);
			out.writeU32(2);
		}
	}

	private void runCommand(String command, SignalOutputStream out) throws IOException {
		String[] words = command.trim().split("\\s+");
		int status = SHELL_SUCCESS;
		int result = 0;
		SecurityMo mo = (SecurityMo) MoRepository.instance().lookup(SecurityMo.LDN);
		try {
			if (words[0].length() == 0) {
				status = SHELL_EMISSING_CMD;
			} else if (mo == null) {
				result = 1;
			} else if ("secmode".equals(words[0])) {
				for (int i = 1; i < words.length && status == SHELL_SUCCESS && result == 0; i += 2) {
					if (i + 1 >= words.length) {
						status = SHELL_EMISSING_ARG;
					} else {
						status = secmode(mo, words[i], words[i + 1]);
						result = status == -1 ? 1 : 0;
						status = Math.max(status, SHELL_SUCCESS);
					}
				}
			} else if ("aatest".equals(words[0])) {
				result = aatest(mo);
			} else {
				status = SHELL_EUNKNOWN_CMD;
			}
		} catch (MoAccessException e) {
			MessageLog.traceError(getClass(), command, e);
			result = 1;
		}
		MessageLog.info(getClass(), "'" + command + "' status " + status + " result " + result);
		out.writeU32(status);
		out.writeU32(result);
	}

	/** @return a shell state, or -1 when the option's value is not accepted */
	private static int secmode(SecurityMo mo, String option, String value) throws MoAccessException {
		boolean secure = "s".equals(value);
		if (!"-l".equals(option) && !secure && !"u".equals(value)) {
			return -1;
		}
		if ("-l".equals(option)) {
			if ("a".equals(value)) {
				mo.setRequestedSecurityLevel(mo.getOperationalSecurityLevel(null), null);
			} else if ("1".equals(value) || "2".equals(value)) {
				mo.setRequestedSecurityLevel(Integer.parseInt(value), null);
				if ("2".equals(value)) {
					// level 2 closes the target monitor and debug ports
					mo.setTargetMonitorPortActive(false, null);
					mo.setDebugPortsActive(false, null);
				}
			} else {
				return -1;
			}
		} else if ("-t".equals(option)) {
			mo.setTelnetAndFTPServersActive(!secure, null);
		} else if ("-f".equals(option)) {
			mo.setFileTransferClientMode(secure ? 1 : 0, null);
		} else if ("-m".equals(option)) {
			mo.setTargetMonitorPortActive(!secure, null);
		} else if ("-d".equals(option)) {
			mo.setDebugPortsActive(!secure, null);
		} else {
			return SHELL_EUNKNOWN_TAG;
		}
		return SHELL_SUCCESS;
	}

	private static int aatest(SecurityMo mo) throws MoAccessException {
		boolean servers = false;
		for (String address : mo.getAAServerIPAddressList(null)) {
			servers |= !"".equals(address) && !"0.0.0.0".equals(address);
		}
		if (!servers) {
			return 6;
		}
		boolean trusted = false;
		for (se.elnolia.cello.moframework.Struct cert : mo.getInstalledTrustedCertificates(null)) {
			trusted |= Integer.valueOf(1).equals(cert.getValue("category"));
		}
		return trusted ? 0 : 4;
	}

	private synchronized String sshRsaKey() throws IOException {
		if (sshHostKeyFile.isFile()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sshHostKeyFile), "US-ASCII"));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		}
		RSAPublicKey key;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			key = (RSAPublicKey) generator.generateKeyPair().getPublic();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(blob);
		byte[][] parts = { "ssh-rsa".getBytes("US-ASCII"), key.getPublicExponent().toByteArray(), key.getModulus().toByteArray() };
		for (byte[] part : parts) {
			data.writeInt(part.length);
			data.write(part);
		}
		String line = "ssh-rsa " + java.util.Base64.getEncoder().encodeToString(blob.toByteArray()) + " node";
		Writer writer = new OutputStreamWriter(new FileOutputStream(sshHostKeyFile), "US-ASCII");
		try {
			writer.write(line + "\n");
		} finally {
			writer.close();
		}
		return line;
	}

	/** Reads a fixed-size field and cuts it at its first zero byte. */
	private static byte[] field(SignalInputStream in, int size) throws IOException {
		byte[] field = new byte[size];
		in.readFully(field);
		int end = 0;
		while (end < size && field[end] != 0) {
			end++;
		}
		return Arrays.copyOf(field, end);
	}

	/** A reply signal whose body is already written. */
	private static class Reply extends UnlinkedSignal {

		private final byte[] body;

		Reply(int sigNo, byte[] body) {
			super(sigNo);
			this.body = body;
		}

		protected void initSend() {
			try {
				getSignalOutputStream().write(body);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		protected void initReceive() {
		}
	}
}
