/*
 * Wraps another RemoteLicenseReader and serves licenses from a map keyed by software name,
 * refetching only after the denial period has passed. getAvailableLicenses first calls
 * updateCache, which refills the whole map when the map is empty or its oldest entry is too old.
 * It then returns the licenses that are not null. reset empties the map so the next call fetches
 * again, and setLicenseContext passes straight through to the wrapped reader.
 */
package beldetia.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decorator for {@link RemoteLicenseReader} adding throttling functionality.
 * The fetched licenses are cached, and they are fetched again only when the oldest
 * cached entry is older than the denial period.
 */
class ThrottlingRemoteLicenseReader implements RemoteLicenseReader {
    /**
     * In milliseconds, so 300_000 is five minutes.
     */
    public static final long DEFAULT_DENIAL_PERIOD = 300_000L;
    private final RemoteLicenseReader remoteLicenseReader;
    private final long denialPeriod;
    /**
     * Holds at most one entry per software name, chosen by mapLicenses; every entry from one fetch
     * shares that fetch's time stamp.
     */
    private final Map<String, ReadRequestEntry> dispatchedReadRequests = new ConcurrentHashMap<>();

    ThrottlingRemoteLicenseReader(RemoteLicenseReader remoteLicenseReader) {
        this(remoteLicenseReader, DEFAULT_DENIAL_PERIOD);
    }

    ThrottlingRemoteLicenseReader(RemoteLicenseReader remoteLicenseReader, long denialPeriod) {
        this.remoteLicenseReader = remoteLicenseReader;
        this.denialPeriod = denialPeriod;
    }

    private void updateCache() {
        // An empty map yields 0, and the current time minus 0 exceeds the default period, so a
        // first call or a call after reset fetches.
        long oldest = -1;
        synchronized (dispatchedReadRequests) {
            oldest = dispatchedReadRequests.values().stream()
                    .mapToLong(ReadRequestEntry::getRequestTime)
                    .min()
                    .orElse(0L);
        }
        // Example with the default period: entries stamped at time T are reused at T+200000 and
        // refetched once the current time passes T+300000.
        if (isTooOld(oldest)) {
            dispatchedReadRequests.clear();
            Map<String, ReadRequestEntry> newCache = mapLicenses(remoteLicenseReader.getAvailableLicenses());
            dispatchedReadRequests.putAll(newCache);
        }
    }

    private boolean isTooOld(long timeStamp) {
        return System.currentTimeMillis() - timeStamp > denialPeriod;
    }

    @Override
    public List<License> getAvailableLicenses() {
        updateCache();
        return dispatchedReadRequests.values().stream()
                .filter(rre -> rre.license != null)
                .map(rre -> rre.license)
                .toList();
    }

    @Override
    public void reset() {
        dispatchedReadRequests.clear();
    }

    private static class ReadRequestEntry {
        private final long requestTime;
        private final License license;

        ReadRequestEntry(long requestTime, License license) {
            this.requestTime = requestTime;
            this.license = license;
        }

        public Optional<License> getLicense() {
            return Optional.ofNullable(license);
        }

        public long getRequestTime() {
            return requestTime;
        }
    }

    @Override
    public void setLicenseContext(SoftwareDescriptor softwareDescriptor) {
        this.remoteLicenseReader.setLicenseContext(softwareDescriptor);
    }

    /**
     * Build entries in the map keeping the request time with license object.
     * If there are more than one item for the same software entry, then the
     * license with highest expiration date is stored in the map.
     */
    private Map<String, ReadRequestEntry> mapLicenses(List<License> licenses) {
        long now = System.currentTimeMillis();
        Map<String, ReadRequestEntry> result = new HashMap<>();
        licenses.forEach(l -> {
            // For duplicate software names the license that expires later wins; when expiration
            // times are equal, the one seen first is kept.
            result.compute(l.getSoftware(), (s, current) -> {
                if (current == null || current.license == null) {
                    return new ReadRequestEntry(now, l);
                }
                if (l == null) {
                    return current;
                }
                if (current.license.getExpirationTime() < l.getExpirationTime()) {
                    return new ReadRequestEntry(now, l);
                }
                return current;
            });
        });
        return result;
    }
}
