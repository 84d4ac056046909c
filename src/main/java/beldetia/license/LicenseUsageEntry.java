/*
 * Immutable audit record of per-product license check results, tied to a session, license key, old
 * and new hardware ids and a creation time.
 */
package beldetia.license;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Information about the number of license checks and their true/false return value
 */
record LicenseUsageEntry(long id,
                         String sessionId,
                         String licenseKey,
                         String oldHardwareId,
                         String newHardwareId,
                         LocalDateTime createdDate,
                         Map<String, LicenseCheckResult> licenseUsage) implements AuditLogEntry {
        /**
         * Fills id with 0 for callers that have no id to supply.
         */
        public LicenseUsageEntry(String sessionId, String licenseKey, String oldHardwareId, String newHardwareId, LocalDateTime createdDate, Map<String, LicenseCheckResult> licenseUsage) {
            this(0, sessionId, licenseKey, oldHardwareId, newHardwareId, createdDate, licenseUsage);
        }
}
