/*
 * Builds class path layouts in a temporary folder, each holding a copy of Probe's class bytes: a
 * jar, an exploded war with its manifest beside WEB-INF, and a jar mounted into the JBoss virtual
 * file system. Probe is loaded from each through its own class loader, so ManifestFinder must find
 * the manifest of that layout, and the test compares the Implementation-Version read back. A Probe
 * loaded normally from the test classes gets the dummy manifest.
 */
package nl.garrivan.core.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jboss.vfs.TempFileProvider;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestFinderTest {
    /** The class that the tests load from a jar, a war or a virtual file system. */
    static final class Probe {
    }

    /**
     * Class names only have their dots replaced, so the nested class keeps its '$' and the path
     * ends in "ManifestFinderTest$Probe.class".
     */
    private static final String PROBE_PATH = JarUtil.nameToPath(Probe.class.getName()) + ".class";

    @TempDir
    Path dir;

    private static Manifest manifest(String version) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        return manifest;
    }

    /**
     * Read from the test class path, so every layout gets a real, loadable Probe.
     */
    private static byte[] probeBytes() throws IOException {
        try (InputStream in = Probe.class.getClassLoader().getResourceAsStream(PROBE_PATH)) {
            return in.readAllBytes();
        }
    }

    private Path writeJar(String version) throws IOException {
        Path jar = dir.resolve("probe.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest(version))) {
            out.putNextEntry(new JarEntry(PROBE_PATH));
            out.write(probeBytes());
        }
        return jar;
    }

    private static String versionOfProbe(URL classPath) throws Exception {
        // A null parent stops delegation to the test's own class loader, which would otherwise
        // return the Probe from the test classes and bypass the layout under test.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classPath}, null)) {
            Class<?> probe = loader.loadClass(Probe.class.getName());
            return ManifestFinder.getManifest(probe).getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        }
    }

    @Test
    void findsManifestOfJar() throws Exception {
        assertEquals("1.2.3", versionOfProbe(writeJar("1.2.3").toUri().toURL()));
    }

    @Test
    void findsManifestOfExplodedWar() throws Exception {
        // The class goes under WEB-INF/classes and the manifest under the war root, two folders
        // above the classes folder.
        Path classFile = dir.resolve(ManifestFinder.WEB_INF + "/classes/" + PROBE_PATH);
        Files.createDirectories(classFile.getParent());
        Files.write(classFile, probeBytes());
        Files.createDirectories(dir.resolve("META-INF"));
        try (OutputStream out = Files.newOutputStream(dir.resolve(ManifestFinder.MANIFEST_MF))) {
            manifest("2.0").write(out);
        }
        // URLClassLoader treats a URL ending in a slash as a folder, and Path.toUri ends the URL
        // of an existing folder with one.
        assertEquals("2.0", versionOfProbe(dir.resolve(ManifestFinder.WEB_INF + "/classes/").toUri().toURL()));
    }

    @Test
    void findsManifestThroughJbossVfs() throws Exception {
        // TempFileProvider needs this executor; it is shut down in finally so its thread does not
        // outlive the test.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        VirtualFile mountPoint = VFS.getChild(dir.resolve("mounted.jar").toString());
        try (TempFileProvider temp = TempFileProvider.create("test", executor, true);
                Closeable mount = VFS.mountZip(writeJar("3.0").toFile(), mountPoint, temp)) {
            // Probe is loaded from the mounted jar through the mount point's VFS URL.
            assertEquals("3.0", versionOfProbe(mountPoint.toURL()));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void givesDummyManifestForClassesFolder() {
        // Probe comes from the test classes folder, neither jar nor war, so the dummy manifest
        // with DEVELOPMENT_VERSION is returned.
        assertEquals(ManifestFinder.DEVELOPMENT_VERSION, ManifestFinder.getManifest(Probe.class)
                .getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
    }
}
