/*
 * Converts telemetry records to and from org.json objects. getJsonObject(LicenseUsageEntry) and
 * getLicenseUsages are inverses: the first writes the id, session, key, hardware ids, a
 * seconds-precision creation time and a per-product map of success and fail counts. The second
 * reads these back through lenient getters that substitute -1, null or an empty map for absent
 * keys. getJsonObject(UserData) builds a nested document with hardware and software sub-objects,
 * and no reader for it is defined here.
 */
package beldetia.license;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

class TelemetryJsonUtil {

    /**
     * Used for both writing and reading so createdDate round-trips; sub-second precision and any
     * zone are dropped.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private TelemetryJsonUtil() {}

    /**
     * Returns -1 for an absent key, so a missing id cannot be told apart from a stored -1.
     */
    public static int getInt(String key, JSONObject object) {
        return getInt(key, object, -1);
    }

    public static int getInt(String key, JSONObject object, int defaultValue) {
        if (object.has(key)) {
            // The stored value must already be an Integer; a Long, Double or string value throws
            // ClassCastException to the caller.
            return (Integer) object.get(key);
        }
        return defaultValue;
    }

    /**
     * Returns null for an absent key; a non-string value throws ClassCastException.
     */
    public static String getString(String key, JSONObject object) {
        if (object.has(key)) {
            return (String) object.get(key);
        }
        return null;
    }

    /**
     * Never throws: an absent key, a non-string value, a value shorter than 19 characters or one
     * not matching the pattern all give null.
     */
    public static LocalDateTime getLocalDateTime(String key, JSONObject object) {
        try {
            if (!object.has(key)) {
                return null;
            }
            String dataString = (String) object.get(key);
            // Only the first 19 characters, the length of yyyy-MM-dd'T'HH:mm:ss, are parsed, so
            // any fraction or offset after the seconds is ignored.
            return LocalDateTime.parse(dataString.substring(0, 19), formatter);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicenseCheckResult> getCheckResultMap(String key, JSONObject object) {
        if (object.has(key)) {
            JSONObject licenseUsage = (JSONObject) object.get(key);
            // toMap turns each nested product object into a map of plain values, and each map
            // becomes a LicenseCheckResult from its success and fail entries, with null passed for
            // a missing entry.
            return (Map<String, LicenseCheckResult>) licenseUsage.toMap().entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> {
                                HashMap<String, Integer> checkResult = (HashMap<String, Integer>) e.getValue();
                                return new LicenseCheckResult(checkResult.get("success"), checkResult.get("fail"));
                            }
                    ));
        }
        // An absent key gives an empty, unmodifiable map.
        return Map.of();
    }

    /**
     * org.json put with a null value removes the key, so null fields are absent from the output
     * and getString reads them back as null.
     */
    static JSONObject getJsonObject(LicenseUsageEntry licenseUsageEntry) {
        JSONObject object = new JSONObject();
        object.put("id", licenseUsageEntry.id());
        object.put("sessionId", licenseUsageEntry.sessionId());
        object.put("licenseKey", licenseUsageEntry.licenseKey());
        object.put("newHardwareId", licenseUsageEntry.newHardwareId());
        object.put("oldHardwareId", licenseUsageEntry.oldHardwareId());
        // Formatted with the same pattern that getLocalDateTime parses.
        object.put("createdDate", formatter.format(licenseUsageEntry.createdDate()));
        JSONObject licenseUsageJson = new JSONObject();
        // Each product name maps to an object with success and fail, the shape getCheckResultMap
        // expects.
        for (Map.Entry<String, LicenseCheckResult> prod : licenseUsageEntry.licenseUsage().entrySet()) {
            JSONObject prodJson = new JSONObject();
            LicenseCheckResult result = prod.getValue();
            prodJson.put("success", result.getSuccess());
            prodJson.put("fail", result.getFail());
            licenseUsageJson.put(prod.getKey(), prodJson);
        }
        object.put("licenseUsage", licenseUsageJson);
        return object;
    }

    /**
     * Hardware and software fields are grouped into nested objects; every other field sits at the
     * top level.
     */
    static JSONObject getJsonObject(UserData userData) {
        JSONObject object = new JSONObject();
        object.put("userName", userData.getUserName());
        object.put("cxnHome", userData.getCxnHome());
        object.put("envVariable", userData.getEnvVariable());
        object.put("javaProperty", userData.getJavaProperty());
        object.put("serverUrlEnvVariable", userData.getServerUrlEnvVariable());
        object.put("licenseKeyEnvVariable", userData.getLicenseKeyEnvVariable());
        object.put("serverUrl", userData.getServerUrl());
        object.put("licenseKey", userData.getLicenseKey());
        object.put("licenseLogFile", userData.getLicenseLogFile());
        object.put("licenseFiles", userData.getLicenseFiles());

        JSONObject hardware = new JSONObject();
        HardwareDescriptor hardwareData = userData.getHardware();
        hardware.put("hardwareId", hardwareData.getHardwareId());
        hardware.put("oldHardwareId", hardwareData.getOldHardwareId());
        hardware.put("memoryId", hardwareData.getMemoryId());
        hardware.put("cpuId", hardwareData.getCpuId());
        hardware.put("vgaId", hardwareData.getVgaId());
        hardware.put("hardwareInformationProviderCls", hardwareData.getHardwareInformationProviderCls());
        object.put("hardware", hardware);

        object.put("hostName", userData.getHostName());

        JSONObject software = new JSONObject();
        SoftwareDescriptor softwareData = userData.getSoftware();
        software.put("vendor", softwareData.vendor());
        software.put("product", softwareData.product());
        software.put("mainClass", softwareData.mainClass());
        software.put("classPath", softwareData.classPath());
        object.put("software", software);

        object.put("cclVersion", userData.getCclVersion());
        return object;
    }

    /**
     * Missing fields do not fail the read: id becomes -1, the strings and createdDate become null
     * and licenseUsage an empty map; a value of the wrong type still throws.
     */
    static LicenseUsageEntry getLicenseUsages(JSONObject licenseUsageObject) {
        int id = TelemetryJsonUtil.getInt("id", licenseUsageObject);
        String sessionIdData = TelemetryJsonUtil.getString("sessionId", licenseUsageObject);
        String licenseKeyData = TelemetryJsonUtil.getString("licenseKey", licenseUsageObject);
        String oldHardwareId = TelemetryJsonUtil.getString("oldHardwareId", licenseUsageObject);
        String newHardwareId = TelemetryJsonUtil.getString("newHardwareId", licenseUsageObject);
        LocalDateTime createdDate = TelemetryJsonUtil.getLocalDateTime("createdDate", licenseUsageObject);
        Map<String, LicenseCheckResult> licenseUsageMap =
            TelemetryJsonUtil.getCheckResultMap("licenseUsage", licenseUsageObject);

        return new LicenseUsageEntry(
            id,
            sessionIdData,
            licenseKeyData,
            oldHardwareId,
            newHardwareId,
            createdDate,
            licenseUsageMap
        );

    }
}
