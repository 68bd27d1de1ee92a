/*
 * Each test runs one custom code action through Runner.run and then checks either the printed
 * variable lines or the files left under a JUnit temp directory. The arguments are a mode
 * ("install" or "uninstall"), the action's fully qualified class name and NAME=VALUE variables.
 * The only state shared between tests is the cache directory system property, which is cleared
 * before and after every test.
 */
package se.elnolia.ia.customcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import installer.Runner;

/**
 * Runs each custom code action through the installer stand-in's runner, as the installer would.
 */
class CustomCodeActionsTest
{
	/**
	 * The property key is cleared around each test; a key that differs from the one the actions
	 * set would leave their value behind for later tests.
	 */
	private static final String CACHE_DIR = "se.elnolia.security.launcher.cachedirname";

	/**
	 * JUnit injects a new directory for each test, used as USER_INSTALL_DIR or as a JAVA_HOME that
	 * holds no Java.
	 */
	@TempDir
	Path dir;

	/** The uninstall actions keep the cache directory as a system property: each test starts without it. */
	@BeforeEach
	@AfterEach
	void clearCacheDir()
	{
		// Clearing an absent property does nothing, so running this both before and after a test
		// is harmless.
		System.clearProperty(CACHE_DIR);
	}

	/** Runs the action and returns the lines the runner prints after it: status message and variables. */
	private static List<String> run(String mode, String action, String... vars) throws Exception
	{
		// The package prefix is added here, so "AppendInstallDir" becomes
		// se.elnolia.ia.customcode.AppendInstallDir; mode and class come before the variables.
		List<String> args = new ArrayList<>(Arrays.asList(mode, "se.elnolia.ia.customcode." + action));
		args.addAll(Arrays.asList(vars));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A false return fails the test here, before any output is inspected.
		assertTrue(Runner.run(args.toArray(new String[0]), new PrintStream(out, true)));
		// \R matches \n, \r\n and the other line breaks, so the contains checks compare whole
		// lines on any platform.
		return Arrays.asList(out.toString().split("\\R"));
	}

	private static Path write(Path file, String text) throws IOException
	{
		// Creates nested parents such as CXC1721561/R15E/sub before the file is written.
		Files.createDirectories(file.getParent());
		return Files.write(file, text.getBytes("UTF-8"));
	}

	@Test
	void appendInstallDirAppendsToUserInstallDir() throws Exception
	{
		List<String> out = run("install", "AppendInstallDir", "USER_INSTALL_DIR=/opt/em", "DIR_TO_APPEND=launcher");
		// The expected value uses File.separator, so on Windows it reads /opt/em\launcher.
		assertTrue(out.contains("USER_INSTALL_DIR=/opt/em" + File.separator + "launcher"), out.toString());
	}

	@Test
	void checkSelectedJavaVMApprovesAListedVersion() throws Exception
	{
		String home = "JAVA_HOME=" + System.getProperty("java.home");
		// The running version is the second, comma-separated entry, after one that differs from
		// it, so approval needs the action to match an entry past the first.
		List<String> out = run("install", "CheckSelectedJavaVM", home, "VALID_JAVA_VERSION=1.4.2_99, " + System.getProperty("java.version"));
		assertTrue(out.contains("VM_APPROVED=TRUE"), out.toString());
	}

	@Test
	void checkSelectedJavaVMRejectsUnlistedVersionAndFailsNonfatallyWithoutJava() throws Exception
	{
		List<String> out = run("install", "CheckSelectedJavaVM", "JAVA_HOME=" + System.getProperty("java.home"), "VALID_JAVA_VERSION=1.4.2_99");
		assertTrue(out.contains("VM_APPROVED=FALSE"), out.toString());

		// The temp directory has no Java under it, so the action must report a nonfatal failure on
		// its first line and print no VM_APPROVED at all.
		out = run("install", "CheckSelectedJavaVM", "JAVA_HOME=" + dir, "VALID_JAVA_VERSION=1.4.2_99");
		assertTrue(out.get(0).startsWith("Nonfatal install exception"), out.toString());
		assertFalse(out.toString().contains("VM_APPROVED"), out.toString());
	}

