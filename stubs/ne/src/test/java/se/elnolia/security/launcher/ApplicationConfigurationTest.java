package se.elnolia.security.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ne.NeServer;
import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.StubbedVerifyListener;
import se.elnolia.security.launcher.download.StubbedDownloadListener;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * The rules of an application's configuration XML, read from the NE stand-in as the Launcher reads it.
 */
class ApplicationConfigurationTest
{
	private static final String APPLICATION = "<EM_APPLICATION CUSTOM_APPL_NAME=\"A\" CUSTOM_APPL_INIT_CLASS=\"a.A\""
			+ " CUSTOM_APPL_PROD_NO=\"CXC1\" CUSTOM_APPL_REV=\"R1A\"/>";
	private static final String LAUNCHER = "<EM_LAUNCHER_FILE FILE_NAME=\"launcher.jar\" FILE_PATH=\"/em/lib\""
			+ " FILE_PROD_NO=\"CXC1721561\" FILE_REV=\"R15E\"/>";

	@TempDir
	Path tmp;

	private HttpServer ne;

	@BeforeEach
	void serve() throws Exception
	{
		Files.createDirectories(tmp.resolve("ne/em"));
		System.setProperty("se.elnolia.security.launcher.launcherdir", tmp.toString());
		ne = NeServer.start(tmp.resolve("ne").toFile(), 0);
	}

	@AfterEach
	void stop()
	{
		ne.stop(0);
	}

	private ApplicationConfiguration read(String name, String xml, String... others) throws Exception
	{
		Files.write(tmp.resolve("ne/em/" + name), ("<X>" + xml + "</X>").getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < others.length; i += 2) {
			Files.write(tmp.resolve("ne/em/" + others[i]), ("<X>" + others[i + 1] + "</X>").getBytes(StandardCharsets.UTF_8));
		}
		Cache cache = new Cache(new StubbedDownloadListener(), new StubbedVerifyListener(),
				PropertyManager.getInstance(getClass().getClassLoader()));
		return new ApplicationConfiguration(new URL("http://127.0.0.1:" + ne.getAddress().getPort() + "/em/" + name), cache, "");
	}

	private static String file(String tag, String name)
	{
		return "<" + tag + " FILE_NAME=\"" + name + "\" FILE_PATH=\"/em/lib\" FILE_PROD_NO=\"CXC2\" FILE_REV=\"R2A\"/>";
	}

	@Test
	void aTopLevelFileNeedsALauncherTagOfOneKindOnly()
	{
		ConfigurationException none = assertThrows(ConfigurationException.class,
				() -> read("none.xml", APPLICATION + file("EM_APPLICATION_FILE", "a.jar")));
		assertTrue(none.getMessage().contains("missing both <EM_LAUNCHER_FILE> and <EM_LAUNCHER_SEE>"), none.getMessage());

		ConfigurationException both = assertThrows(ConfigurationException.class, () -> read("both.xml", APPLICATION
				+ LAUNCHER + "<EM_LAUNCHER_SEE FILE_NAME=\"l.xml\" FILE_PATH=\"/em\"/>"));
		assertTrue(both.getMessage().contains("conflicting <EM_LAUNCHER_FILE> and <EM_LAUNCHER_SEE>"), both.getMessage());
	}

	@Test
	void aFileNameMayStandOnlyOnce()
	{
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> read("twice.xml",
				APPLICATION + LAUNCHER + file("EM_APPLICATION_FILE", "a.jar") + file("EM_APPLICATION_FILE", "a.jar")));
		assertEquals("File \"a.jar\" defined multiple times", e.getMessage());
	}

	@Test
	void referencesBringTheLauncherTheFilesAndTheParametersOfAnotherFile() throws Exception
	{
		ApplicationConfiguration conf = read("front.xml", APPLICATION
				+ "<EM_LAUNCHER_SEE FILE_NAME=\"back.xml\" FILE_PATH=\"/em\"/>"
				+ "<EM_APPLICATION_SEE REF_NAME=\"b.jar\" FILE_NAME=\"back.xml\" FILE_PATH=\"/em\"/>"
				+ "<CUSTOM_APPL_PARAMETERS PARAMETERNAME=\"p\" VALUE=\"front\"/>",
				"back.xml", "<EM_APPLICATION_CONFIG_FILE CUSTOM_APPL_PROD_NO=\"CXC3\" CUSTOM_APPL_REV=\"R3A\"/>" + LAUNCHER
						+ file("EM_APPLICATION_FILE", "b.jar") + "<CUSTOM_APPL_PARAMETERS PARAMETERNAME=\"p\" VALUE=\"back\"/>"
						+ "<CUSTOM_APPL_PARAMETERS PARAMETERNAME=\"q\" VALUE=\"back\"/>");
		assertEquals("CXC1721561 R15E", conf.getLauncherFile().getProductNumber() + " " + conf.getLauncherFile().getRevision());
		Iterator files = conf.getApplicationFiles().iterator();
		ApplicationFileInterface b = (ApplicationFileInterface) files.next();
		assertEquals("b.jar CXC2 R2A", b.getName() + " " + b.getProductNumber() + " " + b.getRevision());
		assertTrue(!files.hasNext());
		assertEquals("front", conf.getApplicationParameters().getProperty("p"));
		assertEquals("back", conf.getApplicationParameters().getProperty("q"));
	}
}
