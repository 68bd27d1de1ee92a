/*
 * Defines integer codes 0, 1 and 2 for the idle, ongoing and error states.
 */
package se.elnolia.security.cppsec.esa;

public interface EnumIpSecTrustedInstallState {

	public static final int IDLE = 0;
	public static final int ONGOING = 1;
	public static final int ERROR = 2;
}