	@Test
	void extractLauncherRevisionReadsLauncherXml() throws Exception
	{
		// The revision attribute sits on its own line with spaces around '=', so reading it must
		// tolerate both.
		write(dir.resolve("launcher.xml"), "<EM_LAUNCHER_FILE\n  FILE_NAME=\"launcher.jar\"\n  revision = \"R15E\"\n/>\n");
		List<String> out = run("install", "ExtractLauncherRevision", "USER_INSTALL_DIR=" + dir);
		assertTrue(out.contains("LAUNCHER_REVISION=R15E"), out.toString());
	}

	@Test
	void extractLauncherRevisionFallsBackToR0WithoutRevision() throws Exception
	{
		// With no revision attribute the expected fallback is R0.
		write(dir.resolve("launcher.xml"), "<EM_LAUNCHER_FILE FILE_NAME=\"launcher.jar\"/>\n");
		List<String> out = run("install", "ExtractLauncherRevision", "USER_INSTALL_DIR=" + dir);
		assertTrue(out.contains("LAUNCHER_REVISION=R0"), out.toString());
	}

	@Test
	void removeCxcDirsDeletesOnlyCxcFolders() throws Exception
	{
		write(dir.resolve("CXC1721561/R15E/sub/launcher.jar"), "x");
		// CXC1.jar starts with CXC but is a file inside another folder; CXC.txt is a top-level
		// file with the prefix; both must survive.
		Path other = write(dir.resolve("other/CXC1.jar"), "x");
		Path file = write(dir.resolve("CXC.txt"), "x");
		run("uninstall", "RemoveCxcDirs", "USER_INSTALL_DIR=" + dir);
		assertFalse(Files.exists(dir.resolve("CXC1721561")));
		assertTrue(Files.exists(other) && Files.exists(file));
	}

	@Test
	void removeCachedJarsDeletesTheApplicationsFilesAndConfiguration() throws Exception
	{
		// The configuration names one file, a.jar, with product number CXC1 and revision R1A,
		// which is where the cached copy is written next.
		write(dir.resolve("CXC100/R1A/app.xml"), "<EM_APPLICATION CUSTOM_APPL_NAME=\"App\" CUSTOM_APPL_PROD_NO=\"CXC100\" CUSTOM_APPL_REV=\"R1A\">\n"
				+ "<EM_APPLICATION_FILE FILE_NAME=\"a.jar\" FILE_PATH=\"/a.jar\" FILE_PROD_NO=\"CXC1\" FILE_REV=\"R1A\"/>\n</EM_APPLICATION>\n");
		write(dir.resolve("CXC1/R1A/a.jar"), "x");
		Path kept = write(dir.resolve("CXC2/R1A/b.jar"), "x");
		// The uninstall list names the variable APP1, and APP1 holds CXC100, the product number in
		// app.xml.
		run("uninstall", "RemoveCachedJars", "USER_INSTALL_DIR=" + dir, "FEATURE_UNINSTALL_LIST=APP1", "APP1=CXC100");
		assertFalse(Files.exists(dir.resolve("CXC1")), "cached jar and its folders");
		// Both the CXC1 and CXC100 trees must be gone, not only the files inside them.
		assertFalse(Files.exists(dir.resolve("CXC100")), "configuration file and its folders");
		assertTrue(Files.exists(kept));
	}

	@Test
	void removeCachedJarsLeavesTheCacheForAnApplicationNotInIt() throws Exception
	{
		Path kept = write(dir.resolve("CXC2/R1A/b.jar"), "x");
		// No configuration exists for CXC100, yet run still requires success, and the unrelated
		// CXC2 jar stays.
		run("uninstall", "RemoveCachedJars", "USER_INSTALL_DIR=" + dir, "FEATURE_UNINSTALL_LIST=APP1", "APP1=CXC100");
		assertTrue(Files.exists(kept));
	}
}
