/*
 * Exposes a certificate's type, fingerprint and serial number; the int constants name the type
 * codes.
 */
package se.elnolia.security.cppsec.esa;

public interface CertInfo {

	public int UNDEF_CERT_TYPE = 0;
	public int OAM_CERT_TYPE = 1;
	public int IPSEC_FOR_CUS_CERT_TYPE = 2;
	
	public int getCertificateType();
	
	public String getCertificateFingerprint();
	
	public String getSerialNumber();
}
