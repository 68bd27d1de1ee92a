/*
 * Each test boots a runner on a new JUnit temporary folder and looks up the Security and IpSec MOs
 * to check node state. All steps print to one buffer: out() returns it whole and line() its last
 * line with a prefix, so a checksum can be compared before and after later steps. variant() edits
 * a sample, strips every control character and space from its body, and rewrites the validators as
 * the body's SHA-1 hash and an HMAC-SHA1 keyed by the SHA-1 of the activation code. Calling boot()
 * again restarts the node and buffer in the same folder.
 */
package se.elnolia.cello.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.elnolia.cello.ipsec.IpSecMo;
import se.elnolia.cello.managedelement.ManagedElementDataMo;
import se.elnolia.cello.moframework.MoRepository;
import se.elnolia.cello.security.SecurityMo;

/** Security activation and IPsec installation as the node runs them, on the sample ISCFs. */
class EsaNodeRunnerTest {

	static final String CODE = "ACT1-2B3C-4D5E";
	static final String ISCF = Paths.get("../sample/iscf.xml").toAbsolutePath().toString();
	static final String ISCF_L2 = Paths.get("../sample/iscf-level2.xml").toAbsolutePath().toString();

	@TempDir
	Path dir;
	ByteArrayOutputStream output;
	EsaNodeRunner node;
	SecurityMo security;
	IpSecMo ipSec;

	@BeforeEach
	void boot() {
		output = new ByteArrayOutputStream();
		node = new EsaNodeRunner(dir.resolve("node").toFile(), new PrintStream(output, true));
		security = (SecurityMo) MoRepository.instance().lookup(SecurityMo.LDN);
		ipSec = (IpSecMo) MoRepository.instance().lookup(IpSecMo.LDN);
	}

	int run(String... steps) {
		return node.run(steps);
	}

