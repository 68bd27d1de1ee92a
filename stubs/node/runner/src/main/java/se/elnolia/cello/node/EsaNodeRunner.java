/*
 * The constructor creates the node's folders, sets the constants, clears the MO repository and
 * adds the three MOs, registers the cryptoserver by name and sets the three factory instances to
 * null. run takes each word as a step and the words after it, up to the next step name, as its
 * arguments: install a b c d checksums gives install four and checksums none. Each step calls the
 * factories; an exception sets the result to 1 and the loop goes on, while an unknown step or
 * argument count returns 2.
 */
package se.elnolia.cello.node;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import se.elnolia.cello.cryptoserver.Cryptoserver;
import se.elnolia.cello.ipsec.IpSecMo;
import se.elnolia.cello.managedelement.ManagedElementDataMo;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.moframework.MoRepository;
import se.elnolia.cello.security.SecurityMo;
import se.elnolia.cello.support.sigutil.OseNameServer;
import se.elnolia.security.cppsec.esa.CertInfo;
import se.elnolia.security.cppsec.esa.EsaMessageHandler;
import se.elnolia.security.cppsec.esa.EsaReturnVal;
import se.elnolia.security.cppsec.esa.EsaSecurityChecksums;
import se.elnolia.security.cppsec.esa.ExpressSecurityActivation;
import se.elnolia.security.cppsec.esa.ExpressSecurityActivationFactory;
import se.elnolia.security.cppsec.esa.IpSecInstallation;
import se.elnolia.security.cppsec.esa.IpSecInstallationFactory;
import se.elnolia.security.cppsec.esa.IpSecReturnVal;
import se.elnolia.security.cppsec.esa.proxy.EsaProxyFactory;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstants;
import se.elnolia.security.cppsec.esa.wrapper.EsaConstantsFactory;

/**
 * Stand-in for the node platform's part in security activation: it boots a node in memory (its
 * files under a folder of this machine, the Security, ManagedElementData and IpSec MOs, the
 * cryptoserver) and runs the steps given, in order, through the 001_esa factories, printing each
 * result. MOs live for one run; the folder keeps the node's files.
 *
 * <pre>
 * EsaNodeRunner &lt;node folder&gt; &lt;step&gt;...
 *   install &lt;iscf&gt; &lt;activation code&gt; &lt;user&gt; &lt;node name&gt;
 *   activate &lt;iscf&gt; &lt;activation code&gt; &lt;user&gt;
 *   checksums [&lt;iscf&gt; &lt;activation code&gt; &lt;user&gt;]
 *   finalize
 *   reset
 *   ipsec-install &lt;iscf&gt; &lt;activation code&gt; &lt;user&gt; &lt;node name&gt; [&lt;IpSec MO name&gt;]
 *   ipsec-checksums
 *   ipsec-reset
 * </pre>
 *
 * Exits 1 when a step failed (later steps still run), 2 on a wrong command line.
 */
public class EsaNodeRunner {

	private static final List<String> STEPS = Arrays.asList("install", "activate", "checksums", "finalize", "reset",
			"ipsec-install", "ipsec-checksums", "ipsec-reset");

	private final PrintStream out;
	private final SecurityMo securityMo;
	private final IpSecMo ipSecMo;

