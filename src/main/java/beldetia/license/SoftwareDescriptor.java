package beldetia.license;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Descriptor of the check initiator software.
 * <p>
 * This class is a collection of identifiers, starting from the broadest (the vendor)
 * to the narrowest definition (the name of the main class).
 * <p>
 * A null, blank or {@code UNKNOWN} value signifies that the property is not set.
 */
record SoftwareDescriptor(String vendor,
                          String product,
                          String mainClass,
                          String classPath) {

    static final String UNKNOWN = "UNKNOWN";

    boolean isVendorSet() {
        return isStringSet(vendor);
    }

    boolean isProductSet() {
        return isStringSet(product);
    }

    boolean isMainClassSet() {
        return isStringSet(mainClass);
    }

    boolean isClassPathSet() {
        return isStringSet(classPath);
    }

    boolean accepts(License license) {
        return true;
    }

    /**
     * Trims a set value. Null, blank and "UNKNOWN" all become UNKNOWN, so the isXxxSet checks
     * report false for them.
     */
    private static String valueOrUnknown(String value) {
        return isStringSet(value) ? value.trim() : UNKNOWN;
    }

    static SoftwareDescriptor create(String vendor, String product) {
        return new SoftwareDescriptor(
                valueOrUnknown(vendor),
                valueOrUnknown(product),
                valueOrUnknown(getMainClass()),
                valueOrUnknown(collectClassPath()));
    }

    private static String collectClassPath() {
        return organizePath(System.getProperty("java.class.path"));
    }

    private static String getMainClass() {
        // The property holds the main class or jar followed by program arguments, and only the
        // first token is kept. When it is absent, the empty result becomes UNKNOWN in create.
        return System.getProperty("sun.java.command", "").split("\\s")[0];
    }

    private static boolean isStringSet(String value) {
        return value != null && !value.isBlank() && !UNKNOWN.equals(value);
    }

    /**
     * Keeps only the file name of each entry, sorted and comma-joined, so directories and
     * classpath order do not change the result. Example: "/a/y.jar:/b/x.jar" gives "x.jar,y.jar".
     * A ";" anywhere switches to Windows separators.
     */
    static String organizePath(String cPath) {
        String[] parts = cPath.contains(";") ? cPath.split(";") : cPath.split(":");
        return Arrays.stream(parts)
                .map(s -> s.contains("/") ? s.split("/") : s.split("\\\\"))
                .map(array -> array[array.length - 1])
                .sorted()
                .collect(Collectors.joining(","));
    }

}
