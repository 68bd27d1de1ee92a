package se.elnolia.security.cppsec.esa;

import java.util.ArrayList;

/**
 * This class is returned when the method return values is needed to be returned
 * from IpSec.
 */
public class IpSecReturnValImpl implements IpSecReturnVal {
	int wantedIpSecLevel = 0;

	/**
	 * Stays null when no CertInfo was given. The getter then returns null, not an empty array.
	 */
	ArrayList certList = null;

	protected IpSecReturnValImpl(final int wantedIpSecLevel) {
		this.wantedIpSecLevel = wantedIpSecLevel;
	}

	protected IpSecReturnValImpl(final int wantedIpSecLevel,
			CertInfo certInfo) {
		this.wantedIpSecLevel = wantedIpSecLevel;
		if (certInfo != null) {
			certList = new ArrayList();
			certList.add(certInfo);
		}
	}

	public int getWantedIPSecLevel() {
		return wantedIpSecLevel;
	}

	/**
	 * Returns a new array of at most one element on each call.
	 */
	public CertInfo[] getIPSecCUSCertInfo() {
		if (certList == null) {
			return null;
		} else {
			return (CertInfo[]) certList.toArray(new CertInfo[0]);
		}
	}

}
