package nl.garrivan.core.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Utility to find the JAR file of a class and the manifest of a JAR.
 */
public final class JarUtil {

    private JarUtil() {
        // utility class
    }

    /**
     * @param className
     *            The fully qualified class name, such as "a.b.C".
     * @return The resource path of the class name, such as "a/b/C".
     */
    public static String nameToPath(String className) {
        // Nested classes keep their '$', so "a.b.C$D" becomes "a/b/C$D". No ".class" suffix is
        // added.
        return className.replace('.', '/');
    }

    /**
     * Return the JAR file that the class was loaded from, according to its code source.
     * 
     * @param clazz
     *            The class identifying the jar file.
     * @return The opened JAR file, or <code>null</code> if the class has no code source or did not come from a file.
     * @throws IOException
     *             if the JAR file could not be opened.
     */
    public static JarFile getJarForResource(Class<?> clazz) throws IOException {
        // A class can have no code source, which gives null below instead of an exception.
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        // Only file: locations can be turned into a File.
        if (location == null || !"file".equals(location.getProtocol())) {
            return null;
        }
        try {
            // Converting through the URI decodes escapes such as %20 in the path.
            File file = new File(location.toURI());
            // A classes directory is also a file: location; it gives null rather than being opened
            // as a JAR.
            return file.isFile() ? new JarFile(file) : null;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid code source " + location, e);
        }
    }

    /**
     * @param url
     *            A <code>jar:</code> URL of an entry in a JAR file.
     * @return The manifest of that JAR file, or <code>null</code> if it has none.
     * @throws IOException
     *             if the JAR file could not be read.
     */
    public static Manifest getManifest(URL url) throws IOException {
        // The URL must be a jar: URL; any other connection type fails this cast with
        // ClassCastException.
        return ((JarURLConnection) url.openConnection()).getManifest();
    }
}