	String out() {
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Writes a changed sample with validators made anew, as a tool would sign it with the code. */
	String variant(String iscf, String from, String to) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(iscf)), StandardCharsets.UTF_8).replace(from, to);
		String body = xml.substring(xml.indexOf("<body>"), xml.indexOf("</body>") + 7).replaceAll("[\\x00-\\x20]", "");
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-1").digest(CODE.getBytes(StandardCharsets.UTF_8)), "HmacSHA1"));
		xml = xml.replaceAll("<validators .*/>", "<validators hash=\"" + Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-1").digest(bytes)) + "\" hmac=\"" + Base64.getEncoder().encodeToString(mac.doFinal(bytes)) + "\"/>");
		File file = dir.resolve("variant.xml").toFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	void installThenActivateLevel3RunsAatestAndChecksumsFollowTheNode() throws Exception {
		assertEquals(0, run("install", ISCF, CODE, "admin", "node1", "checksums"));
		assertTrue(out().contains("minimumSecurityLevel=2 wantedSecurityLevel=3"), out());
		assertEquals(4, security.getInstalledTrustedCertificates(null).length);
		assertEquals(2, security.getAAServerIPAddressList(null).length);
		assertEquals(120, security.getAuthorizationCacheTimeOut(null));
		assertEquals(8, security.getLocalAuthenticationFileVersion(null).length());
		assertEquals("https://127.0.0.1:8443/sls",
				((ManagedElementDataMo) MoRepository.instance().lookup(ManagedElementDataMo.LDN)).getLogonServerAddress(null));
		assertFalse("".equals(security.getNodeCertificate(null).getValue("serialNumber")));
		assertTrue(new File(dir.toFile(), "node/security/trustedCerts/aa_servers").list().length == 1);
		String sl1 = line("SL1 ");

		assertEquals(0, run("activate", ISCF, CODE, "admin", "checksums", ISCF, CODE, "admin"));
		assertTrue(out().contains("AATest successfully executed for user: admin"), out());
		assertEquals(3, security.getOperationalSecurityLevel(null));
		assertFalse(security.getTelnetAndFTPServersActive(null));
		assertEquals(1, security.getFileTransferClientMode(null));
		assertFalse(sl1.equals(line("SL1 ")), "level 1 checksum follows the level");
	}

	String line(String prefix) {
		String[] lines = out().split("\n");
		for (int i = lines.length - 1; i >= 0; i--) {
			if (lines[i].startsWith(prefix)) {
				return lines[i];
			}
		}
		return null;
	}

	@Test
	void checksumsOfFreshInstanceThenActivateLevel2() throws Exception {
		assertEquals(0, run("checksums", ISCF_L2, CODE, "admin"));
		assertTrue(line("SL3 ").startsWith("SL3 SHA1="), out());
		assertEquals(0, run("install", ISCF_L2, CODE, "admin", "node1", "activate", ISCF_L2, CODE, "admin"));
		assertEquals(2, security.getOperationalSecurityLevel(null));
		assertEquals(2, security.getInstalledTrustedCertificates(null).length);
		assertFalse(out().contains("AATest"), out());
	}

	@Test
	void failedAatestLeavesNodeAtLevel2WhenMinimumAllows() throws Exception {
		assertEquals(0, run("install", ISCF, CODE, "admin", "node1"));
		security.actionRemoveAAServerAddresses(security.getAAServerIPAddressList(null), null);
		assertEquals(0, run("activate", ISCF, CODE, "admin"));
		assertTrue(out().contains("Executing AATest for provided user: admin"), out());
		assertFalse(out().contains("AATest successfully executed"), out());
		assertEquals(2, security.getOperationalSecurityLevel(null));
	}

	@Test
	void resetRestoresLevel1AndFinalizeEndsTheActivation() throws Exception {
		assertEquals(0, run("install", ISCF, CODE, "admin", "node1", "activate", ISCF, CODE, "admin", "reset"));
		assertEquals(1, security.getOperationalSecurityLevel(null));
		assertTrue(security.getTelnetAndFTPServersActive(null));
		assertTrue(security.getDebugPortsActive(null));
		assertEquals(1, security.getInstalledTrustedCertificates(null).length);
		assertEquals(0, security.getAAServerIPAddressList(null).length);

		boot();
		assertEquals(1, run("install", ISCF_L2, CODE, "admin", "node1", "finalize", "reset"));
		assertTrue(out().contains("FAILED: Reset is not allowed at current state."), out());
		boot();
		assertEquals(1, run("activate", ISCF_L2, CODE, "admin"));
		assertTrue(out().contains("The install() method must be executed"), out());
	}

	@Test
	void iscfChecksRefuseWrongCodeChangedBodyOtherNodeAndExpiredFile() throws Exception {
		String changed = dir.resolve("changed.xml").toString();
		Files.write(Paths.get(changed), new String(Files.readAllBytes(Paths.get(ISCF)), StandardCharsets.UTF_8)
				.replace("Sample node", "Other node").getBytes(StandardCharsets.UTF_8));
		assertEquals(1, run("install", ISCF, "WRONG-CODE", "admin", "node1", "install", changed, CODE, "admin", "node1",
				"install", ISCF, CODE, "admin", "node2", "install", variant(ISCF, "20991231235959", "20200101000000"), CODE, "admin", "node1"));
		String out = out();
		assertTrue(out.contains("FAILED: The ISCF and RIC does not match!"), out);
		assertTrue(out.contains("FAILED: The ISCF does not have a correct hash."), out);
		assertTrue(out.contains("FAILED: The node logical name does not match the logical name in ISCF."), out);
		assertTrue(out.contains("FAILED: The ISCF is not valid at this time!"), out);
		assertEquals(1, security.getInstalledTrustedCertificates(null).length, "nothing installed");
	}

	@Test
	void parserRefusesIllegalElementAndOutOfRangeAttribute() throws Exception {
		assertEquals(1, run("install", variant(ISCF, "<level2>", "<level2><bogus/>"), CODE, "admin", "node1"));
		assertTrue(out().contains("Illegal element found Level2DataElement: bogus"), out());
		assertEquals(1, run("install", variant(ISCF, "certExpirWarnTime=\"60\"", "certExpirWarnTime=\"400\""), CODE, "admin", "node1"));
		assertTrue(out().contains("Level2ConfigSettingsElement attribute certExpirWarnTime invalid value - 400"), out());
		assertEquals(1, run("ipsec-install", variant(ISCF, "certExpirWarnTime=\"30\"", "certExpirWarnTime=\"1\""), CODE, "admin", "node1"));
		assertTrue(out().contains("attribute certExpirWarnTime in IpSec element out of range"), out());
	}

	@Test
	void ipSecInstallAndChecksums() throws Exception {
		assertEquals(0, run("ipsec-checksums", "ipsec-install", ISCF, CODE, "admin", "node1", IpSecMo.LDN, "ipsec-checksums"));
		assertTrue(out().contains("wantedIPSecLevel=1\ncertificate type=1 serialNumber="
				+ ipSec.getCertificate(null).getValue("serialNumber")), out());
		assertEquals(1, ipSec.getInstalledTrustedCertificates(null).length);
		assertEquals("Sample IPsec", ipSec.getUserLabel(null));
		assertEquals(30, ipSec.getCertExpirWarnTime(null));
		String[] sums = out().split("IPSec checksum: ");
		assertFalse(sums[1].substring(0, 64).equals(sums[2].substring(0, 64)), out());
	}

	@Test
	void ipSecInstallTakesDefaultAltNameTypeAndSpacedWarnTime() throws Exception {
		String iscf = variant(ISCF, " subjectAltNameType=\"1\"", "");
		assertEquals(0, run("ipsec-install", variant(iscf, "certExpirWarnTime=\"30\"", "certExpirWarnTime=\" 45 \""), CODE,
				"admin", "node1"), out());
		assertEquals(45, ipSec.getCertExpirWarnTime(null));
	}

	@Test
	void ipSecResetRemovesCertificates() throws Exception {
		assertEquals(0, run("ipsec-install", ISCF, CODE, "admin", "node1", "ipsec-reset"));
		assertEquals(0, ipSec.getInstalledTrustedCertificates(null).length);
		assertEquals(0, dir.resolve("node/security/trustedCerts/ipsec_peers").toFile().list().length);
	}

	@Test
	void ipSecInstallWithoutIpSecElementClearsAndWantsNoLevel() throws Exception {
		assertEquals(0, run("ipsec-install", ISCF, CODE, "admin", "node1", "ipsec-install", ISCF_L2, CODE, "admin", "node1"));
		assertTrue(out().endsWith("wantedIPSecLevel=0\nnode: security level 1, telnet/FTP on, file transfer client unsecure,"
				+ " trusted certs 1, AA servers [], IpSec certs 0\n"), out());
	}
}
