/*
 * Reports facts about the running platform and JVM, mostly from system properties, and derives a
 * system-wide settings directory from the OS name. The OS checks read "os.name" again on every
 * call. getSystemSettingsPath tries Linux first, then macOS, and otherwise builds a path from the
 * ALLUSERSPROFILE environment variable. isMarvinInJar works out once whether this class was loaded
 * from a jar and keeps the answer in a volatile field that starts UNKNOWN.
 */
package beldetia.common.util;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class BasicEnvironment {
    /**
     * Holds UNKNOWN until isMarvinInJar first runs, then the cached result. Being volatile, the
     * stored value is visible to other threads.
     */
    private static volatile TernaryBoolean isMarvinInJar;
    private static final String LINUX_OS_NAME = "Linux";
    private static final String WINDOWS_OS_NAME = "Windows";
    private static final String WINDOWS8_OS_NAME = "Microsoft Windows";
    private static final String MAC_OS_NAME = "Mac OS";
    private static final String OS_NAME_PROPERTY = "os.name";
    private static final String OS_ARCHITECTURE_PROPERTY = "os.arch";
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String JAVA_VERSION_PROPERTY = "java.version";
    private static final String JAVA_VENDOR_PROPERTY = "java.vendor";
    private static final String JVM_NAME_PROPERTY = "java.vm.name";
    private static final String JVM_VERSION_PROPERTY = "java.vm.version";
    private static final String ALL_USERS_PROFILE_ENV_VAR = "ALLUSERSPROFILE";
    private static final String UNKNOWN = "Unknown";

    protected BasicEnvironment() {
    }

    public static boolean isLinux() {
        return System.getProperty(OS_NAME_PROPERTY).startsWith(LINUX_OS_NAME);
    }

    public static boolean isMacOs() {
        return System.getProperty(OS_NAME_PROPERTY).startsWith(MAC_OS_NAME);
    }

    public static boolean isWindows() {
        // The second prefix catches "os.name" values beginning "Microsoft Windows", which the
        // first prefix misses.
        return System.getProperty(OS_NAME_PROPERTY).startsWith(WINDOWS_OS_NAME) || System.getProperty(OS_NAME_PROPERTY).startsWith(WINDOWS8_OS_NAME);
    }

    public static String getOperatingSystemInfo() {
        // A missing name or architecture shows as "Unknown" and a missing version as empty, e.g.
        // "Linux (amd64) 5.15".
        return String.format("%s (%s) %s", System.getProperty(OS_NAME_PROPERTY, UNKNOWN), System.getProperty(OS_ARCHITECTURE_PROPERTY, UNKNOWN), System.getProperty(OS_VERSION_PROPERTY, ""));
    }

    public static String getJavaInfo() {
        return String.format("%s Java %s", System.getProperty(JAVA_VENDOR_PROPERTY, UNKNOWN), System.getProperty(JAVA_VERSION_PROPERTY, ""));
    }

    public static String getJvmInfo() {
        return String.format("%s %s", System.getProperty(JVM_NAME_PROPERTY, UNKNOWN), System.getProperty(JVM_VERSION_PROPERTY, ""));
    }

    public static String getEncodingInfo() {
        return Charset.defaultCharset().displayName();
    }

    public static boolean isJavaVersionAtLeast(int feature, int interim) {
        Runtime.Version version = Runtime.version();
        // Compares the feature number first, then the interim number. On 17.0.2, (17,0) is true,
        // (17,1) is false and (11,5) is true.
        return version.feature() > feature || version.feature() == feature && version.interim() >= interim;
    }

    public static File getSystemSettingsDir() {
        return new File(getSystemSettingsPath());
    }

    public static String getSystemSettingsPath() {
        return getSystemSettingsPath(System.getenv());
    }

    /**
     * Takes the environment as a parameter. The map is only read when the OS is neither Linux nor
     * macOS.
     */
    static String getSystemSettingsPath(Map<String, String> environmentMap) {
        if (isLinux()) {
            return "/etc/beldetia";
        } else {
            // Any other OS gets the Windows-style path. If ALLUSERSPROFILE is absent,
            // concatenation yields "null\BeldeTia".
            return isMacOs() ? "/Library/BeldeTia" : environmentMap.get(ALL_USERS_PROFILE_ENV_VAR) + "\\BeldeTia";
        }
    }

    public static boolean checkCommandLine() {
        // System.console() returns null when the JVM has no interactive console, such as when
        // standard input or output is redirected.
        return System.console() != null;
    }

    public static File getUserSettingsDir() {
        return DotfileUtil.getDotDir();
    }

    public static boolean isMarvinInJar() {
        if (isMarvinInJar == TernaryBoolean.UNKNOWN) {
            // The URL protocol is "jar" when the class comes from a jar archive and "file" when it
            // comes from a directory.
            URL u = BasicEnvironment.class.getResource("/beldetia/common/util/BasicEnvironment.class");
            isMarvinInJar = TernaryBoolean.valueOf(u != null && u.getProtocol().equals("jar"));
        }

        return isMarvinInJar.isTrue();
    }

    static {
        isMarvinInJar = TernaryBoolean.UNKNOWN;
    }
}
