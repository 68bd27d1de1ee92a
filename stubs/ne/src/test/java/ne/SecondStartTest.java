package ne;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import se.elnolia.security.starter.ConnInfoHandler;
import se.elnolia.security.starter.Starter;

/**
 * Later starts against the NE stand-in, and the NE address dialog. The first Starter for the NE stays up as its
 * Server.
 */
class SecondStartTest
{
	@TempDir
	Path tmp;

	private Path served;
	private HttpServer ne;
	private String address;
	private File portInfo;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@BeforeEach
	void serve() throws Exception
	{
		served = StarterTest.copyServed(tmp);
		ne = NeServer.start(served.toFile(), 0);
		address = "127.0.0.1:" + ne.getAddress().getPort();
		// The launcher directory has a space in its path
		System.setProperty("se.elnolia.security.launcher.launcherdir", tmp.resolve("a user").toString());
		portInfo = tmp.resolve("a user/.launcher/localhost/a_display/.portinfo127.0.0.1").toFile();
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
	}

	/** Closes the demo windows of this JVM, which ends the applications and then the Server. */
	@AfterEach
	void stop() throws Exception
	{
		for (final Frame f : Frame.getFrames()) {
			if (f.isVisible() && f.getTitle().startsWith("Demo application")) {
				EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
				for (int i = 0; i < 100 && portInfo.exists(); i++) {
					Thread.sleep(100);
				}
			}
		}
		System.setOut(stdout);
		ne.stop(0);
	}

	/** Starts a Starter as a user does: its own JVM, from the served, signed launcher.jar. */
	private Process starter(File output, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dlaunchertest.silent=true", "-Dse.elnolia.security.launcher.launcherdir=" + tmp.resolve("a user"), "-cp",
				served.resolve("em/lib/launcher.jar").toString(), "se.elnolia.security.starter.Starter"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	private int demoLines(File output, int atLeast) throws Exception
	{
		int n = 0;
		for (int i = 0; i < 300 && n < atLeast; i++, Thread.sleep(100)) {
			String text = new String(Files.readAllBytes(output.toPath()));
			n = text.split("Demo application on NE " + address, -1).length - 1;
		}
		return n;
	}

	@Test
	void aSecondStarterRunsTheApplicationInTheRunningServerFromTheCacheAndExits() throws Exception
	{
		File first = tmp.resolve("first.out").toFile();
		Process server = starter(first, "/em/demo.xml", "hostname=" + address);
		try {
			assertEquals(1, demoLines(first, 1), new String(Files.readAllBytes(first.toPath())));
			byte[] port = Files.readAllBytes(portInfo.toPath());
			File jar = tmp.resolve("a user/.launcher/cache/CXC1720001/R1A/demo.jar").toFile();
			long cachedAt = jar.lastModified();
			// A download of the application's jar would now fail
			Files.delete(served.resolve("em/lib/demo.jar"));

			File second = tmp.resolve("second.out").toFile();
			Process client = starter(second, "/em/demo.xml", "hostname=" + address, "run=second");
			assertTrue(client.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue(), new String(Files.readAllBytes(second.toPath())));
			assertEquals(2, demoLines(first, 2), new String(Files.readAllBytes(first.toPath())));
			assertTrue(new String(Files.readAllBytes(first.toPath())).contains("run=second"));
			assertFalse(new String(Files.readAllBytes(second.toPath())).contains("Demo application"));
			assertArrayEquals(port, Files.readAllBytes(portInfo.toPath()), "no second Server");
			assertEquals(cachedAt, jar.lastModified());
			assertTrue(server.isAlive());
		} finally {
			server.destroy();
		}
	}

	@Test
	void aPortFileWhosePortNoLongerAnswersMakesTheStarterStartAFreshServer() throws Exception
	{
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		// Left behind as by a Server that died
		String[] dirs = { "localhost", "a_display" };
		ConnInfoHandler.resetInstance();
		ConnInfoHandler stale = ConnInfoHandler.getInstance();
		stale.init(dirs, tmp.resolve("a user/.launcher").toString(), "127.0.0.1");
		stale.prepareForWrite(dirs, null, "127.0.0.1");
		stale.setPortLocal(dead);
		stale.setPort();

		File output = tmp.resolve("fresh.out").toFile();
		Process server = starter(output, "/em/demo.xml", "hostname=" + address);
		try {
			assertEquals(1, demoLines(output, 1), new String(Files.readAllBytes(output.toPath())));
			ConnInfoHandler.resetInstance();
			ConnInfoHandler fresh = ConnInfoHandler.getInstance();
			fresh.init(dirs, tmp.resolve("a user/.launcher").toString(), "127.0.0.1");
			int port = fresh.getPort();
			assertNotEquals(dead, port);
			new Socket("localhost", port).close();
		} finally {
			server.destroy();
		}
	}

	/** In this JVM, to reach the dialog's components. */
	@Test
	void anAddressGivenInTheDialogReachesTheLaunchAndIsStoredAsVisited() throws Exception
	{
		final Exception[] failed = new Exception[1];
		Thread starter = new Thread(() -> {
			try {
				Starter.main(new String[] { "/em/demo.xml" });
			} catch (Exception e) {
				failed[0] = e;
			}
		});
		starter.start();
		Frame dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100)) {
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && f.getTitle().equals("Network element address")) {
					dialog = f;
				}
			}
		}
		final Frame window = dialog;
		EventQueue.invokeAndWait(() -> {
			List<JTextField> fields = find(window, JTextField.class);
			fields.get(0).setText(address);
			fields.get(1).setText("stand-in");
			button(window, "Add").doClick();
			button(window, "Connect").doClick();
		});
		starter.join(30000);
		assertNull(failed[0]);
		assertTrue(out.toString().contains("Demo application on NE " + address), out.toString());
		assertFalse(window.isVisible());
		assertEquals(Arrays.asList(address + " stand-in;"),
				Files.readAllLines(tmp.resolve("a user/.launcher/visited.db")));
	}

	private static AbstractButton button(Container in, String text)
	{
		for (AbstractButton b : find(in, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static <T> List<T> find(Component component, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
