/*
 * Starts one RefusingLicenseServer, runs a licence check in a child JVM pointed at it, and keeps
 * the printed output so the tests can compare it with the requests the server recorded. runCheck
 * builds the child's command from the test JVM's own java binary and class path, and passes the
 * server URL and key through the child's environment. It fails unless the child exits with 0
 * within 60 seconds. The shared server and output are set up once before all tests and the server
 * is closed after them. The telemetry-off test uses a server and user home of its own, so its
 * requests stay apart from the shared log.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.server.RefusingLicenseServer;
import beldetia.license.server.RefusingLicenseServer.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote licences and telemetry against the refusing licence server stand-in. The server URL and
 * key come from the environment, so each check runs in a child JVM ({@link LicenseCheckRun}).
 */
class RemoteLicenseServerTest {

    /**
     * Sent to the child as the server key; the tests look for it in the licence query string and
     * in the user-data telemetry body.
     */
    private static final String KEY = "test-key";

    @TempDir
    static Path home;

    /**
     * Shared by all tests but the last, which records its requests on a separate server.
     */
    private static RefusingLicenseServer server;
    /**
     * Everything the shared child run printed, stdout and stderr merged.
     */
    private static String output;

    @BeforeAll
    static void checkAgainstTheServer() throws Exception {
        server = new RefusingLicenseServer();
        // Runs once with no extra arguments; the first three tests only read this output and this
        // server's request log, so they never start a child themselves.
        output = runCheck(server, home.resolve("on"));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /** Runs {@link LicenseCheckRun} in a child JVM pointed at the server and returns its output. */
    static String runCheck(RefusingLicenseServer server, Path userHome, String... args) throws Exception {
        // Uses the same java executable and class path as the test JVM, so the child loads exactly
        // the classes under test.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + userHome,
                "-cp", System.getProperty("java.class.path"),
                LicenseCheckRun.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        // Drops any licence path inherited from the test's environment, so the child finds no
        // local licence and has to ask the server.
        env.remove(LicenseReader.ENVIRONMENT_VARIABLE_PATH);
        env.put("BELDETIA_LICENSE_SERVER_URL", server.getUrl());
        env.put("BELDETIA_LICENSE_SERVER_KEY", KEY);
        Process p = pb.start();
        // Reads the merged stream to its end before waitFor, so the child never blocks on a full
        // output pipe while the test waits for it.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the failure message, so a timeout or a non-zero exit shows what
        // the child printed.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    private static List<Request> requests(RefusingLicenseServer server, String path) {
        // Matches the path exactly and keeps the order in which getRequests returns the requests.
        return server.getRequests().stream().filter(r -> r.path().equals(path)).toList();
    }

    @Test
    void remoteLicencesAreRefused() {
        assertTrue(output.contains("No license file was found.\nProduct name: Reactor\nLicenses are read from: "
                + server.getUrl() + "\n"), output);
        // The path includes the version segment, so a request to any other API version is not
        // counted here.
        List<Request> licenceRequests = requests(server, "/api/v2313/licenses");
        assertFalse(licenceRequests.isEmpty(), server.getRequests().toString());
        // Only the first licence request is checked: the key must open the query and hardwareId
        // must follow it, with any hardwareId value accepted.
        assertTrue(licenceRequests.get(0).query().startsWith("licenseKey=" + KEY + "&hardwareId="),
                licenceRequests.get(0).query());
    }

    @Test
    void telemetryPostsUserDataAndUsage() {
        List<Request> userData = requests(server, "/telemetry/user-data");
        assertEquals(1, userData.size(), server.getRequests().toString());
        JSONObject user = new JSONObject(userData.get(0).body());
        assertEquals(KEY, user.getString("licenseKey"));
        assertEquals(server.getUrl(), user.getString("serverUrl"));

        List<Request> usage = requests(server, "/telemetry/license-usage");
        assertEquals(1, usage.size(), server.getRequests().toString());
        // The server refuses every licence, so the Reactor counts must show no success and at
        // least one failure.
        JSONObject reactor = new JSONObject(usage.get(0).body()).getJSONObject("licenseUsage").getJSONObject("Reactor");
        assertEquals(0, reactor.getInt("success"));
        assertTrue(reactor.getInt("fail") > 0, reactor.toString());
    }

    @Test
    void telemetrySwitchedOffSendsNothing() throws Exception {
        // try-with-resources closes this extra server even when an assertion fails.
        try (RefusingLicenseServer quiet = new RefusingLicenseServer()) {
            // With the argument "Python API" the child must still query licences but send nothing
            // to any /telemetry path.
            String out = runCheck(quiet, home.resolve("off"), "Python API");
            assertTrue(out.contains("No license file was found."), out);
            assertFalse(requests(quiet, "/api/v2313/licenses").isEmpty(), quiet.getRequests().toString());
            assertTrue(quiet.getRequests().stream().noneMatch(r -> r.path().startsWith("/telemetry")),
                    quiet.getRequests().toString());
        }
    }
}
