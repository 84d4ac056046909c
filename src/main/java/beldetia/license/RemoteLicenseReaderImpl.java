/*
 * Supplies licenses from the remote license service, filtered by an optional SoftwareDescriptor,
 * with a local cache file in the dot directory. With a license key set, getAvailableLicenses
 * downloads and verifies the XML, filters it, adds the survivors to the shared availableLicenses
 * set and rewrites the cache. If the download yields nothing or fails, it reads the cache instead.
 * Without a key it returns a copy of what the set already holds. setLicenseContext swaps the
 * filter and, when a key is set, empties the set.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;
import beldetia.common.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic implementation of the {@link RemoteLicenseReader}.
 *
 */
@SuppressWarnings("PMD.MinimumNamingConventions")
class RemoteLicenseReaderImpl implements RemoteLicenseReader {
    private static final Logger logger = Logger.getLogger("cxl.license.telemetry");
    /**
     * Cache file under the dot directory: rewritten after each non-empty download and read as the
     * fallback.
     */
    static final String LICENSE_CACHE = "remote-license.xml";

    private final LicenseManagerProperties properties;
    /**
     * Synchronized because it is filled from stream peek calls and addAll; equal License objects
     * collapse into one entry.
     */
    private final Set<License> availableLicenses = Collections.synchronizedSet(new HashSet<>());

    private Optional<SoftwareDescriptor> contextFilter = Optional.empty();
    private RemoteLicenseClient client;

    RemoteLicenseReaderImpl() {
        properties = LicenseManagerProperties.getInstance();
        this.client = new RemoteLicenseClient(properties.getServer());
    }


    /**
     * Goes through the same verify and filter path as a download, so the current context applies
     * to cached licenses too; a missing or unreadable file yields an empty list.
     */
    private List<License> getFallbackLicense() {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                return readLicense(is);
            } catch (Exception e) {
                logger.log(Level.INFO, "Failed to read locally cached license file", e);
            }
        }
        return new LinkedList<>();
    }

    private void persistLicense(List<License> licenses) {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
        try (OutputStream os = new FileOutputStream(f)) {
            new XMLWriter().writeXML(licenses, os);
        } catch (Exception e) {
            logger.log(Level.INFO, "Failed to write license cache", e);
        }
    }

    /**
     * A verification failure yields an immutable empty list; otherwise the filtered licenses are
     * added to the set as they pass peek and returned as a mutable ArrayList copy.
     */
    private List<License> readLicense(InputStream is) {
        try {
            XMLVerifier verify = new XMLVerifier();
            Collection<License> licenses = verify.verifyXML(is)
                    .stream().filter(this::isLicenseValidInContext)
                    .peek(availableLicenses::add).toList();
            return new ArrayList<>(licenses);
        } catch (Exception e) { //NOPMD -- grace full exception handling
            logger.log(Level.INFO, "Failed to read license file", e);
            return Collections.emptyList();
        }
    }

    public void setClient(RemoteLicenseClient client) {
        this.client = client;
    }

    /**
     * Same verify, filter and record steps as readLicense, reading from the server's XML string
     * decoded as UTF-8.
     */
    private List<License> convertToLicenses(String xml) {
        try {
            XMLVerifier verify = new XMLVerifier();
            ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            Collection<License> licenses = verify.verifyXML(input)
                    .stream().filter(this::isLicenseValidInContext)
                    .peek(availableLicenses::add).toList();
            return new ArrayList<>(licenses);
        } catch (Exception e) { //NOPMD -- grace full exception handling
            logger.log(Level.INFO, "Failed to read license file", e);
            return Collections.emptyList();
        }
    }

    private List<License> downloadRemoteLicenses() {
        try {
            String remoteLicensesXml = client.getAvailableLicenses(properties.getLicenseKey());
            // A blank reply is treated as no licenses; only a non-empty result is persisted, so a
            // failed or empty download never overwrites the cache.
            List<License> licenses = (remoteLicensesXml.isBlank() ? List.of() : convertToLicenses(remoteLicensesXml));
            if (!licenses.isEmpty()) {
                availableLicenses.addAll(licenses);
                persistLicense(licenses);
                return licenses;
            }
        } catch (Exception e) { //NOPMD -- grace full exception handling
            logger.log(Level.INFO, e, () -> "Failed to retrieve license file from server: " + properties.getServer());
        }
        return getFallbackLicense();
    }

    @Override
    public List<License> getAvailableLicenses() {
        // A blank key means no download is attempted, and the caller gets a snapshot copy of the
        // set rather than the set itself.
        boolean licenseKeyDefined = !StringTools.isBlank(properties.getLicenseKey());
        return licenseKeyDefined ? downloadRemoteLicenses() : new ArrayList<>(availableLicenses);
    }


    @Override
    public void setLicenseContext(SoftwareDescriptor softwareDescriptor) {
        // Passing null clears the filter, so every license is accepted.
        this.contextFilter = Optional.ofNullable(softwareDescriptor);
        // in the license key case the available licenses are repopulated
        // from the server, so the current list is cleared
        if (!StringTools.isBlank(properties.getLicenseKey())) {
            // Only cleared when a key is set, since the next getAvailableLicenses call refills the
            // set from the server; without a key the existing entries stay.
            availableLicenses.clear();
        }

    }

    private boolean isLicenseValidInContext(License license) {
        // With no descriptor set, the empty Optional falls through to true.
        return contextFilter.map(sd -> sd.accepts(license)).orElse(true);
    }

}
