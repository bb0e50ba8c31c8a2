/*
 * Locates the manifest of the archive a given class was loaded from, trying several lookups in
 * turn and falling back to a generated manifest. getManifest first opens the class's JAR through
 * JarUtil. It then reads the manifest through the class's own jar: resource URL, then looks next
 * to a WEB-INF directory in that URL, then walks virtual-file-system resources through
 * VirtualFileWrapper, and it stops at the first non-null result. Lookup failures are logged at
 * trace or debug level and turned into null so the next lookup runs. If every lookup yields null,
 * a development manifest is built from the current time and the local host name.
 */
package nl.garrivan.core.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import nl.garrivan.core.Dutch;
import nl.garrivan.core.Log;
import nl.garrivan.core.resources.implementation.VirtualFileWrapper;

import org.slf4j.Logger;

/**
 * Utility to find the manifest for any JAR file and class.
 */
public final class ManifestFinder {

    /** Implementation version used in the dummy manifest for development. */
    public static final String DEVELOPMENT_VERSION = "SNAPSHOT";
    /**
     * Extra main-attribute keys that createDummyManifest fills in alongside the standard
     * implementation attributes.
     */
    public static final Attributes.Name KEY_BUILD_ON = new Attributes.Name("Build-On");
    public static final Attributes.Name KEY_BUILT_ON_UTC = new Attributes.Name("Built-On-Utc");
    public static final Attributes.Name KEY_BUILD_FROM = new Attributes.Name("Build-From");
    public static final Attributes.Name KEY_SVN_REVISION = new Attributes.Name("SVN-revision");
    public static final String IMPLEMENTATION_VENDOR = "Garrivan B.V.";
    /**
     * Path of the manifest below an archive root; it is also appended to the WAR base path and
     * looked up as a child of a virtual JAR root.
     */
    public static final String MANIFEST_MF = "META-INF/MANIFEST.MF";
    /**
     * Marker searched for in a class URL to find the base directory that holds a web application's
     * META-INF.
     */
    public static final String WEB_INF = "WEB-INF";

    private static final Logger LOG = Log.getLogger();

    private ManifestFinder() {
        // utility class
    }

    /**
     * Return the manifest of the JAR file containing the given class.
     * <p>
     * NOTE: can return a dummy manifest in a development environment (see {@link #DEVELOPMENT_VERSION}).
     * Never returns <code>null</code>.
     * 
     * @param clazz
     *            The class identifying the jar file.
     * @return The manifest of the JAR file containing the class or a dummy if unknown.
     */
    public static Manifest getManifest(Class<?> clazz) {
        // The order matters: a direct JAR lookup wins over the URL-based lookups, and the dummy is
        // reached only after all of them return null, so this method never returns null.
        Manifest result = getManifestFromJar(clazz);
        if (result != null) {
            return result;
        }

        result = getManifestUsingPathOfClass(clazz);
        if (result != null) {
            return result;
        }

        // virtual file system
        result = getManifestFromVfs(clazz);
        if (result != null) {
            return result;
        }

        LOG.debug("Could not locate file '{}', generating dummy Manifest for development.", MANIFEST_MF);

        return createDummyManifest();
    }

    private static Manifest getManifestFromVfs(Class<?> clazz) {
        // Builds the class-file resource name from JarUtil.nameToPath plus the .class suffix, the
        // same form getManifestUsingPathOfClass uses.
        String className = JarUtil.nameToPath(clazz.getName()) + ".class";

        try {
            ClassLoader classLoader = clazz.getClassLoader();
            // Every copy of the class file visible to the loader is tried, and URLs whose protocol
            // VirtualFileWrapper does not support are skipped; the first one that yields a
            // manifest wins. An IOException ends the whole search, not just the current URL.
            for (URL resource : Collections.list(classLoader.getResources(className))) {
                if (VirtualFileWrapper.hasSupportedProtocol(resource)) {
                    Manifest manifest = getManifestFromVirtualFile(VirtualFileWrapper.loadVirtualFile(resource));
                    if (manifest != null) {
                        return manifest;
                    }
                }
            }
        } catch (IOException e) {
            LOG.trace("Error reading {}.", className, e);
        }

        return null;
    }

    private static Manifest getManifestFromVirtualFile(VirtualFileWrapper.VirtualFile vf) throws IOException {
        // The manifest is looked up under the enclosing JAR root, not next to the class file.
        VirtualFileWrapper.VirtualFile root = getJarRoot(vf);

        VirtualFileWrapper.VirtualFile manifest = root.getChild(MANIFEST_MF);
        if (manifest != null) {
            try (InputStream inputStream = manifest.openStream()) {
                return new Manifest(inputStream);
            }
        }

        return null;
    }

