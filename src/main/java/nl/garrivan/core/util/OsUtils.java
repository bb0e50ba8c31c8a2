package nl.garrivan.core.util;

/**
 * Information on the running Java platform.
 */
public final class OsUtils {

    private OsUtils() {
        // Util class
    }

    /**
     * @return the major version of the running Java, such as 8 for "1.8" or 21 for "21".
     */
    public static int getJavaVersion() {
        // Before Java 9 the value has the form "1.x", from 9 on just the major number: "1.8" gives
        // 8, "17" gives 17.
        String version = System.getProperty("java.specification.version");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        return Integer.parseInt(version);
    }
}
