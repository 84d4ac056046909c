package beldetia.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * User properties for non-graphical Marvin components.
 *
 */
public final class NonGraphicalUserProperties {

    /**
     * The servicesConfigURL property name.
     */
    public static final String SERVICES_CONFIG_URL_PROPERTY_KEY="servicesConfigURL";

    /**
     * The externalCheckerConfigURL property name.
     */
    public static final String EXTERNAL_CHECKER_CONFIG_URL_PROPERTY_KEY="externalCheckerConfigURL";

    /**
     * The nameIOServiceURL property name.
     */
    public static final String NAME_IO_SERVICE_URL_PROPERTY_KEY="nameIOServiceURL";

    private static final String MARVIN_PROPERTIES_FILE = "marvin.properties";


    /**
     * Utility class.
     */
    private NonGraphicalUserProperties() {
        // Throws so that the class cannot be instantiated, even through reflection.
        throw new IllegalStateException();
    }


    /**
     * Gets the nameIOServiceURL property from the user's settings.
     *
     * @return The nameIOServiceURL or {@code null} if not set
     */
    public static String getNameIOServiceURL() {
        return readProperty(NAME_IO_SERVICE_URL_PROPERTY_KEY);
    }


    /**
     * Gets the servicesConfigURL property from the user's settings.
     *
     * @return The servicesConfigURL or {@code null} if not set
     */
    public static String getServicesConfigURL() {
        return readProperty(SERVICES_CONFIG_URL_PROPERTY_KEY);
    }


    /**
     * Gets the externalCheckerConfigURL property from the user's settings.
     *
     * @return The externalCheckerConfigURL or {@code null} if not set
     */
    public static String getExternalCheckerConfigURL() {
        return readProperty(EXTERNAL_CHECKER_CONFIG_URL_PROPERTY_KEY);
    }


    private static String readProperty(String key) {
        // The user settings file is consulted first, and only a key missing there falls back to
        // the system settings file. A key set to an empty value in the user file still wins.
        String prop = loadProperty(new File(BasicEnvironment.getUserSettingsDir(), MARVIN_PROPERTIES_FILE), key);
        return (prop != null) ? prop : loadProperty(new File(BasicEnvironment.getSystemSettingsDir(), MARVIN_PROPERTIES_FILE), key);
    }


    private static String loadProperty(File f, String key) {
        // Both files are reread on every call, so edits take effect on the next lookup.
        if (!f.exists()) {
            return null;
        }
        try (FileInputStream inputStream = new FileInputStream(f)) {
            Properties props = new Properties();
            props.load(inputStream);
            return props.getProperty(key);
        }
        catch (IOException e) {
            // An unreadable file is treated like an absent key, so the lookup falls back or
            // returns null.
            return null;
        }
    }
}
