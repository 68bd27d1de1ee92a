/*
 * Serves a built node folder over HTTP and runs the Starter from that folder's launcher.jar in a
 * separate JVM with a temporary launcher folder, collecting its merged output on a daemon thread.
 * The tests wait up to 60 seconds and check the lines printed: login before the application, the
 * application on an application server, and the API demo's calls and notification.
 */
package ne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The Starter run as a user runs it, from the NE's signed launcher.jar, against the NE stand-in: a secured NE
 * (this module's folder) and the launcher API demo (stubs/ne's folder).
 */
class SecuredNeAndLauncherApiTest {

	@TempDir
	Path launcherDir;

	private HttpServer ne;
	private Process starter;
	private final StringBuffer output = new StringBuffer();

	private String start(String folder, String configuration, String... options) throws Exception {
		ne = NeServer.start(new File(folder), 0);
		String address = "127.0.0.1:" + ne.getAddress().getPort();
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dse.elnolia.security.launcher.launcherdir=" + launcherDir, "-Dlaunchertest.silent=true"));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-cp", folder + "/em/lib/launcher.jar", "se.elnolia.security.starter.Starter",
				configuration, "hostname=" + address));
		starter = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(starter.getInputStream()))) {
				for (String line; (line = lines.readLine()) != null;) {
					output.append(line).append('\n');
				}
			} catch (Exception e) {
				output.append(e).append('\n');
			}
		});
		reader.setDaemon(true);
		reader.start();
		return address;
	}

	@AfterEach
	void stop() {
		starter.destroy();
		ne.stop(0);
	}

	@Test
	void onASecuredNeTheLauncherLogsInThroughItsSecurityClassLoaderBeforeTheApplicationRuns() throws Exception {
		String address = start("target/ne", "/em/demo.xml");
		String application = "Demo application on NE " + address;
		for (int i = 0; i < 600 && starter.isAlive() && output.indexOf(application) < 0; i++) {
			Thread.sleep(100);
		}
		int login = output.indexOf("LoginContext stand-in: login() to SLS https://127.0.0.1:8443/sls, loaded by "
				+ "se.elnolia.security.launcher.ApplicationClassLoader");
		assertTrue(login >= 0 && login < output.indexOf(application), output.toString());
		assertTrue(launcherDir.resolve(".launcher/cache/CXC1721554/R1A/login.jar").toFile().isFile());
	}

	@Test
	void onAnApplicationServerWithoutADisplayNameTheApplicationRuns() throws Exception {
		String address = start("target/ne", "/em/demo.xml", "-Dse.elnolia.security.onapplicationserver=true");
		String application = "Demo application on NE " + address;
		for (int i = 0; i < 600 && starter.isAlive() && output.indexOf(application) < 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(output.indexOf(application) >= 0, output.toString());
	}

	@Test
	void anApplicationStartsAnotherThroughItsLauncherGetsItsNotificationAndTheServerEndsWithTheLast()
			throws Exception {
		String address = start("../ne/target/ne", "/em/api.xml");
		assertTrue(starter.waitFor(60, TimeUnit.SECONDS), output.toString());
		assertEquals(0, starter.exitValue(), output.toString());
		String out = output.toString();
		assertTrue(out.contains("ApiDemo on NE " + address + ", version {CUSTOM_APPL_PROD_NO=CXC1720002, CUSTOM_APPL_REV=R1A}"), out);
		assertTrue(out.contains("ApiDemo's exception handler got: java.lang.IllegalStateException: thrown on the event dispatch thread"), out);
		assertTrue(out.contains("ApiDemo fetched " + launcherDir + "/.launcher/cache/CXC1720001/R1A/demo.jar"), out);
		assertTrue(out.contains("ApiPeer started by ne.ApiDemo"), out);
		assertTrue(out.matches("(?s).*ApiDemo sees running applications: ne.Api(Demo ne.ApiPeer|Peer ne.ApiDemo)\n.*"), out);
		assertTrue(out.contains("ApiDemo got notification PEER_STARTED: ApiPeer runs on NE " + address + "\nApiPeer exits"), out);
		try (java.util.stream.Stream<Path> files = Files.walk(launcherDir)) {
			assertFalse(files.anyMatch(p -> p.getFileName().toString().startsWith(".portinfo")), out);
		}
	}
}
