package beldetia.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 *  API for retrieving installed license information or dumping them back into XML format.
 *
 */
public final class LicenseProvider {

    private LicenseProvider() {
        throw new IllegalStateException("No LicenseProvider instance for you!");
    }

    /**
     *  Returns all licenses without any verification. Please double-check them if you want
     *  to fully verify the license.
     *
     *  @return {@link Collection} with {@link License} objects.
     */
    public static Collection<License> getAvailableLicenses() {
        // Passes a null product to the handler, unlike the overload that names a product.
        return getAvailableLicenses(null);
    }

    /**
     * Returns all licenses without any verification. Please double-check them if you want
     * to fully verify the license.
     *
     * @param product the product to get the licenses for
     * @return {@link Collection} with {@link License} objects.
     */
    public static Collection<License> getAvailableLicenses(String product) {
        return LicenseHandler.getInstance().initAndGetLicenses(product, null);
    }

    /**
     *  Creates XML dump for all installed licenses without verification.
     * 
     *  @return A single big XML string containing all individual license XMLs.
     *  @throws Exception if something went wrong while writing the XML.
     */
    public static String createLicenseXML() throws Exception {
        // A call with no arguments resolves to this method, not the String... overload, because
        // Java tries fixed arity before varargs.
        return createLicenseXML(LicenseProvider.getAvailableLicenses());
    }

    /**
     * Creates XML dump for all installed licenses without verification.
     *
     * @param  products A list of products for which to print out the licenses.
     * @return A single big XML string containing all individual license XMLs.
     * @throws Exception if something went wrong while writing the XML.
     */
    public static String createLicenseXML(final String... products) throws Exception {
        List<License> productLicenses = new ArrayList<>();
        // An empty array gives XML for no licenses. A product named twice adds its licenses twice.
        for (String product : products) {
            productLicenses.addAll(getAvailableLicenses(product));
        }
        return createLicenseXML(productLicenses);
    }

    /**
     * Creates XML dump for the given collection of licenses without verification.
     *
     * @param  licenses A collection of licenses to dump.
     * @return A single big XML string containing the corresponding XMLs.
     * @throws Exception if something went wrong while writing the XML.
     */
    public static String createLicenseXML(Collection<License> licenses) throws Exception {
        // Sorted by software name so the dump order does not depend on the source collection's
        // order.
        List<License> licenseList = sortLicenses(licenses);
        return new XMLWriter().writeXML(licenseList);
    }

    private static List<License> sortLicenses(Collection <License> licenses) {
        // A license whose getSoftware() returns null makes the natural-order comparator throw
        // NullPointerException. The returned list cannot be modified.
        return licenses.stream().sorted(Comparator.comparing(License::getSoftware)).toList();
    }
}
