package nl.garrivan.core.resources.implementation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import nl.garrivan.core.resources.FinderException;

/**
 * Access to the JBoss virtual file system (<code>org.jboss.vfs</code>) by reflection, so that no JBoss is needed at
 * compile or run time outside a JBoss deployment.
 */
public final class VirtualFileWrapper {

    /**
     * URLs of this protocol are the only ones handled here.
     */
    private static final String VFS_PROTOCOL = "vfs";
    private static final String VFS_CLASS = "org.jboss.vfs.VFS";

    private VirtualFileWrapper() {
        // utility class
    }

    /**
     * A wrapped <code>org.jboss.vfs.VirtualFile</code>.
     */
    public static final class VirtualFile {
        private final Object file;

        private VirtualFile(Object file) {
            this.file = file;
        }

        /**
         * @return The parent, or <code>null</code> at the root.
         */
        public VirtualFile getParent() {
            // At the root the parent is null, which wrap keeps as null.
            return wrap(invoke(file.getClass(), file, "getParent"));
        }

        public String getName() {
            return (String) invoke(file.getClass(), file, "getName");
        }

        /**
         * @param path
         *            The path relative to this file.
         * @return The child, or <code>null</code> if it does not exist.
         */
        public VirtualFile getChild(String path) {
            Object child = invoke(file.getClass(), file, "getChild", path);
            // The child object comes back even for a path that does not exist, so its exists()
            // answer decides between a wrapper and null.
            return Boolean.TRUE.equals(invoke(child.getClass(), child, "exists")) ? wrap(child) : null;
        }

        public InputStream openStream() throws IOException {
            try {
                return (InputStream) invoke(file.getClass(), file, "openStream");
            } catch (FinderException e) {
                // invoke wraps the InvocationTargetException in a FinderException, so the cause's
                // cause is what openStream threw. An IOException is rethrown as itself to keep
                // this method's contract.
                if (e.getCause().getCause() instanceof IOException) {
                    throw (IOException) e.getCause().getCause();
                }
                throw e;
            }
        }
    }

    /**
     * @param url
     *            The URL of a resource.
     * @return <code>true</code> if the URL points into the JBoss virtual file system.
     */
    public static boolean hasSupportedProtocol(URL url) {
        return VFS_PROTOCOL.equals(url.getProtocol());
    }

    /**
     * @param url
     *            A <code>vfs:</code> URL.
     * @return The virtual file of the URL.
     * @throws FinderException
     *             if the virtual file system could not be reached.
     */
    public static VirtualFile loadVirtualFile(URL url) {
        try {
            // A null target calls the static VFS.getChild(URL).
            return wrap(invoke(Class.forName(VFS_CLASS), null, "getChild", url));
        } catch (ClassNotFoundException e) {
            throw new FinderException("JBoss VFS not available for " + url, e);
        }
    }

    private static VirtualFile wrap(Object file) {
        return file == null ? null : new VirtualFile(file);
    }

    private static Object invoke(Class<?> type, Object target, String methodName, Object... args) {
        Class<?>[] parameterTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Parameter types come from the runtime classes of the arguments, so every argument
            // must be non-null and of exactly the declared parameter type, such as String or URL.
            parameterTypes[i] = args[i].getClass();
        }
        try {
            // getMethod finds only public methods, including inherited ones.
            return type.getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            // Every reflection failure becomes an unchecked FinderException with the original as
            // cause.
            throw new FinderException("Failed to call " + type.getName() + "." + methodName, e);
        }
    }
}
