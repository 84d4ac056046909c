/*
 * Reads version.properties once, from the package of this class, in the static initializer and
 * keeps the version string and the build time in constants. Every accessor derives its answer from
 * those two values and formats times in UTC. When the resource is missing or cannot be read, the
 * version is unknown and the build time falls back to the moment the class was loaded.
 */
package com.beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Version and build time of the libraries, written by the build into {@code version.properties}.
 */
public final class VersionInfo {

    private static final String RESOURCE = "version.properties";
    /**
     * The T and the Z are quoted as literal text, so the parsed time counts as UTC only because
     * utcFormat sets that zone on the formatter.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final String VERSION;
    private static final Date BUILD_TIMESTAMP;

    static {
        Properties p = new Properties();
        try (InputStream is = VersionInfo.class.getResourceAsStream(RESOURCE)) {
            // A missing resource gives a null stream, and the empty properties then produce the
            // defaults.
            if (is != null) {
                p.load(is);
            }
        } catch (IOException e) {
            // no version information: defaults below
        }
        VERSION = p.getProperty("version", "unknown");
        // parse never returns null, so BUILD_TIMESTAMP is always set and the accessors need no
        // null check.
        BUILD_TIMESTAMP = parse(p.getProperty("build.timestamp"));
    }

    private VersionInfo() {
    }

    private static Date parse(String s) {
        if (s != null) {
            try {
                return utcFormat(TIMESTAMP_FORMAT).parse(s);
            } catch (ParseException e) {
                // not written by the build (e.g. an IDE run): now
            }
        }
        return new Date();
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static Date getBuildTimestamp() {
        // Returns a copy because Date is mutable; if a caller changed the shared instance, the
        // constant would change too.
        return new Date(BUILD_TIMESTAMP.getTime());
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getDisplayVersion() {
        return VERSION;
    }

    public static int getBuildYear() {
        // The calendar is set to UTC, so a build made near midnight reports the same year in every
        // local time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(BUILD_TIMESTAMP);
        return c.get(Calendar.YEAR);
    }

    public static String getBuildDate() {
        return utcFormat("yyyy-MM-dd").format(BUILD_TIMESTAMP);
    }

    public static String getInternalVersionId() {
        // Appends the build time in UTC to the minute, so two builds of one version within the
        // same minute get the same id.
        return VERSION + "." + utcFormat("yyyyMMddHHmm").format(BUILD_TIMESTAMP);
    }
}
