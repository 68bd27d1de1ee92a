/*
 * Marks the telnetAndFtpServers child. SecurityElement reads its inherited value when the security
 * element ends.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * 
 * <TelnetAndFtpServers> element
 *
 */
public class TelnetAndFtpServersElement extends StackElement {

	public static final String TELNET_AND_FTP_SERVERS = "telnetAndFtpServers";

}
