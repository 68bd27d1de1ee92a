package se.elnolia.security.cppsec.esa.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;

/**
 * This class holds the helper elements for the InitialSecConfData tag.
 * <pre>
 * 	&lt;InitialSecConfData fileFormatVersion="1"&gt;
 * 		&lt;Body&gt;
 * 		&lt;/Body&gt;
 * 		&lt;Validator hash="" hmac=""/&gt;
 * 	&lt;/InitialSecConfData&gt;
 * </pre>
 */
public class InitialSecConfData extends StackElement {
	// Attributes
	public String fileFormatVersion = null;

	// Elements
	public InitialSecConfData.Body body = null;
	public InitialSecConfData.Validator validator = null;

	// Constructors
	public InitialSecConfData() {
		super();
	}

	/**
	 * Method to fetch the attributes for the tag being processed.
	 * 
	 * @param attributes
	 *            The attributes for the tag being processed.
	 * 
	 * @throws SecurityActivationInputException
	 *             Thrown if one or more attributes are illegal or unknown.
	 */
	protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
		int length = attributes.getLength();
		// This collects every name=value pair seen so far, each entry prefixed with ", ". It
		// exists only to make error messages show the attributes as given.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length; i++) {
			String attName = attributes.getQName(i);
			String attValue = attributes.getValue(i);
			buf.append(", " + attName + "=" + attValue);
			// Attribute names are matched case-insensitively on the qualified name. A prefixed
			// name such as "x:fileFormatVersion" does not match and is rejected as unknown.
			if (attName.equalsIgnoreCase("fileFormatVersion")) {
				fileFormatVersion = attValue;
			} else {
				// Any attribute outside the known set rejects the whole element at once. Later
				// attributes are not examined.
				throw new SecurityActivationInputException("Unknown attribute for element " + super.getShortName()
						+ ": " + attName);
			}
		}

		// The file format version must be exactly the string "1". A missing attribute leaves the
		// field null, and "1".equals(null) is false, so absence is rejected too. This runs after
		// the loop, so an unknown attribute is reported first.
		if (!"1".equals(fileFormatVersion)) {
			throw new SecurityActivationInputException("Illegal fileFormatVersion" + super.getShortName() + ": "
					+ buf.toString());
		}
	}

	/**
	 * Used to create elements depending on the name of the tag.
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * 
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * 
	 * @param name
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * 
	 * @param attributes
	 *            The attributes attached to the element. If there are no
	 *            attributes, it shall be an empty Attributes object.
	 */
	protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
		StackElement newElement = null;
		// Children are matched on localName only, case-insensitively. Per the parameter docs
		// localName is empty without namespace processing, and then no child is created. Any other
		// tag name yields null.
		if ("body".equalsIgnoreCase(localName)) {
			// A repeated Body tag replaces the earlier one, so only the last occurrence is kept.
			// The same holds for Validator.
			body = new Body();
			newElement = body;
		} else if ("validator".equalsIgnoreCase(localName)) {
			validator = new Validator();
			newElement = validator;
		}
		return newElement;
	}

	/**
	 * Checks the logical consistency of this element.
	 * 
	 * @throws SecurityActivationInputException
	 *             Thrown if element is logically inconsistent.
	 */
	public void evaluate() throws SecurityActivationInputException {
		// Both children are required. Evaluation fails if either Body or Validator never appeared.
		if (body == null || validator == null) {
			throw new SecurityActivationInputException("Element logical validation error: " + super.getShortName()
					+ " body or validator missing");
		}
	}

	/**
	 * Holds the hash and hmac attributes of the validator tag; both are
	 * required.
	 * <pre>
	 *   &lt;Validator hash="" hmac=""/&gt;
	 * </pre>
	 */
	public static class Validator extends StackElement {
		// Attributes
		public String hash = null;
		public String hmac = null;

		// Constructors
		public Validator() {
			super();
		}

		/**
		 * Method to fetch the attributes for the tag being processed.
		 * 
		 * @param attributes
		 *            The attributes for the tag being processed.
		 * 
		 * @throws SecurityActivationInputException
		 *             Thrown if one or more attributes are illegal or unknown.
		 */
		protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
			int length = attributes.getLength();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < length; i++) {
				String attName = attributes.getQName(i);
				String attValue = attributes.getValue(i);
				buf.append(", " + attName + "=" + attValue);
				if (attName.equalsIgnoreCase("hash")) {
					hash = attValue;
				} else if (attName.equalsIgnoreCase("hmac")) {
					hmac = attValue;
				} else {
					throw new SecurityActivationInputException("Unknown attribute for element " + super.getShortName()
							+ ": " + attName);
				}
			}
			// hash and hmac must both be present. Only presence is checked, so empty strings are
			// accepted and their content is not verified here.
			if (hash == null || hmac == null) {
				throw new SecurityActivationInputException("Illegal combination of attributes for element "
						+ super.getShortName() + ": " + buf.toString() + " hash or hmac missing");
			}
		}
	}

	/**
	 * <pre>
	 * &lt;InitialSecConfData fileFormatVersion="1"&gt;
	 * 	&lt;Body&gt;
	 * 		&lt;InstallationMetaData creationTime=""
	 * 			notValidAfter=""
	 * 			logicalName=""
	 * 			wantedSecurityLevel=""
	 * 			minimumSecurityLevel=""
	 * 			setSecurityLevel3timeout=""
	 *         &lt;Level1&gt;
	 *   &lt;/Body&gt;
	 * 	&lt;Validator/&gt;
	 * &lt;/InitialSecConfData&gt;
	 * </pre>
	 */
	public static class Body extends StackElement {

		// Elements
		public InstallationMetaData installationMetaData = null;
		public Level1 level1 = null;
		public Level2 level2 = null;
		public Level3 level3 = null;

		// Constructors
		public Body() {
			super();
		}

		/**
		 * Used to create elements depending on the name of the tag.
		 * 
		 * @param uri
		 *            The Namespace URI, or the empty string if the element has
		 *            no Namespace URI or if Namespace processing is not being
		 *            performed.
		 * 
		 * @param localName
		 *            The local name (without prefix), or the empty string if
		 *            Namespace processing is not being performed.
		 * 
		 * @param name
		 *            The qualified name (with prefix), or the empty string if
		 *            qualified names are not available.
		 * 
		 * @param attributes
		 *            The attributes attached to the element. If there are no
		 *            attributes, it shall be an empty Attributes object.
		 */
		protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
			StackElement newElement = null;
			if ("InstallationMetaData".equalsIgnoreCase(localName)) {
				installationMetaData = new InstallationMetaData();
				newElement = installationMetaData;
			} else if ("Level1".equalsIgnoreCase(localName)) {
				level1 = new Level1();
				newElement = level1;
			} else if ("Level2".equalsIgnoreCase(localName)) {
				level2 = new Level2();
				newElement = level2;
			} else if ("Level3".equalsIgnoreCase(localName)) {
				level3 = new Level3();
				newElement = level3;
			}
			return newElement;
		}

		/**
		 * Checks the logical consistency of this element.
		 * 
		 * @throws SecurityActivationInputException
		 *             Thrown if element is logically inconsistent.
		 */
		public void evaluate() throws SecurityActivationInputException {
			// InstallationMetaData and Level1 are required at every security level.
			if (installationMetaData == null || level1 == null) {
				throw new SecurityActivationInputException("Element logical validation error: " + super.getShortName()
						+ " installationMetaData and or level1 missing");
			}
			// The level requirements are cumulative. Level "1" adds nothing, "2" needs Level2, and
			// "3" needs both Level2 and Level3. Level2 or Level3 blocks given for a lower wanted
			// level are accepted but not required. The comparison is on the raw attribute text.
			if ("2".equals(installationMetaData.wantedSecurityLevel)) {
				if (level2 == null) {
					throw new SecurityActivationInputException("Element logical validation error: "
							+ super.getShortName() + " wantedSecurityLevel=2 requires level2 values");
				}
			} else if ("3".equals(installationMetaData.wantedSecurityLevel)) {
				// Level 3 also needs Level2, because Level2 values are a prerequisite alongside
				// Level3.
				if (level2 == null || level3 == null) {
					throw new SecurityActivationInputException("Element logical validation error: "
							+ super.getShortName() + " wantedSecurityLevel=3 requires level2 and level3 values");
				}
			}

			// Adds a default value for the Telnet and FTP servers mode if not
			// present
			if (level1.lvl1ConfigurationSettings.secmode_Telnet_and_FTP_servers == null) {
				level1.lvl1ConfigurationSettings.secmode_Telnet_and_FTP_servers = new Level1.Lvl1ConfigurationSettings.Secmode_Telnet_and_FTP_servers();
				// The default follows the wanted level: "Secure" only for wantedSecurityLevel "3",
				// and "Unsecure" for "1" and "2". A document asking for level 3 therefore never
				// falls back to the unsecure server mode.
				if ("3".equals(installationMetaData.wantedSecurityLevel)) {
					level1.lvl1ConfigurationSettings.secmode_Telnet_and_FTP_servers.value = "Secure";
				} else {
					level1.lvl1ConfigurationSettings.secmode_Telnet_and_FTP_servers.value = "Unsecure";
				}
			}
		}

		/**
		 * <pre>
		 * 	&lt;InstallationMetaData creationTime=""
		 * 	notValidAfter=""
		 * 	logicalName=""
		 * 	wantedSecurityLevel=""
		 * 	minimumSecurityLevel=""
		 * 	setSecurityLevel3timeout=""
		 * </pre>
		 */
		public static class InstallationMetaData extends StackElement {
			// Attributes
			public String creationTime = null;
			public String notValidAfter = null;
			public String logicalName = null;
			public String wantedSecurityLevel = null;
			public String minimumSecurityLevel = null;
			/**
			 * This is the only attribute with a non-null default. When the tag omits
			 * setSecurityLevel3timeout the value stays "30". It is kept as text and is never
			 * parsed or range-checked in this class.
			 */
			public String setSecurityLevel3timeout = "30";

			// Constructors
			public InstallationMetaData() {
				super();
			}

			/**
			 * Method to fetch the attributes for the tag being processed.
			 * 
			 * @param attributes
			 *            The attributes for the tag being processed.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if one or more attributes are illegal or
			 *             unknown.
			 */
			protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
				int length = attributes.getLength();
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < length; i++) {
					String attName = attributes.getQName(i);
					String attValue = attributes.getValue(i);
					buf.append(", " + attName + "=" + attValue);
					if (attName.equalsIgnoreCase("creationTime")) {
						creationTime = attValue;
					} else if (attName.equalsIgnoreCase("notValidAfter")) {
						notValidAfter = attValue;
					} else if (attName.equalsIgnoreCase("logicalName")) {
						logicalName = attValue;
					} else if (attName.equalsIgnoreCase("wantedSecurityLevel")) {
						wantedSecurityLevel = attValue;
					} else if (attName.equalsIgnoreCase("minimumSecurityLevel")) {
						minimumSecurityLevel = attValue;
					} else if (attName.equalsIgnoreCase("setSecurityLevel3timeout")) {
						setSecurityLevel3timeout = attValue;
					} else {
						throw new SecurityActivationInputException("Unknown attribute for element "
								+ super.getShortName() + ": " + attName);
					}
				}

				// Only these four attributes are mandatory. minimumSecurityLevel is derived below,
				// and setSecurityLevel3timeout keeps its field default of "30". Presence is all
				// that is checked here, so an empty string passes.
				if (creationTime == null || notValidAfter == null || logicalName == null || wantedSecurityLevel == null) {
					throw new SecurityActivationInputException("Illegal combination of attributes for element "
							+ super.getShortName() + ": " + buf.toString() + " required attributes must be present");
				}
				// The wanted level must parse as an int in 1..3. Non-numeric text such as "two"
				// makes Integer.parseInt throw NumberFormatException, which is unchecked and not a
				// SecurityActivationInputException. This check runs after the null check above, so
				// parseInt never sees null here.
				if (Integer.parseInt(wantedSecurityLevel) < 1 || Integer.parseInt(wantedSecurityLevel) > 3) {
					throw new SecurityActivationInputException("Value out of range " + super.getShortName() + ": "
							+ buf.toString() + ": wantedSecurityLevel is out of range");
				}
				// An absent minimumSecurityLevel takes the wanted level, so the next check passes
				// trivially. For example, wantedSecurityLevel="2" with no minimum gives a minimum
				// of "2".
				if (minimumSecurityLevel == null) {
					minimumSecurityLevel = wantedSecurityLevel;
				}
				// The wanted level must not be below the minimum. For example, wanted "3" with
				// minimum "2" passes, and wanted "2" with minimum "3" is rejected. This also
				// parses minimumSecurityLevel, so a non-numeric minimum throws
				// NumberFormatException here.
				if (Integer.parseInt(wantedSecurityLevel) < Integer.parseInt(minimumSecurityLevel)) {
					throw new SecurityActivationInputException("Value out of range " + super.getShortName() + ": "
							+ buf.toString() + ": wantedSecurityLevel is less than minimumSecurityLevel");
				}
			}
		}

		/**
		 * <pre>
		 * 	&lt;Level1&gt;
		 *         &lt;Lvl1ConfigurationSettings&gt;
		 *         	&lt;SecMO_userLabel&gt;="User label for Initial SL1 related system administrator user."
		 *         	&lt;secmode_fileTransferClient&gt;="Secure"
		 *         	&lt;Secmode_Telnet_and_FTP_servers&gt;="Unsecure or Secure"
		 *         &lt;/Lvl1ConfigurationSettings&gt;
		 *   &lt;/Level1&gt;
		 * </pre>
		 */
		public static class Level1 extends StackElement {
			// Elements
			public Lvl1ConfigurationSettings lvl1ConfigurationSettings = null;

			// Constructors
			public Level1() {
				super();
			}

			/**
			 * Used to create elements depending on the name of the tag.
			 * 
			 * @param uri
			 *            The Namespace URI, or the empty string if the element
			 *            has no Namespace URI or if Namespace processing is
			 *            not being performed.
			 * 
			 * @param localName
			 *            The local name (without prefix), or the empty string
			 *            if Namespace processing is not being performed.
			 * 
			 * @param name
			 *            The qualified name (with prefix), or the empty string
			 *            if qualified names are not available.
			 * 
			 * @param attributes
			 *            The attributes attached to the element. If there are
			 *            no attributes, it shall be an empty Attributes
			 *            object.
			 */
			protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
				StackElement newElement = null;
				if ("Lvl1ConfigurationSettings".equalsIgnoreCase(localName)) {
					lvl1ConfigurationSettings = new Lvl1ConfigurationSettings();
					newElement = lvl1ConfigurationSettings;
				}
				return newElement;
			}

			/**
			 * Checks the logical consistency of this element.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if element is logically inconsistent.
			 */
			public void evaluate() throws SecurityActivationInputException {
				// Body.evaluate dereferences this field, so this check must reject a Level1
				// without Lvl1ConfigurationSettings.
				if (lvl1ConfigurationSettings == null) {
					throw new SecurityActivationInputException("Element logical validation error: "
							+ super.getShortName() + " lvl1ConfigurationSettings missing");
				}
			}

			/**
			 * <pre>
			 * &lt;Lvl1ConfigurationSettings&gt;
			 *   &lt;SecMO_userLabel&gt;
			 *   &lt;secmode_fileTransferClient&gt;
			 *   Optional: &lt;Secmode_Telnet_and_FTP_servers&gt;
			 * &lt;/Lvl1ConfigurationSettings&gt;
			 * </pre>
			 */
			public static class Lvl1ConfigurationSettings extends StackElement {

				// Elements
				public SecMO_userLabel secMO_userLabel = null;
				/**
				 * This starts pre-created with the value "Secure", so an absent
				 * secmode_fileTransferClient tag still yields "Secure".
				 */
				public Secmode_fileTransferClient secmode_fileTransferClient = new Secmode_fileTransferClient();
				public Secmode_Telnet_and_FTP_servers secmode_Telnet_and_FTP_servers = null;

				// Constructors
				public Lvl1ConfigurationSettings() {
					super();
				}

				/**
				 * Used to create elements depending on the name of the tag.
				 * 
				 * @param uri
				 *            The Namespace URI, or the empty string if the
				 *            element has no Namespace URI or if Namespace
				 *            processing is not being performed.
				 * 
				 * @param localName
				 *            The local name (without prefix), or the empty
				 *            string if Namespace processing is not being
				 *            performed.
				 * 
				 * @param name
				 *            The qualified name (with prefix), or the empty
				 *            string if qualified names are not available.
				 * 
				 * @param attributes
				 *            The attributes attached to the element. If there
				 *            are no attributes, it shall be an empty
				 *            Attributes object.
				 */
				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					if ("SecMO_userLabel".equalsIgnoreCase(localName)) {
						secMO_userLabel = new SecMO_userLabel();
						newElement = secMO_userLabel;
					} else if ("secmode_fileTransferClient".equalsIgnoreCase(localName)) {
						// A present tag swaps in a fresh instance, which again starts as "Secure"
						// until the tag's own content is applied.
						secmode_fileTransferClient = new Secmode_fileTransferClient();
						newElement = secmode_fileTransferClient;
					} else if ("Secmode_Telnet_and_FTP_servers".equalsIgnoreCase(localName)) {
						secmode_Telnet_and_FTP_servers = new Secmode_Telnet_and_FTP_servers();
						newElement = secmode_Telnet_and_FTP_servers;
					}
					return newElement;
				}

				/**
				 * <pre>
				 * 	&lt;SecMO_userLabel&gt;="User label for Initial SL1 related system administrator user."
				 * </pre>
				 */
				public static class SecMO_userLabel extends StackElement {

					public SecMO_userLabel() {
						super();
						// The user label starts as an empty string rather than null, so a missing
						// or empty SecMO_userLabel still gives a non-null value.
						value = "";
					}
				}

				/**
				 * <pre>
				 * 	&lt;secmode_fileTransferClient&gt;="Secure"
				 * </pre>
				 */
				public static class Secmode_fileTransferClient extends StackElement {

					public Secmode_fileTransferClient() {
						super();
						value = "Secure";
					}
				}

				/**
				 * <pre>
				 * 	&lt;Secmode_Telnet_and_FTP_servers&gt;="Unsecure or Secure"
				 * </pre>
				 */
				public static class Secmode_Telnet_and_FTP_servers extends StackElement {

					/**
					 * This starts with no value. Body.evaluate supplies "Secure" or "Unsecure"
					 * only when this element was absent altogether.
					 */
					public Secmode_Telnet_and_FTP_servers() {
						super();
					}
				}
			}

		}

		/**
		 * <pre>
		 * 	&lt;Level2&gt;
		 *         &lt;Lvl2ConfigurationSettings&gt;
		 *         &lt;enrollmentData&gt;
		 *         &lt;Level2Files&gt;
		 *   &lt;/Level2&gt;
		 * </pre>
		 */
		public static class Level2 extends StackElement {
			// Elements
			public Lvl2ConfigurationSettings lvl2ConfigurationSettings = null;
			public EnrollmentData enrollmentData = null;
			public Level2Files level2Files = null;

			// Constructors
			public Level2() {
				super();
			}

			/**
			 * Used to create elements depending on the name of the tag.
			 * 
			 * @param uri
			 *            The Namespace URI, or the empty string if the element
			 *            has no Namespace URI or if Namespace processing is
			 *            not being performed.
			 * 
			 * @param localName
			 *            The local name (without prefix), or the empty string
			 *            if Namespace processing is not being performed.
			 * 
			 * @param name
			 *            The qualified name (with prefix), or the empty string
			 *            if qualified names are not available.
			 * 
			 * @param attributes
			 *            The attributes attached to the element. If there are
			 *            no attributes, it shall be an empty Attributes
			 *            object.
			 */
			protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
				StackElement newElement = null;
				if ("Lvl2ConfigurationSettings".equalsIgnoreCase(localName)) {
					lvl2ConfigurationSettings = new Lvl2ConfigurationSettings();
					newElement = lvl2ConfigurationSettings;
				} else if ("enrollmentData".equalsIgnoreCase(localName)) {
					enrollmentData = new EnrollmentData();
					newElement = enrollmentData;
				} else if ("Level2Files".equalsIgnoreCase(localName)) {
					level2Files = new Level2Files();
					newElement = level2Files;
				}
				return newElement;
			}

			/**
			 * Checks the logical consistency of this element.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if element is logically inconsistent.
			 */
			public void evaluate() throws SecurityActivationInputException {
				// All three Level2 children are required whenever a Level2 block is present.
				if (lvl2ConfigurationSettings == null || enrollmentData == null || level2Files == null) {
					throw new SecurityActivationInputException(
							"Element logical validation error: "
									+ super.getShortName()
									+ " values must be specified in all of lvl2ConfigurationSettings, enrollmentData and level2Files");
				}
			}

			/**
			 * <pre>
			 *  	  &lt;Lvl2ConfigurationSettings&gt;
			 *  	    &lt;MgmtElmtDtaMO_logonServerAddress&gt;
			 *  	    &lt;/MgmtElmtDtaMO_logonServerAddress&gt;
			 *  	    &lt;SecMO_certExpirWarnTime&gt;
			 *  	  &lt;/Lvl2ConfigurationSettings&gt;
			 * </pre>
			 */
			public static class Lvl2ConfigurationSettings extends StackElement {
				// Elements
				public ArrayList mgdElmtDtaMO_logonServerAddresses = new ArrayList();
				/**
				 * This is pre-created with the value "90", so the element is optional in the
				 * document and the null check in evaluate does not fire when the tag is omitted.
				 */
				public Lvl2ConfigurationSettings.SecMO_certExpirWarnTime secMO_certExpirWarnTime = new Lvl2ConfigurationSettings.SecMO_certExpirWarnTime();

				// Constructors
				public Lvl2ConfigurationSettings() {
					super();
				}

				/**
				 * Used to create elements depending on the name of the tag.
				 * 
				 * @param uri
				 *            The Namespace URI, or the empty string if the
				 *            element has no Namespace URI or if Namespace
				 *            processing is not being performed.
				 * 
				 * @param localName
				 *            The local name (without prefix), or the empty
				 *            string if Namespace processing is not being
				 *            performed.
				 * 
				 * @param name
				 *            The qualified name (with prefix), or the empty
				 *            string if qualified names are not available.
				 * 
				 * @param attributes
				 *            The attributes attached to the element. If there
				 *            are no attributes, it shall be an empty
				 *            Attributes object.
				 */
				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					// The tag name matched is "MgmtElmtDtaMO_logonServerAddress", not the spelling
					// of the class or list names. Each occurrence is appended, so addresses keep
					// document order.
					if ("MgmtElmtDtaMO_logonServerAddress".equalsIgnoreCase(localName)) {
						// Each address gets its own element object, which is both stored in the
						// list and returned so its value can be filled in.
						MgdElmtDtaMO_logonServerAddress MgdElmtDtaMO_logonServerAddress = new MgdElmtDtaMO_logonServerAddress();
						mgdElmtDtaMO_logonServerAddresses.add(MgdElmtDtaMO_logonServerAddress);
						newElement = MgdElmtDtaMO_logonServerAddress;
					} else if ("SecMO_certExpirWarnTime".equalsIgnoreCase(localName)) {
						// A present tag replaces the default instance with a fresh one that also
						// starts at "90".
						secMO_certExpirWarnTime = new Lvl2ConfigurationSettings.SecMO_certExpirWarnTime();
						newElement = secMO_certExpirWarnTime;
					}
					return newElement;
				}

				/**
				 * Checks the logical consistency of this element.
				 * 
				 * @throws SecurityActivationInputException
				 *             Thrown if element is logically inconsistent.
				 */
				public void evaluate() throws SecurityActivationInputException {
					// At least one logon server address is required.
					if (mgdElmtDtaMO_logonServerAddresses.isEmpty() || secMO_certExpirWarnTime == null) {
						throw new SecurityActivationInputException(
								"Element logical validation error: "
										+ super.getShortName()
										+ " no value in MgdElmtDtaMO_logonServerAddresses or SecMO_certExpirWarnTime");
					}
				}

				/**
				 * <pre>
				 *  &lt;SecMO_certExpirWarnTime&gt;
				 * </pre>
				 */
				public static class SecMO_certExpirWarnTime extends StackElement {
					// Constructors
					public SecMO_certExpirWarnTime() {
						super();
						value = "90";
					}
				}

				/**
				 * <pre>
				 *  	    &lt;MgmtElmtDtaMO_logonServerAddress&gt;
				 * </pre>
				 */
				public static class MgdElmtDtaMO_logonServerAddress extends StackElement {

					public MgdElmtDtaMO_logonServerAddress() {
						super();
					}

					/**
					 * Checks the logical consistency of this element.
					 * 
					 * @throws SecurityActivationInputException
					 *             Thrown if element is logically inconsistent.
					 */
					public void evaluate() throws SecurityActivationInputException {
						// An address element must carry a value. An element that was opened but
						// never given one is rejected.
						if (value == null) {
							throw new SecurityActivationInputException(
									"Element logical validation error: " + super.getShortName()
											+ " MgdElmtDtaMO_logonServerAddress tag is missing");
						}
					}
				}
			}

			/**
			 * <pre>
			 * 	&lt;enrollmentData&gt;
			 *          &lt;DistinguishedName&gt;
			 *          &lt;EnrollmentServerURL&gt;
			 *          &lt;CA_Fingerprint&gt;
			 *   &lt;/enrollmentData&gt;
			 * </pre>
			 */
			public static class EnrollmentData extends StackElement {
				// Elements
				public DistinguishedName distinguishedName = null;
				public EnrollmentServerURL enrollmentServerURL = null;
				public CA_Fingerprint cA_Fingerprint = null;

				// Constructors
				public EnrollmentData() {
					super();
				}

				/**
				 * Used to create elements depending on the name of the tag.
				 * 
				 * @param uri
				 *            The Namespace URI, or the empty string if the
				 *            element has no Namespace URI or if Namespace
				 *            processing is not being performed.
				 * 
				 * @param localName
				 *            The local name (without prefix), or the empty
				 *            string if Namespace processing is not being
				 *            performed.
				 * 
				 * @param name
				 *            The qualified name (with prefix), or the empty
				 *            string if qualified names are not available.
				 * 
				 * @param attributes
				 *            The attributes attached to the element. If there
				 *            are no attributes, it shall be an empty
				 *            Attributes object.
				 */
				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					if ("DistinguishedName".equalsIgnoreCase(localName)) {
						distinguishedName = new DistinguishedName();
						newElement = distinguishedName;
					} else if ("EnrollmentServerURL".equalsIgnoreCase(localName)) {
						enrollmentServerURL = new EnrollmentServerURL();
						newElement = enrollmentServerURL;
					} else if ("CA_Fingerprint".equalsIgnoreCase(localName)) {
						cA_Fingerprint = new CA_Fingerprint();
						newElement = cA_Fingerprint;
					}
					return newElement;
				}

				/**
				 * Checks the logical consistency of this element.
				 * 
				 * @throws SecurityActivationInputException
				 *             Thrown if element is logically inconsistent.
				 */
				public void evaluate() throws SecurityActivationInputException {
					// An enrollmentData block needs all three children. Each child's own evaluate
					// also requires its value.
					if (distinguishedName == null || enrollmentServerURL == null || cA_Fingerprint == null) {
						throw new SecurityActivationInputException(
								"Element logical validation error: "
										+ super.getShortName()
										+ " either of distinguishedName, enrollmentServerURL, or cA_Fingerprint is missing");
					}
				}

				/**
				 * <pre>
				 *  &lt;DistinguishedName&gt;
				 * </pre>
				 */
				public static class DistinguishedName extends StackElement {

					public DistinguishedName() {
						super();
					}

					/**
					 * Checks the logical consistency of this element.
					 * 
					 * @throws SecurityActivationInputException
					 *             Thrown if element is logically inconsistent.
					 */
					public void evaluate() throws SecurityActivationInputException {
						// A DistinguishedName element without a value is rejected.
						if (value == null) {
							throw new SecurityActivationInputException("Element logical validation error: "
									+ super.getShortName() + " distinguishedName missing");
						}
					}
				}

				/**
				 * <pre>
				 *  &lt;EnrollmentServerURL&gt;
				 * </pre>
				 */
				public static class EnrollmentServerURL extends StackElement {

					public EnrollmentServerURL() {
						super();
					}

					/**
					 * Checks the logical consistency of this element.
					 * 
					 * @throws SecurityActivationInputException
					 *             Thrown if element is logically inconsistent.
					 */
					public void evaluate() throws SecurityActivationInputException {
						// An EnrollmentServerURL element without a value is rejected. The URL text
						// is not checked here.
						if (value == null) {
							throw new SecurityActivationInputException("Element logical validation error: "
									+ super.getShortName() + " enrollmentServerURL missing");
						}
					}
				}

				/**
				 * <pre>
				 *  &lt;CA_Fingerprint&gt;
				 * </pre>
				 */
				public static class CA_Fingerprint extends StackElement {

					public CA_Fingerprint() {
						super();
					}

					/**
					 * Checks the logical consistency of this element.
					 * 
					 * @throws SecurityActivationInputException
					 *             Thrown if element is logically inconsistent.
					 */
					public void evaluate() throws SecurityActivationInputException {
						// A CA_Fingerprint element without a value is rejected. The fingerprint
						// format is not checked here.
						if (value == null) {
							throw new SecurityActivationInputException("Element logical validation error: "
									+ super.getShortName() + " cA_Fingerprint missing");
						}
					}
				}
			}

			/**
			 * <pre>
			 * 	&lt;Level2Files&gt;
			 *          &lt;corbaPeers_Certs&gt; 
			 *          &lt;enrollmentDataChallangePassword&gt;
			 *   &lt;/Level2Files&gt;
			 * </pre>
			 */
			public static class Level2Files extends StackElement {
				// Elements
				public CorbaPeers_Certs corbaPeers_Certs = null;
				public EnrollmentDataChallangePassword enrollmentDataChallangePassword = null;

				// Constructors
				public Level2Files() {
					super();
				}

				/**
				 * Used to create elements depending on the name of the tag.
				 * 
				 * @param uri
				 *            The Namespace URI, or the empty string if the
				 *            element has no Namespace URI or if Namespace
				 *            processing is not being performed.
				 * 
				 * @param localName
				 *            The local name (without prefix), or the empty
				 *            string if Namespace processing is not being
				 *            performed.
				 * 
				 * @param name
				 *            The qualified name (with prefix), or the empty
				 *            string if qualified names are not available.
				 * 
				 * @param attributes
				 *            The attributes attached to the element. If there
				 *            are no attributes, it shall be an empty
				 *            Attributes object.
				 */
				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					if ("corbaPeers_Certs".equalsIgnoreCase(localName)) {
						corbaPeers_Certs = new CorbaPeers_Certs();
						newElement = corbaPeers_Certs;
					} else if ("enrollmentDataChallangePassword".equalsIgnoreCase(localName)) {
						enrollmentDataChallangePassword = new EnrollmentDataChallangePassword();
						newElement = enrollmentDataChallangePassword;
					}
					return newElement;
				}

				/**
				 * Checks the logical consistency of this element.
				 * 
				 * @throws SecurityActivationInputException
				 *             Thrown if element is logically inconsistent.
				 */
				public void evaluate() throws SecurityActivationInputException {
					// Both Level2 files are required. The certificates must hold at least one
					// CertFile, and the password must hold EncryptedContent.
					if (corbaPeers_Certs == null || enrollmentDataChallangePassword == null) {
						throw new SecurityActivationInputException(
								"Element logical validation error: "
										+ super.getShortName()
										+ " either of corbaPeers_Certs or enrollmentDataChallangePassword is missing");
					}
				}

				/**
				 * <pre>
				 *  &lt;corbaPeers_Certs&gt;
				 * </pre>
				 */
				public static class CorbaPeers_Certs extends CertFiles {

					public CorbaPeers_Certs() {
						super();
					}
				}

				/**
				 * <pre>
				 *  &lt;enrollmentDataChallangePassword&gt;
				 * </pre>
				 */
				public static class EnrollmentDataChallangePassword extends EncryptedContentContainer {

					public EnrollmentDataChallangePassword() {
						super();
					}
				}

			}
		}

		/**
		 * <pre>
		 *   &lt;Level3&gt;
		 *         &lt;Lvl3ConfigurationSettings&gt;
		 *         &lt;Level3Files&gt;
		 *   &lt;/Level3&gt;
		 * </pre>
		 */
		public static class Level3 extends StackElement {
			// Elements
			public Lvl3ConfigurationSettings lvl3ConfigurationSettings = null;
			public Level3Files level3Files = null;

			// Constructors
			public Level3() {
				super();
			}

			/**
			 * Used to create elements depending on the name of the tag.
			 * 
			 * @param uri
			 *            The Namespace URI, or the empty string if the element
			 *            has no Namespace URI or if Namespace processing is
			 *            not being performed.
			 * 
			 * @param localName
			 *            The local name (without prefix), or the empty string
			 *            if Namespace processing is not being performed.
			 * 
			 * @param name
			 *            The qualified name (with prefix), or the empty string
			 *            if qualified names are not available.
			 * 
			 * @param attributes
			 *            The attributes attached to the element. If there are
			 *            no attributes, it shall be an empty Attributes
			 *            object.
			 */
			protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
				StackElement newElement = null;
				if ("Lvl3ConfigurationSettings".equalsIgnoreCase(localName)) {
					lvl3ConfigurationSettings = new Lvl3ConfigurationSettings();
					newElement = lvl3ConfigurationSettings;
				} else if ("Level3Files".equalsIgnoreCase(localName)) {
					level3Files = new Level3.Level3Files();
					newElement = level3Files;
				}
				return newElement;
			}

			/**
			 * Checks the logical consistency of this element.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if element is logically inconsistent.
			 */
			public void evaluate() throws SecurityActivationInputException {
				// Both Level3 children are required whenever a Level3 block is present.
				if (lvl3ConfigurationSettings == null || level3Files == null) {
					throw new SecurityActivationInputException(
							"Element logical validation error: "
									+ super.getShortName()
									+ " lvl3ConfigurationSettings and level3Files must have values");
				}
			}

			/**
			 * <pre>
			 *         &lt;Lvl3ConfigurationSettings&gt;
			 *                   &lt;SecMO_aAServerIPAddressList&gt;
			 *                   Optional &lt;SecMO_authorizationCacheTimeOut&gt;
			 * </pre>
			 */
			public static class Lvl3ConfigurationSettings extends StackElement {
				// Elements
				public SecMO_aAServerIPAddressList secMO_aAServerIPAddressList = null;
				/**
				 * This is pre-created with the value "60", so the SecMO_authorizationCacheTimeOut
				 * tag is optional.
				 */
				public Lvl3ConfigurationSettings.SecMO_authorizationCacheTimeOut secMO_authorizationCacheTimeOut = new Lvl3ConfigurationSettings.SecMO_authorizationCacheTimeOut();

				// Constructors
				public Lvl3ConfigurationSettings() {
					super();
				}

				/**
				 * Used to create elements depending on the name of the tag.
				 * 
				 * @param uri
				 *            The Namespace URI, or the empty string if the
				 *            element has no Namespace URI or if Namespace
				 *            processing is not being performed.
				 * 
				 * @param localName
				 *            The local name (without prefix), or the empty
				 *            string if Namespace processing is not being
				 *            performed.
				 * 
				 * @param name
				 *            The qualified name (with prefix), or the empty
				 *            string if qualified names are not available.
				 * 
				 * @param attributes
				 *            The attributes attached to the element. If there
				 *            are no attributes, it shall be an empty
				 *            Attributes object.
				 */
				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					if ("SecMO_aAServerIPAddressList".equalsIgnoreCase(localName)) {
						secMO_aAServerIPAddressList = new Lvl3ConfigurationSettings.SecMO_aAServerIPAddressList();
						newElement = secMO_aAServerIPAddressList;
					} else if ("SecMO_authorizationCacheTimeOut".equalsIgnoreCase(localName)) {
						// This reuses the instance created with the field instead of making a new
						// one. A present tag therefore fills the same object that carries the "60"
						// default, and repeated tags all write into that one object.
						newElement = secMO_authorizationCacheTimeOut;
					}
					return newElement;
				}

				/**
				 * Checks the logical consistency of this element.
				 * 
				 * @throws SecurityActivationInputException
				 *             Thrown if element is logically inconsistent.
				 */
				public void evaluate() throws SecurityActivationInputException {
					// The address list element itself is required. Its own evaluate then requires
					// at least one address in it.
					if (secMO_aAServerIPAddressList == null) {
						throw new SecurityActivationInputException(
								"Element logical validation error: "
										+ super.getShortName()
										+ " SecMO_aAServerIPAddressList cannot be empty");
					}
				}

				/**
				 * <pre>
				 *                   Optional &lt;SecMO_authorizationCacheTimeOut&gt;
				 * </pre>
				 */
				public static class SecMO_authorizationCacheTimeOut extends StackElement {

					public SecMO_authorizationCacheTimeOut() {
						super();
						value = "60";
					}
				}

				/**
				 * <pre>
				 *                   &lt;SecMO_aAServerIPAddressList&gt;
				 * </pre>
				 */
				public static class SecMO_aAServerIPAddressList extends StackElement {
					// Elements
					public ArrayList ipAddresses = new ArrayList();

					// Constructors
					public SecMO_aAServerIPAddressList() {
						super();
					}

					/**
					 * Used to create elements depending on the name of the
					 * tag.
					 * 
					 * @param uri
					 *            The Namespace URI, or the empty string if the
					 *            element has no Namespace URI or if Namespace
					 *            processing is not being performed.
					 * 
					 * @param localName
					 *            The local name (without prefix), or the empty
					 *            string if Namespace processing is not being
					 *            performed.
					 * 
					 * @param name
					 *            The qualified name (with prefix), or the empty
					 *            string if qualified names are not available.
					 * 
					 * @param attributes
					 *            The attributes attached to the element. If
					 *            there are no attributes, it shall be an empty
					 *            Attributes object.
					 */
					protected StackElement createElement(String uri, String localName, String name,
							Attributes attributes) {
						StackElement newElement = null;
						// Only ipV4Address children are collected, in document order. Any other
						// child tag yields null.
						if ("ipV4Address".equalsIgnoreCase(localName)) {
							// Each address gets its own element object, which is stored in the
							// list and returned to be filled in.
							Lvl3ConfigurationSettings.SecMO_aAServerIPAddressList.IpV4Address ipAddress = new Lvl3ConfigurationSettings.SecMO_aAServerIPAddressList.IpV4Address();
							ipAddresses.add(ipAddress);
							newElement = ipAddress;
						}
						return newElement;
					}

					/**
					 * Checks the logical consistency of this element.
					 * 
					 * @throws SecurityActivationInputException
					 *             Thrown if element is logically inconsistent.
					 */
					public void evaluate() throws SecurityActivationInputException {
						// An empty SecMO_aAServerIPAddressList is rejected, so at least one
						// ipV4Address must be given.
						if (ipAddresses.isEmpty()) {
							throw new SecurityActivationInputException("Element logical validation error: "
									+ super.getShortName() + " the SecMO_aAServerIPAddressList cannot be empty");
						}
					}

					/**
					 * <pre>
					 * 	&lt;ipV4Address&gt;
					 * </pre>
					 */
					public static class IpV4Address extends StackElement {

						/**
						 * Checks the logical consistency of this element.
						 * 
						 * @throws SecurityActivationInputException
						 *             Thrown if element is logically
						 *             inconsistent.
						 */
						public void evaluate() throws SecurityActivationInputException {
							// Each ipV4Address must carry a value. Its content is not checked as
							// an address here.
							if (value == null) {
								throw new SecurityActivationInputException("Element logical validation error: "
										+ super.getShortName() + " ipV4Address must be specified");
							}
						}
					}
				}
			}

			/**
			 * <pre>
			 *         &lt;Level3Files&gt;
			 *                   &lt;LocalAaDbFileSigners_Certs&gt;
			 *                   &lt;AaServers_Certs&gt;
			 *                   &lt;localAuthenticationDB&gt;
			 *                   &lt;localAuthorizationDB&gt;
			 *         &lt;/Level3Files&gt;
			 * </pre>
			 */
			public static class Level3Files extends StackElement {

				// Elements
				public LocalAaDbFileSigners_Certs localAaDbFileSigners_Certs = null;
				public AaServers_Certs aaServers_Certs = null;
				public LocalAuthenticationDB localAuthenticationDB = null;
				public LocalAuthorizationDB localAuthorizationDB = null;

				// Constructors
				public Level3Files() {
					super();
				}

				/**
				 * Used to create elements depending on the name of the tag.
				 * 
				 * @param uri
				 *            The Namespace URI, or the empty string if the
				 *            element has no Namespace URI or if Namespace
				 *            processing is not being performed.
				 * 
				 * @param localName
				 *            The local name (without prefix), or the empty
				 *            string if Namespace processing is not being
				 *            performed.
				 * 
				 * @param name
				 *            The qualified name (with prefix), or the empty
				 *            string if qualified names are not available.
				 * 
				 * @param attributes
				 *            The attributes attached to the element. If there
				 *            are no attributes, it shall be an empty
				 *            Attributes object.
				 */
				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					if ("LocalAaDbFileSigners_Certs".equalsIgnoreCase(localName)) {
						localAaDbFileSigners_Certs = new Level3Files.LocalAaDbFileSigners_Certs();
						newElement = localAaDbFileSigners_Certs;
					} else if ("AaServers_Certs".equalsIgnoreCase(localName)) {
						aaServers_Certs = new Level3Files.AaServers_Certs();
						newElement = aaServers_Certs;
					} else if ("localAuthenticationDB".equalsIgnoreCase(localName)) {
						localAuthenticationDB = new LocalAuthenticationDB();
						newElement = localAuthenticationDB;
					} else if ("localAuthorizationDB".equalsIgnoreCase(localName)) {
						localAuthorizationDB = new LocalAuthorizationDB();
						newElement = localAuthorizationDB;
					}
					return newElement;
				}

				/**
				 * Checks the logical consistency of this element.
				 * 
				 * @throws SecurityActivationInputException
				 *             Thrown if element is logically inconsistent.
				 */
				public void evaluate() throws SecurityActivationInputException {
					// All four Level3 file elements are required, including AaServers_Certs.
					if (localAaDbFileSigners_Certs == null || aaServers_Certs == null || localAuthenticationDB == null
							|| localAuthorizationDB == null) {
						throw new SecurityActivationInputException(
								"Element logical validation error: "
										+ super.getShortName()
										+ " all of localAaDbFileSigners_Certs, localAuthenticationDB, and localAuthorizationDB must have values");
					}
				}

				/**
				 * <pre>
				 *                   &lt;LocalAaDbFileSigners_Certs&gt;
				 * </pre>
				 */
				public static class LocalAaDbFileSigners_Certs extends CertFiles {

					public LocalAaDbFileSigners_Certs() {
						super();
					}
				}

				/**
				 * <pre>
				 *                   &lt;AaServers_Certs&gt;
				 * </pre>
				 */
				public static class AaServers_Certs extends CertFiles {

					public AaServers_Certs() {
						super();
					}
				}

				/**
				 * <pre>
				 *                   &lt;localAuthenticationDB&gt;
				 * </pre>
				 */
				public static class LocalAuthenticationDB extends EncryptedContentContainer {

					public LocalAuthenticationDB() {
						super();
					}
				}

				/**
				 * <pre>
				 *                   &lt;localAuthorizationDB&gt;
				 * </pre>
				 */
				public static class LocalAuthorizationDB extends EncryptedContentContainer {

					public LocalAuthorizationDB() {
						super();
					}
				}
			}
		}

		/**
		 * The EncryptedContentContainer is the abstract helper class for all
		 * objects having a &lt;EncryptedContent&gt; tag.
		 */
		public static abstract class EncryptedContentContainer extends StackElement {
			// Elements
			public EncryptedContent encryptedContent = null;

			/**
			 * Used to create elements depending on the name of the tag.
			 * 
			 * @param uri
			 *            The Namespace URI, or the empty string if the element
			 *            has no Namespace URI or if Namespace processing is
			 *            not being performed.
			 * 
			 * @param localName
			 *            The local name (without prefix), or the empty string
			 *            if Namespace processing is not being performed.
			 * 
			 * @param name
			 *            The qualified name (with prefix), or the empty string
			 *            if qualified names are not available.
			 * 
			 * @param attributes
			 *            The attributes attached to the element. If there are
			 *            no attributes, it shall be an empty Attributes
			 *            object.
			 * @return The created element
			 */
			protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
				// Only one EncryptedContent is kept per container, and a repeated tag replaces the
				// earlier one.
				StackElement newElement = null;
				if ("EncryptedContent".equalsIgnoreCase(localName)) {
					encryptedContent = new EncryptedContent();
					newElement = encryptedContent;
				}
				return newElement;
			}

			/**
			 * Checks the logical consistency of this element.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if element is logically inconsistent.
			 */
			public void evaluate() throws SecurityActivationInputException {
				// Every subclass, such as the challenge password and the local databases, must
				// contain an EncryptedContent child.
				if (encryptedContent == null) {
					throw new SecurityActivationInputException("Element logical validation error: "
							+ super.getShortName() + " encryptedContent is missing");
				}
			}
		}

		/**
		 * The CertFiles is the helper base class for all objects having a
		 * &lt;CertFile&gt; tag.
		 */
		public static class CertFiles extends StackElement {
			// Elements
			public ArrayList certFiles = new ArrayList();

			/**
			 * Used to create elements depending on the name of the tag.
			 * 
			 * @param uri
			 *            The Namespace URI, or the empty string if the element
			 *            has no Namespace URI or if Namespace processing is
			 *            not being performed.
			 * 
			 * @param localName
			 *            The local name (without prefix), or the empty string
			 *            if Namespace processing is not being performed.
			 * 
			 * @param name
			 *            The qualified name (with prefix), or the empty string
			 *            if qualified names are not available.
			 * 
			 * @param attributes
			 *            The attributes attached to the element. If there are
			 *            no attributes, it shall be an empty Attributes
			 *            object.
			 */
			protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
				StackElement newElement = null;
				if ("CertFile".equalsIgnoreCase(localName)) {
					// Every CertFile tag is appended, so certificates keep document order and
					// duplicates are all kept.
					CertFile certFile = new CertFile();
					certFiles.add(certFile);
					newElement = certFile;
				}
				return newElement;
			}

			/**
			 * Checks the logical consistency of this element.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if element is logically inconsistent.
			 */
			public void evaluate() throws SecurityActivationInputException {
				// A certificate set with no CertFile child is rejected.
				if (certFiles.isEmpty()) {
					throw new SecurityActivationInputException("Element logical validation error: "
							+ super.getShortName() + " certFile is empty");
				}
			}

			/**
			 * <pre>
			 * &lt;CertFile certFingerprint=""
			 * certSerialNumber=""&gt;
			 * </pre>
			 */
			public static class CertFile extends StackElement {
				// Attributes
				public String certFingerprint = null;
				public String certSerialNumber = null;

				// Elements
				public EncryptedContent encryptedContent = null;

				// Constructors
				public CertFile() {
					super();
				}

				protected StackElement createElement(String uri, String localName, String name, Attributes attributes) {
					StackElement newElement = null;
					if ("EncryptedContent".equalsIgnoreCase(localName)) {
						encryptedContent = new EncryptedContent();
						newElement = encryptedContent;
					}
					return newElement;
				}

				/**
				 * Unlike EncryptedContent, both CertFile attributes are optional. Unknown names
				 * are still rejected, but no presence check follows the loop.
				 */
				protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
					int length = attributes.getLength();
					StringBuffer buf = new StringBuffer();
					for (int i = 0; i < length; i++) {
						String attName = attributes.getQName(i);
						String attValue = attributes.getValue(i);
						buf.append(", " + attName + "=" + attValue);
						if (attName.equalsIgnoreCase("certFingerprint")) {
							certFingerprint = attValue;
						} else if (attName.equalsIgnoreCase("certSerialNumber")) {
							certSerialNumber = attValue;
						} else {
							throw new SecurityActivationInputException("Unknown attribute for element "
									+ super.getShortName() + ": " + attName);
						}
					}
				}

				/**
				 * Checks the logical consistency of this element.
				 * 
				 * @throws SecurityActivationInputException
				 *             Thrown if element is logically inconsistent.
				 */
				public void evaluate() throws SecurityActivationInputException {
					// Each CertFile must wrap an EncryptedContent child, whose own checks require
					// the PBKDF2 attributes and a value.
					if (encryptedContent == null) {
						throw new SecurityActivationInputException("Element logical validation error: "
								+ super.getShortName() + " encryptedContent is missing");
					}
				}
			}
		}

		/**
		 * The EncryptedContent is part of all objects having encrypted content.
		 * The value carries the encrypted data and the PBKDF2 attributes hold
		 * the key derivation parameters.
		 * 
		 * <pre>
		 * &lt;EncryptedContent PBKDF2_salt=""
		 * PBKDF2_iterationCount=""&gt;
		 * &lt;/EncryptedContent&gt;
		 * </pre>
		 */
		public static class EncryptedContent extends StackElement {
			// Attributes
			public String pBKDF2_salt = null;
			public String pBKDF2_iterationCount = null;

			// Constructors
			public EncryptedContent() {
				super();
			}

			/**
			 * Method to fetch the attributes for the tag being processed.
			 * 
			 * @param attributes
			 *            The attributes for the tag being processed.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if one or more attributes are illegal or
			 *             unknown.
			 */
			protected void fetchAttributes(Attributes attributes) throws SecurityActivationInputException {
				int length = attributes.getLength();
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < length; i++) {
					String attName = attributes.getQName(i);
					String attValue = attributes.getValue(i);
					buf.append(", " + attName + "=" + attValue);
					if (attName.equalsIgnoreCase("PBKDF2_salt")) {
						pBKDF2_salt = attValue;
					} else if (attName.equalsIgnoreCase("PBKDF2_iterationCount")) {
						pBKDF2_iterationCount = attValue;
					} else {
						throw new SecurityActivationInputException("Unknown attribute for element "
								+ super.getShortName() + ": " + attName);
					}
				}
				// Both key-derivation parameters must be present. They are stored as text and are
				// not parsed or range-checked here, so an empty salt or a non-numeric count
				// passes.
				if (pBKDF2_salt == null || pBKDF2_iterationCount == null) {
					throw new SecurityActivationInputException("Illegal combination of attributes for element "
							+ super.getShortName() + ": " + buf.toString());
				}
			}

			/**
			 * Checks the logical consistency of this element.
			 * 
			 * @throws SecurityActivationInputException
			 *             Thrown if element is logically inconsistent.
			 */
			public void evaluate() throws SecurityActivationInputException {
				// The element must carry its value, meaning the encrypted data. Attributes alone
				// are not enough.
				if (value == null) {
					throw new SecurityActivationInputException("Element logical validation error: "
							+ super.getShortName() + " encryptedContent is missing");
				}
			}
		}
	}
}
