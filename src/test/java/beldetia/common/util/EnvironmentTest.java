/*
 * Checks how BasicEnvironment and NonGraphicalUserProperties locate settings folders and property
 * files from system properties, and how the Java version check compares feature and interim
 * numbers. The tests that change user.home or os.name restore them in finally, so later tests see
 * the real values.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentTest {

    /**
     * JUnit creates a fresh, empty folder for each test, and that folder is used as the user home.
     */
    @TempDir
    Path home;

    @Test
    void userPropertiesComeFromTheDotFolder() throws IOException {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            assertEquals(home.resolve(".beldetia").toFile(), BasicEnvironment.getUserSettingsDir());
            // No properties file exists yet, so the URL is null.
            assertNull(NonGraphicalUserProperties.getNameIOServiceURL());
            // Files.writeString does not create folders, so this write relies on the settings
            // folder having been created by the calls above.
            Files.writeString(home.resolve(".beldetia/marvin.properties"),
                    "nameIOServiceURL=http://localhost:8080/name\nservicesConfigURL=\n");
            assertEquals("http://localhost:8080/name", NonGraphicalUserProperties.getNameIOServiceURL());
            // A key with an empty value reads as the empty string, while a key that is absent
            // reads as null.
            assertEquals("", NonGraphicalUserProperties.getServicesConfigURL());
            assertNull(NonGraphicalUserProperties.getExternalCheckerConfigURL());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    @Test
    void systemSettingsFolderPerOperatingSystem() {
        String os = System.getProperty("os.name");
        // The environment is passed in as a map, so the Windows case needs no real ALLUSERSPROFILE
        // variable.
        Map<String, String> env = Map.of("ALLUSERSPROFILE", "C:\\ProgramData");
        try {
            System.setProperty("os.name", "Linux");
            assertEquals("/etc/beldetia", BasicEnvironment.getSystemSettingsPath(env));
            System.setProperty("os.name", "Mac OS X");
            assertEquals("/Library/BeldeTia", BasicEnvironment.getSystemSettingsPath(env));
            System.setProperty("os.name", "Windows 11");
            assertEquals("C:\\ProgramData\\BeldeTia", BasicEnvironment.getSystemSettingsPath(env));
        } finally {
            System.setProperty("os.name", os);
        }
        assertFalse(BasicEnvironment.isMarvinInJar());
    }

    @Test
    void javaVersionCheckComparesFeatureThenInterim() {
        Runtime.Version v = Runtime.version();
        // The same feature and interim pass, and a lower feature passes whatever its interim, as
        // feature-1 with interim+5 shows; a higher interim on the same feature fails, and so does
        // a higher feature.
        assertTrue(BasicEnvironment.isJavaVersionAtLeast(v.feature(), v.interim()));
        assertTrue(BasicEnvironment.isJavaVersionAtLeast(v.feature() - 1, v.interim() + 5));
        assertFalse(BasicEnvironment.isJavaVersionAtLeast(v.feature(), v.interim() + 1));
        assertFalse(BasicEnvironment.isJavaVersionAtLeast(v.feature() + 1, 0));
    }
}
