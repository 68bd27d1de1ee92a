package se.elnolia.cello.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.elnolia.cello.moframework.ManagedObject;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.moframework.StructImpl;
import se.elnolia.cello.support.debug.MessageLog;
import se.elnolia.cello.transaction.Coordinator;

/**
 * Stand-in for the node's Security MO (ManagedElement=1,SystemFunctions=1,Security=1), with the
 * attributes and actions 001_esa uses. Actions finish before they return. The node's files live
 * under the security folder given: trustedCerts/corba_peers, aa_servers and
 * local_aa_db_file_signers for installed certificates (categories 2, 1 and 0), userdb.xml.p7 and
 * authorizations.xml.p7 for the local AA database. The node starts at security level 1 with its
 * own root certificate (category 3) installed.
 *
 * The levels, the Telnet/FTP servers, the file transfer client, the target monitor and the debug
 * ports are set by the cryptoserver's secmode command; actionAdaptSecurityLevel makes the level
 * secmode set the operational one.
 */
public class SecurityMo extends ManagedObject {

	public static final String LDN = "ManagedElement=1,SystemFunctions=1,Security=1";

	private static final String[] CATEGORY_DIRS = { "local_aa_db_file_signers", "aa_servers", "corba_peers" };

	private final File securityDir;

	public SecurityMo(File securityDir) {
		super(LDN);
		this.securityDir = securityDir;
		try {
			set("operationalSecurityLevel", 1, null);
			set("requestedSecurityLevel", 1, null);
			set("telnetAndFTPServersActive", true, null);
			set("fileTransferClientMode", 0, null);
			set("targetMonitorPortActive", true, null);
			set("debugPortsActive", true, null);
			set("installedTrustedCertificates", new Struct[] { new StructImpl(
					new String[] { "serialNumber", "issuer", "subject", "fingerprint", "category" },
					new Object[] { "1", "CN=Node Root CA", "CN=Node Root CA", "", 3 }) }, null);
			set("aAServerIPAddressList", new String[0], null);
			set("authorizationCacheTimeOut", 60, null);
			set("certExpirWarnTime", 90, null);
			set("userLabel", "", null);
			set("autoUpdateCertEnrollmentServer", "", null);
			set("trustedCertificateInstallationFailure", false, null);
			set("localAADatabaseInstallationFailure", false, null);
			set("localAuthenticationFileVersion", "", null);
			set("localAuthorizationFileVersion", "", null);
			set("certEnrollState", 0, null);
			set("certEnrollErrorMsg", "", null);
			set("nodeCertificate", NodeCertificates.noCertificate(), null);
		} catch (MoAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// Levels and ports, set by the cryptoserver's secmode command

	public int getOperationalSecurityLevel(Coordinator c) throws MoAccessException {
		return (Integer) get("operationalSecurityLevel");
	}

	public int getRequestedSecurityLevel(Coordinator c) throws MoAccessException {
		return (Integer) get("requestedSecurityLevel");
	}

	public void setRequestedSecurityLevel(int level, Coordinator c) throws MoAccessException {
		set("requestedSecurityLevel", level, c);
	}

	public boolean getTelnetAndFTPServersActive(Coordinator c) throws MoAccessException {
		return (Boolean) get("telnetAndFTPServersActive");
	}

	public void setTelnetAndFTPServersActive(boolean active, Coordinator c) throws MoAccessException {
		set("telnetAndFTPServersActive", active, c);
	}

	/** @return 0 unsecure, 1 secure */
	public int getFileTransferClientMode(Coordinator c) throws MoAccessException {
		return (Integer) get("fileTransferClientMode");
	}

	public void setFileTransferClientMode(int mode, Coordinator c) throws MoAccessException {
		set("fileTransferClientMode", mode, c);
	}

	public boolean getTargetMonitorPortActive(Coordinator c) throws MoAccessException {
		return (Boolean) get("targetMonitorPortActive");
	}

	public void setTargetMonitorPortActive(boolean active, Coordinator c) throws MoAccessException {
		set("targetMonitorPortActive", active, c);
	}

	public boolean getDebugPortsActive(Coordinator c) throws MoAccessException {
		return (Boolean) get("debugPortsActive");
	}

	public void setDebugPortsActive(boolean active, Coordinator c) throws MoAccessException {
		set("debugPortsActive", active, c);
	}

	/** Makes the level set by secmode the operational level. */
	public void actionAdaptSecurityLevel(Coordinator c) throws MoAccessException {
		set("operationalSecurityLevel", get("requestedSecurityLevel"), c);
	}

	/** Raises the node to level 3; the AA servers must have been set. */
	public void actionSetSecurityLevel3(int validityInDays, Coordinator c) throws MoAccessException {
		if (getAAServerIPAddressList(c).length == 0) {
			throw new MoAccessException("Level 3 needs AA server addresses", getLdn());
		}
		set("requestedSecurityLevel", 3, c);
		set("operationalSecurityLevel", 3, c);
	}

	// Plain attributes

	public int getAuthorizationCacheTimeOut(Coordinator c) throws MoAccessException {
		return (Integer) get("authorizationCacheTimeOut");
	}

	public void setAuthorizationCacheTimeOut(int value, Coordinator c) throws MoAccessException {
		set("authorizationCacheTimeOut", value, c);
	}

	public int getCertExpirWarnTime(Coordinator c) throws MoAccessException {
		return (Integer) get("certExpirWarnTime");
	}

	public void setCertExpirWarnTime(int value, Coordinator c) throws MoAccessException {
		if (value < 2 || value > 365) {
			throw new MoAccessException("Value out of range", "certExpirWarnTime", value);
		}
		set("certExpirWarnTime", value, c);
	}

	public String getUserLabel(Coordinator c) throws MoAccessException {
		return (String) get("userLabel");
	}

	public void setUserLabel(String value, Coordinator c) throws MoAccessException {
		set("userLabel", value, c);
	}

	public String getAutoUpdateCertEnrollmentServer(Coordinator c) throws MoAccessException {
		return (String) get("autoUpdateCertEnrollmentServer");
	}

	public void setAutoUpdateCertEnrollmentServer(String value, Coordinator c) throws MoAccessException {
		set("autoUpdateCertEnrollmentServer", value, c);
	}

	// AA servers

	public String[] getAAServerIPAddressList(Coordinator c) throws MoAccessException {
		return ((String[]) get("aAServerIPAddressList")).clone();
	}

	public void actionAddAAServerAddresses(String[] addresses, Coordinator c) throws MoAccessException {
		List<String> list = new ArrayList<String>(Arrays.asList(getAAServerIPAddressList(c)));
		for (String address : addresses) {
			if (!list.contains(address)) {
				list.add(address);
			}
		}
		set("aAServerIPAddressList", list.toArray(new String[list.size()]), c);
	}

	public void actionRemoveAAServerAddresses(String[] addresses, Coordinator c) throws MoAccessException {
		List<String> list = new ArrayList<String>(Arrays.asList(getAAServerIPAddressList(c)));
		list.removeAll(Arrays.asList(addresses));
		set("aAServerIPAddressList", list.toArray(new String[list.size()]), c);
	}

	// Trusted certificates

	public Struct[] getInstalledTrustedCertificates(Coordinator c) throws MoAccessException {
		return ((Struct[]) get("installedTrustedCertificates")).clone();
	}

	public boolean getTrustedCertificateInstallationFailure(Coordinator c) throws MoAccessException {
		return (Boolean) get("trustedCertificateInstallationFailure");
	}

	public void setTrustedCertificateInstallationFailure(boolean value, Coordinator c) throws MoAccessException {
		set("trustedCertificateInstallationFailure", value, c);
	}

	/**
	 * Installs each certificate the specs name (see {@link NodeCertificates#installTrustedCert});
	 * one that cannot be installed sets trustedCertificateInstallationFailure and stops the action.
	 */
	public void actionInstallTrustedCertificates(Struct[] certSpecs, String startTime, int duration, Struct[] accountInfo,
			Coordinator c) throws MoAccessException {
		checkActive(c);
		List<Struct> installed = new ArrayList<Struct>(Arrays.asList(getInstalledTrustedCertificates(c)));
		for (Struct spec : certSpecs) {
			Integer category = (Integer) spec.getValue("category");
			try {
				installed.add(NodeCertificates.installTrustedCert(spec, categoryDir(category), category));
			} catch (Exception e) {
				MessageLog.traceError(getClass(), "Trusted certificate not installed", e);
				set("trustedCertificateInstallationFailure", true, c);
				break;
			}
		}
		set("installedTrustedCertificates", installed.toArray(new Struct[installed.size()]), c);
	}

	public void actionRemoveTrustedCert(String serialNumber, String issuer, int category, Coordinator c) throws MoAccessException {
		List<Struct> installed = new ArrayList<Struct>(Arrays.asList(getInstalledTrustedCertificates(c)));
		for (Struct cert : getInstalledTrustedCertificates(c)) {
			if (serialNumber.equals(cert.getValue("serialNumber")) && issuer.equals(cert.getValue("issuer"))
					&& Integer.valueOf(category).equals(cert.getValue("category"))) {
				if (category == 3) {
					throw new MoAccessException("The node root certificate cannot be removed", serialNumber);
				}
				installed.remove(cert);
				NodeCertificates.removeTrustedCert(categoryDir(category), serialNumber);
			}
		}
		set("installedTrustedCertificates", installed.toArray(new Struct[installed.size()]), c);
	}

	/** Installations finish within the action, so only a failure mark is left to clear. */
	public void actionCancelInstallTrustedCertificates(Coordinator c) throws MoAccessException {
		set("trustedCertificateInstallationFailure", false, c);
	}

	private File categoryDir(Integer category) throws MoAccessException {
		if (category == null || category < 0 || category >= CATEGORY_DIRS.length) {
			throw new MoAccessException("Invalid certificate category", category);
		}
		return new File(new File(securityDir, "trustedCerts"), CATEGORY_DIRS[category]);
	}

	// Local AA database

	public String getLocalAuthenticationFileVersion(Coordinator c) throws MoAccessException {
		return (String) get("localAuthenticationFileVersion");
	}

	public String getLocalAuthorizationFileVersion(Coordinator c) throws MoAccessException {
		return (String) get("localAuthorizationFileVersion");
	}

	public boolean getLocalAADatabaseInstallationFailure(Coordinator c) throws MoAccessException {
		return (Boolean) get("localAADatabaseInstallationFailure");
	}

	public void setLocalAADatabaseInstallationFailure(boolean value, Coordinator c) throws MoAccessException {
		set("localAADatabaseInstallationFailure", value, c);
	}

	/**
	 * Installs the two database files as userdb.xml.p7 and authorizations.xml.p7; the file
	 * versions become the first 8 hex digits of each file's SHA-1. Needs a local AA database file
	 * signer certificate installed and two non-empty files, else sets
	 * localAADatabaseInstallationFailure.
	 */
	public void actionInstallLocalAADatabase(String authenticationFile, String authorizationFile, String startTime, int duration,
			Struct[] accountInfo, Coordinator c) throws MoAccessException {
		checkActive(c);
		try {
			boolean signer = false;
			for (Struct cert : getInstalledTrustedCertificates(c)) {
				signer |= Integer.valueOf(0).equals(cert.getValue("category"));
			}
			if (!signer) {
				throw new IOException("No local AA database file signer certificate installed");
			}
			String authenticationVersion = copy(authenticationFile, new File(securityDir, "userdb.xml.p7"));
			String authorizationVersion = copy(authorizationFile, new File(securityDir, "authorizations.xml.p7"));
			set("localAuthenticationFileVersion", authenticationVersion, c);
			set("localAuthorizationFileVersion", authorizationVersion, c);
		} catch (IOException e) {
			MessageLog.traceError(getClass(), "Local AA database not installed", e);
			set("localAADatabaseInstallationFailure", true, c);
		}
	}

	public void actionCancelInstallLocalAADatabase(Coordinator c) throws MoAccessException {
		set("localAADatabaseInstallationFailure", false, c);
	}

	private static String copy(String from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		long length = 0;
		try {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; length += n) {
				out.write(buf, 0, n);
				sha1.update(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		if (length == 0) {
			throw new IOException("Empty file " + from);
		}
		return NodeCertificates.colonHex(sha1.digest()).replace(":", "").substring(0, 8);
	}

	// Enrollment

	/** @return 0 idle or done, 4 failed */
	public int getCertEnrollState(Coordinator c) throws MoAccessException {
		return (Integer) get("certEnrollState");
	}

	public String getCertEnrollErrorMsg(Coordinator c) throws MoAccessException {
		return (String) get("certEnrollErrorMsg");
	}

	public Struct getNodeCertificate(Coordinator c) throws MoAccessException {
		return (Struct) get("nodeCertificate");
	}

	/** Enrolls the node certificate (see {@link NodeCertificates#enroll}). */
	public void actionInitCertEnrollment(Struct params, Coordinator c) throws MoAccessException {
		try {
			set("nodeCertificate", NodeCertificates.enroll(params), c);
			set("certEnrollState", 0, c);
			set("certEnrollErrorMsg", "", c);
		} catch (IllegalArgumentException e) {
			set("certEnrollState", 4, c);
			set("certEnrollErrorMsg", e.getMessage(), c);
		}
	}

	public void actionCancelCertEnrollment(Coordinator c) throws MoAccessException {
		set("certEnrollState", 0, c);
	}
}
