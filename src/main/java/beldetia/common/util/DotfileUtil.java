/*
 * Resolves the settings folder under the user.home system property; each call creates it, with any
 * missing parents, when it is absent.
 */
package beldetia.common.util;

import java.io.File;

/**
 * Locates the user's settings folder, {@code ~/.beldetia}.
 */
public final class DotfileUtil {

    private static final String DOT_DIR = ".beldetia";

    private DotfileUtil() {
    }

    /**
     * Returns the settings folder in the user's home, created when missing.
     */
    public static File getDotDir() {
        File dir = new File(System.getProperty("user.home"), DOT_DIR);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
