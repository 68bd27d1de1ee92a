package ne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The Starter's first start against the NE stand-in, as a user runs it: in a JVM of its own whose class path is
 * the served, signed launcher.jar (its signer is what the launcher trusts), with launchertest.silent set.
 */
class StarterTest
{
	@TempDir
	Path tmp;

	private Path served;
	private HttpServer ne;

	@BeforeEach
	void serve() throws Exception
	{
		served = copyServed(tmp);
		Files.copy(served.resolve("em/lib/launcher.jar"), tmp.resolve("launcher.jar"));
		ne = NeServer.start(served.toFile(), 0);
	}

	/** Copies the served folder the build made into tmp/ne, so a test may change or delete its files. */
	static Path copyServed(Path tmp) throws IOException
	{
		Path served = tmp.resolve("ne");
		Path from = Paths.get("target/ne");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, served.resolve(from.relativize(p).toString()));
			}
		}
		return served;
	}

	@AfterEach
	void stop()
	{
		ne.stop(0);
	}

	/** Starts the Starter in a JVM of its own, from (a copy of) the served launcher.jar, as a user would. */
	private Process start(String config) throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dlaunchertest.silent=true", "-Dse.elnolia.security.launcher.launcherdir=" + tmp.resolve("user"),
				"-cp", tmp.resolve("launcher.jar") + File.pathSeparator + "target/test-classes",
				"ne.StarterChild", config, "hostname=127.0.0.1:" + ne.getAddress().getPort());
		pb.redirectErrorStream(true);
		pb.redirectOutput(tmp.resolve("out.txt").toFile());
		return pb.start();
	}

	/** Waits for the demo application's line or the Starter's end and returns what the Starter printed. */
	private String output(Process starter) throws Exception
	{
		String out = "";
		for (int i = 0; i < 300 && starter.isAlive() && !out.contains("application on NE"); i++) {
			Thread.sleep(100);
			out = new String(Files.readAllBytes(tmp.resolve("out.txt")), StandardCharsets.UTF_8);
		}
		return new String(Files.readAllBytes(tmp.resolve("out.txt")), StandardCharsets.UTF_8);
	}

	/** A start that must fail: the Starter ends with 1 and launches nothing. */
	private String refused() throws Exception
	{
		Process starter = start("/em/demo.xml");
		assertTrue(starter.waitFor(60, TimeUnit.SECONDS));
		String out = output(starter);
		assertEquals(1, starter.exitValue(), out);
		assertFalse(out.contains("application on NE"), out);
		return out;
	}

	private File cached(String prodRev, String name)
	{
		return tmp.resolve("user/.launcher/cache/" + prodRev + "/" + name).toFile();
	}

	@Test
	void firstStartRunsTheDemoStaysUpAndEndsWithItsWindowThenRunsFromTheCache() throws Exception
	{
		Process starter = start("/em/demo.xml");
		String out = output(starter);
		assertTrue(out.contains("Demo application on NE 127.0.0.1:" + ne.getAddress().getPort()), out);
		assertTrue(out.contains("greeting=hello"), out);
		assertFalse(out.contains("skipped"), out);
		assertTrue(cached("CXC1721561/R15E", "launcher.jar").isFile());
		assertTrue(cached("CXC1720001/R1A", "demo.jar").isFile());
		File portInfo = tmp.resolve("user/.launcher/localhost/a_display/.portinfo127.0.0.1").toFile();
		Thread.sleep(1000);
		assertTrue(starter.isAlive() && portInfo.isFile(), "the Starter stays up as the NE's Server");

		starter.getOutputStream().write('\n');
		starter.getOutputStream().flush();
		assertTrue(starter.waitFor(30, TimeUnit.SECONDS), "closing the demo window ends the Server");
		assertEquals(0, starter.exitValue());
		assertFalse(portInfo.exists());

		// The jars are in the cache: the NE need not serve them again.
		Files.delete(served.resolve("em/lib/demo.jar"));
		Files.delete(served.resolve("em/lib/launcher.jar"));
		starter = start("/em/demo.xml");
		assertTrue(output(starter).contains("Demo application on NE"));
		starter.destroy();
	}

	@Test
	void configPathTheNeLacksLaunchesNothing() throws Exception
	{
		Process starter = start("/em/nothere.xml");
		assertTrue(starter.waitFor(60, TimeUnit.SECONDS));
		String out = output(starter);
		assertEquals(1, starter.exitValue(), out);
		assertTrue(out.contains("/em/nothere.xml could not be downloaded"), out);
		assertFalse(out.contains("application on NE"), out);
	}

	@Test
	void jarChangedAfterSigningIsRefused() throws Exception
	{
		try (FileSystem jar = FileSystems.newFileSystem(served.resolve("em/lib/demo.jar"), (ClassLoader) null)) {
			Path cls = jar.getPath("ne/DemoApplication.class");
			String text = new String(Files.readAllBytes(cls), StandardCharsets.ISO_8859_1);
			Files.write(cls, text.replace("Demo application on NE", "Evil application on NE").getBytes(StandardCharsets.ISO_8859_1));
		}
		assertTrue(refused().contains("VerifyException"));
		assertFalse(cached("CXC1720001/R1A", "demo.jar").exists());
	}

	@Test
	void jarSignedByAnotherKeyThanTheLaunchersIsRefused() throws Exception
	{
		Path jar = served.resolve("em/lib/demo.jar");
		try (FileSystem zip = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
			Files.delete(zip.getPath("META-INF/NE.SF"));
			Files.delete(zip.getPath("META-INF/NE.RSA"));
		}
		String bin = System.getProperty("java.home") + "/bin/";
		String ks = tmp.resolve("other.jks").toString();
		assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname",
				"CN=Other", "-keystore", ks, "-storepass", "otherpw", "-keypass", "otherpw").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(bin + "jarsigner", "-keystore", ks, "-storepass", "otherpw", jar.toString(), "other")
				.inheritIO().start().waitFor());
		assertTrue(refused().contains("Could not verify code signing certs"));
		assertFalse(cached("CXC1720001/R1A", "demo.jar").exists());
	}

	@Test
	void jarWhoseManifestRevisionDiffersFromTheXmlIsRefused() throws Exception
	{
		Path xml = served.resolve("em/demo.xml");
		String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
		Files.write(xml, text.replace("FILE_PROD_NO=\"CXC1720001\" FILE_REV=\"R1A\"",
				"FILE_PROD_NO=\"CXC1720001\" FILE_REV=\"R1B\"").getBytes(StandardCharsets.UTF_8));
		assertTrue(refused().contains("wrong product number or revision"));
		assertFalse(tmp.resolve("user/.launcher/cache/CXC1720001/R1B").toFile().exists());
	}
}
