/*
 * RemoteLicenseReader that always returns an empty, immutable license list and ignores any
 * software context it is given.
 */
package beldetia.license;

import java.util.Collections;
import java.util.List;

class FakeRemoteLicenseReader implements RemoteLicenseReader {
    @Override
    public List<License> getAvailableLicenses() {
        return Collections.emptyList();
    }

    @Override
    public void setLicenseContext(SoftwareDescriptor softwareDescriptor) {
    }
}
