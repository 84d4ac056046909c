/*
 * Builds licences with License.builder and checks how the term, expiry date and support expiry
 * date decide the validation state and getExpirationTime. Dates are taken relative to today and to
 * the build timestamp from VersionInfo, so the tests hold on any day they run. getExpirationTime
 * is in epoch milliseconds, and as the asserts show, it gives -1 for an expired or invalid licence
 * and Long.MAX_VALUE for one that never expires.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beldetia.version.VersionInfo;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * Expiry and validity rules of a licence.
 */
class LicenseExpiryTest {

    private static License licence(String term, LocalDate expiration, LocalDate supportExpiration) {
        return License.builder()
                .setSoftware("Reactor")
                .setLicenseTerm(term)
                .setExpirationDate(expiration.toString())
                .setSupportExpirationDate(supportExpiration.toString())
                .build();
    }

    private static long startOf(LocalDate day) {
        // Midnight at the start of the given day in the JVM's default zone, in epoch milliseconds.
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void expirationDayIsIncludedUpToItsLastMoment() {
        LocalDate today = LocalDate.now();
        License lastDay = licence(License.LICENSE_TERM_ANNUAL, today, today.plusMonths(1));
        assertEquals(LicenseValidationState.ABOUT_TO_EXPIRE, lastDay.getValidationState());
        // A licence expiring today still counts, and its expiry moment is the start of tomorrow,
        // so the whole expiration day is usable.
        assertEquals(startOf(today.plusDays(1)), lastDay.getExpirationTime());

        License yesterday = licence(License.LICENSE_TERM_ANNUAL, today.minusDays(1), today.plusMonths(1));
        assertEquals(LicenseValidationState.EXPIRED, yesterday.getValidationState());
        assertEquals(-1, yesterday.getExpirationTime());

        License never = License.builder().setSoftware("Reactor").setLicenseTerm(License.LICENSE_TERM_PERPETUAL)
                .setExpirationDate(License.NEVER_EXPIRES).setSupportExpirationDate(today.plusMonths(12).toString()).build();
        assertEquals(Long.MAX_VALUE, never.getExpirationTime());
    }

    @Test
    void supportEndedBeforeThisBuildOrTooFarAheadMakesTheLicenceUnusable() {
        LocalDate today = LocalDate.now();
        LocalDate built = VersionInfo.getBuildTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Support that ended two days before this build makes even a perpetual licence with a year
        // left expired.
        License supportEndedBeforeBuild = licence(License.LICENSE_TERM_PERPETUAL, today.plusYears(1), built.minusDays(2));
        assertEquals(LicenseValidationState.EXPIRED, supportEndedBeforeBuild.getValidationState());

        License evaluationForAYear = licence(License.LICENSE_TERM_EVALUATION, today.plusYears(1), today.plusYears(1));
        // An evaluation licence running a year is invalid while an annual one of the same length
        // is valid, so the allowed length depends on the term.
        assertEquals(LicenseValidationState.INVALID, evaluationForAYear.getValidationState());
        assertEquals(-1, evaluationForAYear.getExpirationTime());

        License annualForAYear = licence(License.LICENSE_TERM_ANNUAL, today.plusYears(1), today.plusYears(1));
        assertEquals(LicenseValidationState.VALID, annualForAYear.getValidationState());
    }
}
