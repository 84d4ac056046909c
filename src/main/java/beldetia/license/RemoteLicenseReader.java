package beldetia.license;

import java.util.List;

/**
 * A reader for a remote license file
 *
 */
interface RemoteLicenseReader {

    /**
     * Get the list of available licenses. The returned list depends on the current {@link SoftwareDescriptor}
     * configuration (see {@link RemoteLicenseReader#setLicenseContext(SoftwareDescriptor)}).
     *
     * @return list of available licenses
     */
    List<License> getAvailableLicenses();

    /**
     * Sets the filter that is used to filter out which licenses should be available.
     * If no {@link SoftwareDescriptor} is set, the available licenses list will not be
     * filtered at all (see {@link RemoteLicenseReader#getAvailableLicenses()} )
     *
     * @param filter the filter that is used to filter out which licenses should be available
     */
    void setLicenseContext(SoftwareDescriptor filter);

    /**
     * Does nothing by default. RemoteLicenseReaderImpl does not override it, so its collected
     * licenses are kept.
     */
    default void reset() {

    }

}
