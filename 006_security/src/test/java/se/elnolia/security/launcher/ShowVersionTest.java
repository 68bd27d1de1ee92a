/*
 * Builds a jar whose manifest carries a specification and an implementation version, and a plain
 * text file beside it. It runs ShowVersion.main on both with System.out and System.err captured.
 * It checks that the launcher's own version line and the jar's implementation version go to
 * standard output, and that the text file yields a missing-manifest message on standard error.
 */
package se.elnolia.security.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShowVersionTest {

	@TempDir
	Path dir;

	@Test
	void printsTheRevisionOfEachJarAndStopsAtAFileThatIsNoJar() throws Exception {
		File jar = dir.resolve("app.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "CXC1234567");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "R2B");
		// Closing at once leaves a jar that holds only the manifest entry.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		File text = Files.write(dir.resolve("notes.txt"), "no jar".getBytes()).toFile();

		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		// The streams are restored in finally so that a failing main does not leave later tests
		// writing into these buffers.
		try {
			System.setOut(new PrintStream(outBytes, true));
			System.setErr(new PrintStream(errBytes, true));
			ShowVersion.main(new String[] {jar.getPath(), text.getPath()});
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(outBytes.toString().contains("Local Launcher version = '"), outBytes.toString());
		assertTrue(outBytes.toString().contains("Version for " + jar.getPath() + ": R2B"), outBytes.toString());
		assertTrue(errBytes.toString().contains("No manifest found in notes.txt"), errBytes.toString());
	}
}
