/*
 * Packs the compiled module classes into a jar once for the whole class, with a manifest whose
 * main class is EmPatcherMain. The jar is then started in a child JVM for each scenario. Each test
 * builds .lax files under a fresh install tree, feeds answers on standard input, and checks the
 * exit code, the merged output and the files left behind: the copied launcher.jar, the rewritten
 * lax lines, the backups and the directory modes. The last test drives LaxFile directly instead of
 * through a process.
 */
package se.elnolia.security.empatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the patcher as its users start it, "java -jar <jar> [options] [<laxpaths>]", on a jar
 * packed from the module's classes with the manifest of the 006 jar.
 */
class EmPatcherMainTest {

    @TempDir
    static Path jarDir;

    /**
     * This is the child's working directory and the root of each test's install tree.
     */
    @TempDir
    Path dir;

    private static File jar;

    /**
     * Set by run after waitFor returns; each test reads it only after its run call.
     */
    private int exitCode;

    @BeforeAll
    static void packTheJar() throws Exception {
        // The directory that holds EmPatcherMain's classes; every regular file below it becomes a
        // jar entry named relative to it.
        Path classes = new File(EmPatcherMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.put(Attributes.Name.MAIN_CLASS, EmPatcherMain.class.getName());
        // The patch test expects the jar copied under CXC1721561/R15E, the same two values put
        // here.
        main.put(Attributes.Name.SPECIFICATION_VERSION, "CXC1721561");
        main.put(Attributes.Name.IMPLEMENTATION_VERSION, "R15E");
        jar = jarDir.resolve("EmCertificatePatcher.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
                Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names need '/', whatever separator the platform uses.
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, out);
            }
        }
    }

    private String run(String input, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        // The child runs on the same Java installation as the tests.
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-jar";
        cmd[2] = jar.getPath();
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Standard error is merged into standard output, so error messages appear in the returned
        // text.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing standard input after the answers gives the child end-of-input, so a question
        // beyond the given answers reads EOF instead of waiting forever.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        try (InputStream s = p.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = s.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
        }
        exitCode = p.waitFor();
        return out.toString();
    }

    private Path lax(String app, String... lines) throws Exception {
        Path root = dir.resolve("install").resolve(app);
        // Creates the path install/<app>/bin/<app>.lax.
        Path f = Files.createDirectories(root.resolve("bin")).resolve(app + ".lax");
        return Files.write(f, Arrays.asList(lines));
    }

    private Path app(String name) throws Exception {
        Path root = dir.resolve("install").resolve(name);
        // The class path holds the old launcher.jar followed by lax.jar; the vm line is one the
        // patch has to leave unchanged.
        return lax(name, "lax.root.install.dir=" + root,
                "lax.class.path=" + root.resolve("lib/launcher.jar") + File.pathSeparator + "lax.jar",
                "lax.main.class=se.elnolia.security.launcher.Launcher",
                "lax.nl.current.vm=/usr/bin/java");
    }

    @Test
    void patchCopiesTheJarUnderEachInstallRootAndRewritesClassPathAndMainClass() throws Exception {
        Path[] laxFiles = {app("EMApp"), app("OtherEM")};
        byte[][] originals = {Files.readAllBytes(laxFiles[0]), Files.readAllBytes(laxFiles[1])};

        // -f runs with no questions, so standard input stays empty.
        String out = run("", "-f", dir.resolve("install").toString());

        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Writing launcher.jar to 2 dirs"), out);
        for (int i = 0; i < 2; i++) {
            // From bin/<app>.lax, two parents up is the application root.
            Path root = laxFiles[i].getParent().getParent();
            Path launcher = root.resolve("CXC1721561/R15E/launcher.jar");
            assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(launcher));
            List<String> lines = Files.readAllLines(laxFiles[i]);
            // The first header line is checked by its start only; subList(2, ...) skips both
            // header lines before comparing the rest.
            assertTrue(lines.get(0).startsWith("# This file has been modified by EmPatcher"), lines.toString());
            // The old launcher entry becomes the copied jar while lax.jar stays; the main class
            // switches to Starter and the vm line is untouched.
            assertEquals(Arrays.asList("lax.root.install.dir=" + root,
                    "lax.class.path=" + launcher + File.pathSeparator + "lax.jar",
                    "lax.main.class=se.elnolia.security.starter.Starter",
                    "lax.nl.current.vm=/usr/bin/java"), lines.subList(2, lines.size()));
            // The backup that getBakFileFor names holds the exact original bytes.
            assertArrayEquals(originals[i], Files.readAllBytes(LaxFile.getBakFileFor(laxFiles[i].toFile()).toPath()));
            assertFalse(new File(laxFiles[i] + ".EmPatch.tmp").exists());
        }
    }

    @Test
    void patchOpensGroupWriteOnlyOnTheDirsItCreates() throws Exception {
        // R15D is created first, so the CXC1721561 product directory already exists and only R15E
        // is new; product is the CXC1721561 directory.
        Path product = Files.createDirectories(app("EMApp").getParent().getParent().resolve("CXC1721561/R15D")).getParent();
        String before = mode(product);

        String out = run("", "-f", dir.resolve("install").toString());

        assertEquals(0, exitCode, out);
        // chmod is started, not waited for
        for (int i = 0; i < 50 && !mode(product.resolve("R15E")).equals("rwxrwxr-x"); i++) {
            Thread.sleep(100);
        }
        assertEquals("rwxrwxr-x", mode(product.resolve("R15E")));
        // The existing product directory must keep the mode it had before the run.
        assertEquals(before, mode(product));
    }

    private static String mode(Path path) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }

    @Test
    void answersGivenTogetherReachEachQuestion() throws Exception {
        Path[] laxFiles = {app("EMApp"), app("OtherEM")};
        byte[] original = Files.readAllBytes(laxFiles[0]);

        // Without -f the patcher asks once per file; both answers are written at once, and the
        // assertions rely on EMApp being asked first, so "n" keeps it and "y" patches OtherEM.
        String out = run("n\ny\n", dir.resolve("install").toString());

        assertEquals(0, exitCode, out);
        assertArrayEquals(original, Files.readAllBytes(laxFiles[0]));
        assertTrue(Files.readAllLines(laxFiles[1]).contains("lax.main.class=se.elnolia.security.starter.Starter"), out);
    }

    @Test
    void rollbackRestoresFromTheBackupsAndFailsWithoutOne() throws Exception {
        Path laxFile = app("EMApp");
        byte[] original = Files.readAllBytes(laxFile);
        String install = dir.resolve("install").toString();

        // Before any patch there is no .EmPatch.bak, so a rollback exits with 1 and names the
        // missing backup.
        String out = run("y\n", "-r", install);
        assertEquals(1, exitCode, out);
        assertTrue(out.contains("Couldn't find backup file '" + laxFile + ".EmPatch.bak'"), out);

        run("", "-f", install);
        assertFalse(Arrays.equals(original, Files.readAllBytes(laxFile)));
        // Answering "n" to the confirmation cancels with exit 1 and leaves the patched file as it
        // is.
        out = run("n\n", "-r", install);
        assertEquals(1, exitCode, out);
        assertTrue(out.contains("Cancelling the rollback."), out);
        assertFalse(Arrays.equals(original, Files.readAllBytes(laxFile)));

        out = run("y\n", "-r", install);
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Done."), out);
        assertArrayEquals(original, Files.readAllBytes(laxFile));
    }

    @Test
    void noLaxFileFoundChangesNothing() throws Exception {
        // A path that doesn't exist is a command-line error with exit 1.
        String out = run("", "-f", dir.resolve("missing").toString());
        assertEquals(1, exitCode, out);
        assertTrue(out.contains("COMMAND LINE ERROR! Can't find " + dir.resolve("missing")), out);

        Path empty = Files.createDirectories(dir.resolve("empty/bin"));
        // A .LAX file with only a class path line: the run exits 0 but lists no new launcher
        // directories, copies no jar, and the directory still holds only bin.
        Files.write(empty.resolve("EMApp.LAX"), Arrays.asList("lax.class.path=launcher.jar"));
        out = run("", "-f", dir.resolve("empty").toString());
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("New launcher directorie(s): []"), out);
        assertFalse(out.contains("Writing launcher.jar"), out);
        assertEquals(1, empty.toFile().list().length);
    }

    @Test
    void laxFileWithoutTheKeysKeepsItsLinesAndTakesTheParentDirAsRoot() throws Exception {
        Path laxFile = lax("Bare", "lax.nl.current.vm=/usr/bin/java", "lax.user.dir=.");
        // Empty parameters, and the target sub-path is joined with the platform separator.
        LaxFile lax = new LaxFile(new CommandLineParameters(new String[0]), laxFile.toFile(), "CXC1721561" + File.separator + "R15E");
        lax.parse();

        // Without lax.root.install.dir the root is taken as "..", the parent of the bin directory.
        assertEquals("..", lax.getLaxRootInstallDir());
        // The class path is built from the root, the sub-path and launcher.jar, followed by
        // lax.jar, although the file had no class path line.
        assertEquals("lax.class.path=.." + File.separator + "CXC1721561" + File.separator + "R15E" + File.separator
                + "launcher.jar" + File.pathSeparator + "lax.jar", lax.getNewLauncherLaxClassPath());
        // For this file modifyFile is expected to return null, and the new file is still written.
        assertEquals(null, lax.modifyFile());
        List<String> lines = Files.readAllLines(lax.getNewFile().toPath());
        // Both original lines follow the two header lines unchanged, since neither key is present.
        assertEquals(Arrays.asList("lax.nl.current.vm=/usr/bin/java", "lax.user.dir=."), lines.subList(2, lines.size()));
    }
}
