/*
 * Two send operations, one for user data and one for license usage, each returning a status-code
 * result.
 */
package beldetia.license;

import org.json.JSONObject;

interface TelemetryClient {

    RemoteTelemetryClient.RemoteTelemetryClientResult<String> sendUserData(JSONObject data);

    RemoteTelemetryClient.RemoteTelemetryClientResult<String> sendLicenseUsage(JSONObject data);
}
