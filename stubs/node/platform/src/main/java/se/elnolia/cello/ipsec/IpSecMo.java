package se.elnolia.cello.ipsec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.elnolia.cello.moframework.ManagedObject;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.Struct;
import se.elnolia.cello.security.NodeCertificates;
import se.elnolia.cello.support.debug.MessageLog;
import se.elnolia.cello.transaction.Coordinator;

/**
 * Stand-in for the node's IpSec MO (by default ManagedElement=1,IpSystem=1,IpSec=1), with the
 * attributes and actions 001_esa uses. Actions finish before they return. Installed certificates
 * are kept in the folder given, as &lt;serialNumber&gt;.trustedCert.
 */
public class IpSecMo extends ManagedObject {

	public static final String LDN = "ManagedElement=1,IpSystem=1,IpSec=1";

	private final File trustedCertsDir;

	public IpSecMo(String ldn, File trustedCertsDir) {
		super(ldn);
		this.trustedCertsDir = trustedCertsDir;
		try {
			set("installedTrustedCertificates", new Struct[0], null);
			set("trustedCertInstallState", 0, null);
			set("trustedCertInstallErrorMsg", "", null);
			set("certEnrollState", 0, null);
			set("certEnrollErrorMsg", "", null);
			set("certificate", NodeCertificates.noCertificate(), null);
			set("userLabel", "", null);
			set("certExpirWarnTime", 90, null);
		} catch (MoAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getUserLabel(Coordinator c) throws MoAccessException {
		return (String) get("userLabel");
	}

	public void setUserLabel(String value, Coordinator c) throws MoAccessException {
		set("userLabel", value, c);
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

	// Trusted certificates

	public Struct[] getInstalledTrustedCertificates(Coordinator c) throws MoAccessException {
		return ((Struct[]) get("installedTrustedCertificates")).clone();
	}

	/** @return 0 idle or done, 2 failed */
	public int getTrustedCertInstallState(Coordinator c) throws MoAccessException {
		return (Integer) get("trustedCertInstallState");
	}

	public String getTrustedCertInstallErrorMsg(Coordinator c) throws MoAccessException {
		return (String) get("trustedCertInstallErrorMsg");
	}

	/**
	 * Installs each certificate the specs name (see {@link NodeCertificates#installTrustedCert}); one
	 * that cannot be installed sets the install state to failed and stops the action.
	 */
	public void actionInstallTrustedCertificates(Struct[] certSpecs, Struct[] accountInfo, Coordinator c) throws MoAccessException {
		checkActive(c);
		List<Struct> installed = new ArrayList<Struct>(Arrays.asList(getInstalledTrustedCertificates(c)));
		set("trustedCertInstallState", 0, c);
		for (Struct spec : certSpecs) {
			try {
				installed.add(NodeCertificates.installTrustedCert(spec, trustedCertsDir, null));
			} catch (Exception e) {
				MessageLog.traceError(getClass(), "Trusted certificate not installed", e);
				set("trustedCertInstallState", 2, c);
				set("trustedCertInstallErrorMsg", e.getMessage(), c);
				break;
			}
		}
		set("installedTrustedCertificates", installed.toArray(new Struct[installed.size()]), c);
	}

	public void actionRemoveTrustedCert(String serialNumber, String issuer, Coordinator c) throws MoAccessException {
		List<Struct> installed = new ArrayList<Struct>(Arrays.asList(getInstalledTrustedCertificates(c)));
		for (Struct cert : getInstalledTrustedCertificates(c)) {
			if (serialNumber.equals(cert.getValue("serialNumber")) && issuer.equals(cert.getValue("issuer"))) {
				installed.remove(cert);
				NodeCertificates.removeTrustedCert(trustedCertsDir, serialNumber);
			}
		}
		set("installedTrustedCertificates", installed.toArray(new Struct[installed.size()]), c);
	}

	/** Installations finish within the action, so only a failed state is left to clear. */
	public void actionCancelInstallTrustedCertificates(Coordinator c) throws MoAccessException {
		set("trustedCertInstallState", 0, c);
		set("trustedCertInstallErrorMsg", "", c);
	}

	// Enrollment

	/** @return 0 idle or done, 2 failed */
	public int getCertEnrollState(Coordinator c) throws MoAccessException {
		return (Integer) get("certEnrollState");
	}

	public String getCertEnrollErrorMsg(Coordinator c) throws MoAccessException {
		return (String) get("certEnrollErrorMsg");
	}

	public Struct getCertificate(Coordinator c) throws MoAccessException {
		return (Struct) get("certificate");
	}

	/** Enrolls the IPsec certificate (see {@link NodeCertificates#enroll}). */
	public void actionInitCertEnrollment(Struct params, Coordinator c) throws MoAccessException {
		try {
			set("certificate", NodeCertificates.enroll(params), c);
			set("certEnrollState", 0, c);
			set("certEnrollErrorMsg", "", c);
		} catch (IllegalArgumentException e) {
			set("certEnrollState", 2, c);
			set("certEnrollErrorMsg", e.getMessage(), c);
		}
	}

	public void actionCancelCertEnrollment(Coordinator c) throws MoAccessException {
		set("certEnrollState", 0, c);
	}
}
