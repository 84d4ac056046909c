/*
 * Contract for starting telemetry and recording whether a product's license check succeeded.
 */
package beldetia.license;

interface TelemetryService {

    void startService();

    void registerLicenseUsageData(String product, boolean isSuccessCheck);

}
