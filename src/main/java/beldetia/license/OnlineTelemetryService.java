package beldetia.license;

import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * OnlineTelemetryService implementation for online mode
 * In this mode, telemetry data is collected periodically, also on shutdown
 */
@SuppressWarnings("PMD.CallSuperInConstructor")
class OnlineTelemetryService implements TelemetryService {

    private static Logger logger = Logger.getLogger("cxl.license.telemetry");

    /**
     * Volatile because registerLicenseUsageData reads it without the lock that startService holds.
     */
    private volatile boolean started;
    private final String sessionId;
    private final Supplier<String> licenseKeySupplier;
    private final TelemetryClient client;
    private final TelemetryExecutors executors;
    final ConcurrentHashMap<String, LicenseCheckResult> licenseUsage;
    final AtomicReference<UserData> userDataForLaterSending = new AtomicReference<>();

    OnlineTelemetryService(Supplier<String> licenseKeySupplier, String sessionId, TelemetryClient client, TelemetryExecutors executors) {
        started = false;
        this.sessionId = sessionId;
        this.licenseKeySupplier = licenseKeySupplier;
        this.client = client;
        this.executors = executors;
        this.licenseUsage = new ConcurrentHashMap<>();
    }

    /**
     * Collects user data (info) and then tries to send to the telemetry server
     * Does nothing when no license key has been supplied as the telemetry service must work anonymously
     * When the server does not respond user data is kept for later sending
     */
    Future<?> collectUserData() {
        Runnable task = () -> {
            try {
                if (licenseKeySupplier.get() == null) {
                    return;
                }
                UserData userData = UserData.collect(licenseKeySupplier);
                // On failure only the latest user data is kept, replacing any earlier unsent data,
                // for sendUnsentUserData to retry.
                if (!trySendUserDataToRemote(userData)) {
                    userDataForLaterSending.set(userData);
                }
            } catch (RejectedExecutionException e) {
                logger.log(Level.FINER, "Failed to collect user data", e);
            }
        };
        return executors.runTask(task);
    }

    /**
     * A null license key counts as a failed send, so the data stays queued.
     */
    private boolean trySendUserDataToRemote(UserData userData) {
        if (userData.getLicenseKey() != null) {
            RemoteTelemetryClient.RemoteTelemetryClientResult<String> result = client.sendUserData(TelemetryJsonUtil.getJsonObject(userData));
            return result.getStatusCode() == HttpURLConnection.HTTP_OK;
        }
        return false;
    }

    void sendUnsentUserData() {
        Runnable task = () -> {
            // getAndSet(null) takes sole ownership, so two concurrent runs cannot send the same
            // data. On failure the data is put back. On success the scheduled resending is
            // cancelled.
            UserData userData = userDataForLaterSending.getAndSet(null);
            if (userData != null) {
                if (trySendUserDataToRemote(userData)) {
                    executors.cancelSendingLocalUserData();
                } else {
                    userDataForLaterSending.set(userData);
                }
            }
        };
        executors.runTask(task);
    }

    /**
     * Collects license usage data and then tries to send to the telemetry server
     * Returns null when usage data is empty (this should be most of the cases if no product usage happened during this session)
     * Does nothing when no license key has been supplied as the telemetry service must work anonymously
     * If something occurs during the communication with the telemetry server this session's license usage data will be added back to
     * {@link OnlineTelemetryService#licenseUsage} map
     */
    Future<?> collectLicenseUsageData() {
        // Returns null without scheduling when nothing is registered, so callers must accept a
        // null Future.
        if (!licenseUsage.isEmpty()) {
            Runnable task = () -> {
                if (licenseKeySupplier.get() != null) {
                    Map<String, LicenseCheckResult> lastChunkLicenseUsage = collectLastChunkOfLicenseUsage();
                    if (!lastChunkLicenseUsage.isEmpty()) {
                        LicenseUsageEntry licenseUsageData = new LicenseUsageEntry(sessionId, licenseKeySupplier.get(),
                                TelemetryUtil.getHardwareIdV1(), TelemetryUtil.getHardwareIdV2(), LocalDateTime.now(), lastChunkLicenseUsage);
                        // The key is read again before sending. If it has become null, the chunk
                        // is merged back instead.
                        if (licenseKeySupplier.get() != null) {
                            if (trySendLicenseUsageToRemote(licenseUsageData)) {
                                return;
                            }
                        }
                        //if nothing works, add again to the original map
                        lastChunkLicenseUsage.forEach((key, prevCheck) -> licenseUsage.merge(key, prevCheck, LicenseCheckResult::add));
                    }
                }
            };
            return executors.runTask(task);
        }
        return null;
    }

    private record KeyWithLicenseUsage(String key, LicenseCheckResult result) {
    }

    /**
     * Collects last chunk of license usage data (since the last collect) from the main map
     * and return it as a new Map
     * Removes collected usage data from the main map
     *
     * @return A new Map that holds last chunk of license usage data from the main map
     */
    Map<String, LicenseCheckResult> collectLastChunkOfLicenseUsage() {
        ConcurrentHashMap.KeySetView<String, LicenseCheckResult> keys = licenseUsage.keySet();
        // Each key is removed atomically while the key set is iterated. A null means another
        // collection removed that key first, so it is dropped. Keys come from a set, so toMap
        // never meets a duplicate.
        return keys.stream()
                .map(k -> new KeyWithLicenseUsage(k, licenseUsage.remove(k)))
                .filter(entry -> entry.result != null)
                .collect(Collectors.toMap(KeyWithLicenseUsage::key, KeyWithLicenseUsage::result));
    }

    private boolean trySendLicenseUsageToRemote(LicenseUsageEntry licenseUsageData) {
        RemoteTelemetryClient.RemoteTelemetryClientResult<String> result = client.sendLicenseUsage(TelemetryJsonUtil.getJsonObject(licenseUsageData));
        return result.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Starts telemetry service
     * Schedules collecting and sending of telemetry data
     * Schedules a shutdown hook to collect the last chunk of license usage data on shutdown
     * Schedules nothing when license key is not supplied, so no data is collected
     *
     */
    @Override
    public synchronized void startService() {
        // started becomes true even when no key is supplied, so a key supplied later does not
        // start the scheduling.
        if (!started && licenseKeySupplier.get() != null) {
            executors.startScheduledExecutorService(this::collectUserData, this::collectLicenseUsageData, this::sendUnsentUserData);
            executors.addShutDownHookTask(this::collectLicenseUsageData);
        }
        started = true;
    }

    /**
     * Register product license usage data
     * Does not increase the number of uses when license key is not supplied so telemetry service should not collect data
     * WARNING: do not call same action/task within, because {@link ConcurrentHashMap} does not support
     * recursive update that would cause an infinite loop
     *
     * @param product        String code of the product
     * @param isSuccessCheck true, if the license check was successful, false if the license check was unsuccessful
     */
    @Override
    public void registerLicenseUsageData(String product, boolean isSuccessCheck) {
        if (!started) {
            // Lazy start. startService is synchronized and does nothing once started.
            startService();
        }
        if (licenseKeySupplier.get() != null) {
            LicenseCheckResult increment = (isSuccessCheck) ? LicenseCheckResult.SUCCESS : LicenseCheckResult.FAILURE;
            // merge is atomic per product, so concurrent checks for the same product all get
            // counted.
            licenseUsage.merge(product, increment, LicenseCheckResult::add);
        }
    }

}
