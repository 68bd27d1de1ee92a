/*
 * Models the security element. It reads the wanted and minimum security levels and a user label,
 * and creates fileTransferClient, telnetAndFtpServers, level2 and level3 children as the parser
 * meets them. On endElement it copies the values of the two client and server children or fills in
 * defaults. checkConsistency relies on endElement having already run, because it compares those
 * two stored strings without a null check. The level children are required cumulatively: level 2
 * needs level2 data, and level 3 needs both level2 and level3 data.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.Level2Data;
import se.elnolia.security.cppsec.esa.model.Level3Data;
import se.elnolia.security.cppsec.esa.model.SecurityData;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * 
 * <Security> element
 *
 */
public class SecurityElement extends StackElement implements SecurityData {

	private static final String USER_LABEL = "userLabel";

	private static final String MINIMUM_SECURITY_LEVEL = "minimumSecurityLevel";

	private static final String WANTED_SECURITY_LEVEL = "wantedSecurityLevel";

	public static final String SECURITY = "security";

	private String wantedSecurityLevel;
	private String minimumSecurityLevel;
	private String userLabel;

	private FileTransferClientElement fileTransferClient = null;
	private TelnetAndFtpServersElement telnetAndFtpServers = null;
	private Level2DataElement level2Data = null;
	private Level3DataElement level3Data = null;

	/**
	 * These resolved strings are set by endElement, either copied from the matching child's value
	 * or defaulted. The getters return these strings rather than the child elements.
	 */
	private String fileTransferClientValue;
	private String telnetAndFtpServersValue;

	@Override
	protected void fetchAttributes(final Attributes atts) throws SecurityActivationInputException {
		wantedSecurityLevel = getRequiredAttribute(atts, WANTED_SECURITY_LEVEL);
		// A missing minimum defaults to the wanted level's text, so the later comparison passes
		// trivially.
		minimumSecurityLevel = getOptionalAttribute(atts, MINIMUM_SECURITY_LEVEL, wantedSecurityLevel);
		userLabel = getOptionalAttribute(atts, USER_LABEL, "");
		validateAttributes();
	}

	@Override
	protected void validateAttributes() throws SecurityActivationInputException {
		final int wantedSecurityLevelInt;
		try {
			wantedSecurityLevelInt = Integer.parseInt(wantedSecurityLevel);
			// Wanted levels from 1 to 3 are accepted. "0" and "4" raise the input exception, and
			// "high" raises it after its NumberFormatException is wrapped.
			if ((wantedSecurityLevelInt < 1) || (wantedSecurityLevelInt > 3)) {
				throw new SecurityActivationInputException("The Security attribute wantedSecurityLevel invalid value - " + wantedSecurityLevel);
			}
		} catch (final NumberFormatException nfe) {
			throw new SecurityActivationInputException("The Security attribute wantedSecurityLevel invalid value - " + wantedSecurityLevel, nfe);
		}

		final int minimumSecurityLevelInt;
		try {
			minimumSecurityLevelInt = Integer.parseInt(minimumSecurityLevel);

			// The minimum is bounded only from above, by the wanted level: with wanted "2", a
			// minimum of "3" fails while "1" passes.
			if (minimumSecurityLevelInt > Integer.parseInt(wantedSecurityLevel)) {
				throw new SecurityActivationInputException("The Security attribute minimumSecurityLevel invalid value - " + minimumSecurityLevel);
			}

		} catch (final NumberFormatException nfe) {
			throw new SecurityActivationInputException("The Security attribute minimumSecurityLevel invalid value - " + minimumSecurityLevel, nfe);
		}

	}

	/**
	 * Child names are compared case-insensitively. "level2" and "level3" map to their data
	 * elements, and unknown names return null without touching any field.
	 */
	@Override
	protected StackElement createElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) {
		StackElement element = null;

		if ("fileTransferClient".equalsIgnoreCase(localName)) {
			element = new FileTransferClientElement();
			fileTransferClient = (FileTransferClientElement) element;
		} else if (TelnetAndFtpServersElement.TELNET_AND_FTP_SERVERS.equalsIgnoreCase(localName)) {
			element = new TelnetAndFtpServersElement();
			telnetAndFtpServers = (TelnetAndFtpServersElement) element;
		} else if ("level2".equalsIgnoreCase(localName)) {
			element = new Level2DataElement();
			level2Data = (Level2DataElement) element;
		} else if ("level3".equalsIgnoreCase(localName)) {
			element = new Level3DataElement();
			level3Data = (Level3DataElement) element;
		} 

		return element;
	}

	@Override
	public void checkConsistency() throws SecurityActivationInputException {
		// This relies on wantedSecurityLevel having already passed validateAttributes as an
		// integer from 1 to 3.
		final int wantedSecurityLevelInt = Integer.valueOf(wantedSecurityLevel).intValue();
		
		if (wantedSecurityLevelInt >= 2) {
			if (level2Data==null) {
				throw new SecurityActivationInputException("The Security element is not consistent - it must contain the Level2 element");
			}
			level2Data.checkConsistency();

			if (wantedSecurityLevelInt == 3) {
				if (level3Data==null) {
					throw new SecurityActivationInputException("The Security element is not consistent - it must contain the Level3 element");
				}
				level3Data.checkConsistency();
			}
		} 
		
		// Both values are matched case-insensitively against "secure" and "unsecure"; any other
		// text, such as "none", is rejected.
		if (!(telnetAndFtpServersValue.equalsIgnoreCase("secure") || telnetAndFtpServersValue.equalsIgnoreCase("unsecure"))) {
			throw new SecurityActivationInputException("The TelnetAndFtpServers value is invalid");
		}
		
		if (!(fileTransferClientValue.equalsIgnoreCase("secure") || fileTransferClientValue.equalsIgnoreCase("unsecure"))) {
			throw new SecurityActivationInputException("The FileTransferClientValue value is invalid");
		}
		
	}

	@Override
	public void endElement() {
		if (telnetAndFtpServers != null) {
			telnetAndFtpServersValue = telnetAndFtpServers.value;
		} else {
			// The default depends on the exact string "3": wanted level 3 yields "secure", while
			// levels 1 and 2 yield "unsecure".
			if ("3".equals(wantedSecurityLevel)) {
				telnetAndFtpServersValue = "secure";
			} else {
				telnetAndFtpServersValue = "unsecure";
			}
		}
		
		if (fileTransferClient != null) {
			this.fileTransferClientValue = fileTransferClient.value;
		} else {
			// Without a fileTransferClient child, the value is "secure" at every security level.
			this.fileTransferClientValue = "secure";
		}
	}

	@Override
	public String getFileTransferClient() {
		return fileTransferClientValue;
	}

	@Override
	public Integer getMinimumSecurityLevel() {
		// The stored attribute text is parsed on each call rather than cached as a number.
		return Integer.valueOf(minimumSecurityLevel);
	}

	@Override
	public String getTelnetandFtpServers() {
		return telnetAndFtpServersValue;
	}

	@Override
	public String getUserLabel() {
		return userLabel;
	}

	@Override
	public Integer getWantedSecurityLevel() {
		return Integer.valueOf(wantedSecurityLevel);
	}

	@Override
	public Level2Data getLevel2Data() {
		return level2Data;
	}

	@Override
	public Level3Data getLevel3Data() {
		return level3Data;
	}

}