    /**
     * Climbs the parents until one is named *.jar or the top is reached, meaning no parent or a
     * node that is its own parent. For app.jar/com/x/Foo.class it visits com/x, then com, and
     * returns app.jar; with no .jar ancestor it returns the topmost node.
     */
    private static VirtualFileWrapper.VirtualFile getJarRoot(VirtualFileWrapper.VirtualFile vf) {
        VirtualFileWrapper.VirtualFile parent = vf.getParent();

        if (parent == null || parent == vf) {
            return vf;
        } else if (parent.getName().endsWith(".jar")) {
            return parent;
        } else {
            return getJarRoot(parent);
        }
    }

    /**
     * Try-with-resources closes the JarFile after its manifest is read and also accepts a null
     * jar. JarFile.getManifest can return null for an archive without a manifest, which lets
     * getManifest fall through to the next lookup.
     */
    private static Manifest getManifestFromJar(Class<?> clazz) {
        // ugly way of determining if started from jar.
        try (JarFile jar = JarUtil.getJarForResource(clazz)) {
            if (jar != null) {
                return jar.getManifest();
            }
        } catch (IOException e) {
            LOG.trace("Error reading JAR manifest class {}.", clazz, e);
        }
        return null;
    }

    private static Manifest getManifestUsingPathOfClass(Class<?> clazz) {
        // The leading slash makes the lookup absolute, so the path is not resolved relative to the
        // class's package.
        URL resource = clazz.getResource("/" + JarUtil.nameToPath(clazz.getName()) + ".class");
        if ("jar".equals(resource.getProtocol())) {
            // jar only; other protocols can return invalid manifest from classes dir.
            try {
                Manifest result = JarUtil.getManifest(resource);
                if (result != null) {
                    return result;
                }
            } catch (IOException e) {
                LOG.trace("No manifest found in {}.", resource, e);
            }
        }
        // Reached for non-jar URLs and also when the jar: lookup failed or found nothing.
        return getManifestFromWar(clazz, resource);
    }

    private static Manifest getManifestFromWar(Class<?> clazz, URL resource) {
        // The manifest of a war is located next to its WEB-INF directory.
        String pathOfClass = resource.toString();
        // lastIndexOf picks the innermost WEB-INF: for
        // file:/srv/app/WEB-INF/classes/com/x/Foo.class, the prefix file:/srv/app/ plus
        // META-INF/MANIFEST.MF gives the manifest URL. A URL without WEB-INF yields null.
        int lastWebInfIndex = pathOfClass.lastIndexOf(WEB_INF);
        if (lastWebInfIndex > -1) {
            String manifestPath = pathOfClass.substring(0, lastWebInfIndex) + MANIFEST_MF;
            return manifestFromPath(manifestPath, clazz.getName());
        }

        return null;
    }

    /**
     * Opens the URL and parses it as a manifest. A malformed path or any read failure is logged at
     * debug level and returns null; context is used only in the log message.
     */
    private static Manifest manifestFromPath(String manifestPath, String context) {
        try {
            URL manifestUrl = new URL(manifestPath);
            try (InputStream stream = manifestUrl.openStream()) {
                return new Manifest(stream);
            }
        } catch (MalformedURLException e) {
            LOG.debug("Failed to read JAR manifest using {}", manifestPath, e);
        } catch (IOException e) {
            LOG.debug("Error reading JAR manifest for {} using {}.", context, manifestPath, e);
        }
        return null;
    }

    private static Manifest createDummyManifest() {
        // development value
        Attributes attributes = new Attributes();
        attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, DEVELOPMENT_VERSION);
        attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, "Developing");
        attributes.put(Attributes.Name.IMPLEMENTATION_VENDOR, IMPLEMENTATION_VENDOR);
        // Both timestamps below use this one Instant, so the local and UTC values describe the
        // same moment.
        Instant now = Instant.now();
        attributes.put(KEY_BUILD_ON, format(now, "uuuu-MM-dd HH:mm:ss", Dutch.ZONE_ID));
        // Pattern letter X prints Z for a zero offset, so the UTC value ends in Z after
        // millisecond precision.
        attributes.put(KEY_BUILT_ON_UTC, format(now, "uuuu-MM-dd'T'HH:mm:ss.SSSX", ZoneOffset.UTC));
        attributes.put(KEY_BUILD_FROM, getLocalHostName());
        attributes.put(KEY_SVN_REVISION, "working copy");

        Manifest result = new Manifest();
        Attributes mainAttributes = result.getMainAttributes();
        // The attributes are collected separately and then copied into the manifest's main
        // section, which is where getMainAttributes readers find Implementation-Version and the
        // custom keys.
        mainAttributes.putAll(attributes);

        return result;
    }

    /**
     * Returns Object only because the value goes straight into Attributes.put; the result is the
     * formatted string. A new formatter is built on each call.
     */
    private static Object format(Instant instant, String dateFormat, ZoneId timeZone) {
        return DateTimeFormatter.ofPattern(dateFormat).withZone(timeZone).format(instant);
    }

    /**
     * Falls back to the literal localhost when the host cannot be resolved, so Build-From always
     * has a value.
     */
    private static String getLocalHostName() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            return localhost.getHostName();
        } catch (UnknownHostException e) {
            LOG.trace("Could not get host name.", e);
        }

        return "localhost";
    }
}
