/*
 * Read-only accessor contract for a session identifier, license key and creation timestamp.
 */
package beldetia.license;

import java.time.LocalDateTime;

interface AuditLogEntry {
    String sessionId();

    String licenseKey();

    LocalDateTime createdDate();
}