	/** Boots the node: its folders, MOs and cryptoserver, as a node JVM starts with them. */
	public EsaNodeRunner(File nodeFolder, PrintStream out) {
		this.out = out;
		EsaConstants constants = new NodeConstants(nodeFolder);
		new File(constants.getSecurityPath()).mkdirs();
		new File(constants.getEsaResultFilePath()).getParentFile().mkdirs();
		EsaConstantsFactory.setInstance(constants);

		MoRepository repository = MoRepository.instance();
		repository.clear();
		securityMo = new SecurityMo(new File(constants.getSecurityPath()));
		ipSecMo = new IpSecMo(IpSecMo.LDN, new File(constants.getTrustedCertsFilePath(), "ipsec_peers"));
		repository.add(securityMo);
		repository.add(new ManagedElementDataMo());
		repository.add(ipSecMo);
		OseNameServer.register(Cryptoserver.NAME, new Cryptoserver(new File(constants.getSshHostRsaKeyFilePath())));

		ExpressSecurityActivationFactory.setInstance(null);
		IpSecInstallationFactory.setInstance(null);
		EsaProxyFactory.setEsaProxyInstance(null);
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: EsaNodeRunner <node folder> <step>... (steps: " + STEPS + ")");
			System.exit(2);
		}
		System.exit(new EsaNodeRunner(new File(args[0]), System.out).run(Arrays.copyOfRange(args, 1, args.length)));
	}

	/** @return 0 when all steps succeeded, 1 when one failed, 2 on a wrong step list */
	public int run(String[] args) {
		EsaMessageHandler handler = new EsaMessageHandler() {
			public void reportProgress(String message) {
				out.println("  > " + message);
			}
		};
		int status = 0;
		for (int i = 0; i < args.length;) {
			String step = args[i++];
			int n = 0;
			while (i + n < args.length && !STEPS.contains(args[i + n])) {
				n++;
			}
			String[] a = Arrays.copyOfRange(args, i, i + n);
			i += n;
			out.println("== " + step + (n > 0 ? " " + String.join(" ", a) : ""));
			try {
				if (!run(step, a, handler)) {
					out.println("wrong arguments for " + step);
					return 2;
				}
			} catch (Exception e) {
				out.println("FAILED: " + e.getMessage());
				status = 1;
			}
			out.println("node: " + nodeState());
		}
		return status;
	}

	private boolean run(String step, String[] a, EsaMessageHandler handler) throws Exception {
		ExpressSecurityActivation esa = ExpressSecurityActivationFactory.createExpressSecurityActivation(handler);
		if ("install".equals(step) && a.length == 4) {
			print(esa.install(a[0], a[1], a[2], a[3]));
		} else if ("activate".equals(step) && a.length == 3) {
			print(esa.activateSecurity(a[0], a[1], a[2]));
		} else if ("checksums".equals(step) && (a.length == 0 || a.length == 3)) {
			print(a.length == 0 ? esa.calculateChecksums() : esa.calculateChecksums(a[0], a[1], a[2]));
		} else if ("finalize".equals(step) && a.length == 0) {
			esa.finalizeActivation();
			out.println("finalized");
		} else if ("reset".equals(step) && a.length == 0) {
			esa.reset();
			out.println("reset done");
		} else if (step.startsWith("ipsec-")) {
			return runIpSec(step, a, IpSecInstallationFactory.createIpSecInstallation(handler));
		} else {
			return false;
		}
		return true;
	}

	private boolean runIpSec(String step, String[] a, IpSecInstallation ipsec) throws Exception {
		if ("ipsec-install".equals(step) && (a.length == 4 || a.length == 5)) {
			IpSecReturnVal result = a.length == 4 ? ipsec.install(a[0], a[1], a[2], a[3]) : ipsec.install(a[0], a[1], a[2], a[3], a[4]);
			out.println("wantedIPSecLevel=" + result.getWantedIPSecLevel());
			print(result.getIPSecCUSCertInfo());
		} else if ("ipsec-checksums".equals(step) && a.length == 0) {
			out.println("IPSec checksum: " + ipsec.calculateChecksums().getSecurityCheckSumIPSec());
		} else if ("ipsec-reset".equals(step) && a.length == 0) {
			ipsec.reset();
			out.println("ipsec reset done");
		} else {
			return false;
		}
		return true;
	}

	private void print(EsaReturnVal result) {
		out.println("minimumSecurityLevel=" + result.getMinimumSecurityLevel() + " wantedSecurityLevel="
				+ result.getWantedSecurityLevel());
		print(result.getOamCertInfo());
	}

	private void print(CertInfo[] certs) {
		for (int i = 0; certs != null && i < certs.length; i++) {
			out.println("certificate type=" + certs[i].getCertificateType() + " serialNumber=" + certs[i].getSerialNumber()
					+ " fingerprint=" + certs[i].getCertificateFingerprint());
		}
	}

	private void print(EsaSecurityChecksums sums) {
		out.println("SL1 " + sums.getSCSlvl1());
		out.println("SL2 " + sums.getSCSlvl2());
		out.println("SL3 " + sums.getSCSlvl3());
		out.println("sshd RSA " + sums.getSshdRSAfingerprint());
	}

	private String nodeState() {
		try {
			return "security level " + securityMo.getOperationalSecurityLevel(null)
					+ ", telnet/FTP " + (securityMo.getTelnetAndFTPServersActive(null) ? "on" : "off")
					+ ", file transfer client " + (securityMo.getFileTransferClientMode(null) == 1 ? "secure" : "unsecure")
					+ ", trusted certs " + securityMo.getInstalledTrustedCertificates(null).length
					+ ", AA servers " + Arrays.toString(securityMo.getAAServerIPAddressList(null))
					+ ", IpSec certs " + ipSecMo.getInstalledTrustedCertificates(null).length;
		} catch (MoAccessException e) {
			return e.getMessage();
		}
	}
}
