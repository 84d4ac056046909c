package beldetia.license;

import beldetia.common.util.DotfileUtil;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Singleton class responsible for handling license files. Handles access/process different kind
 * of licenses, and check them.
 *
 */
public final class LicenseHandler {

    /**
     * Descriptor of the software information.
     * Can be set only once.
     */
    private final AtomicReference<SoftwareDescriptor> softwareDescriptor = new AtomicReference<>(null);

    /**
     * Whether the licenses have been processed.
     */
    private volatile boolean processed = false;

    /**
     * Telemetry service
     */
    private volatile TelemetryService telemetryService;

    static {
        // Use the system proxy settings for HTTP/HTTPS connections.
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /**
     * Storing product/pluginID -> expiration date relations here to prevent recalculation.
     * Expired entries are removed when they are checked.
     */
    private final Map<String, Long> validLicenses = new ConcurrentHashMap<>();

    /**
     * Product or plugin id -> licenses that imply it, read by getTechnicalLicenses.
     */
    private final Map<String, Set<License>> technicalLicenses = new ConcurrentHashMap<>();

    /**
     * Product name or plugin ID -> Map: environment of internal calls -> endtime.
     */
    private final Map<String, Map<String, Long>> internalLicenseUsages = new HashMap<>();

    /*
     * Holds the license environment for runtime
     */
    private String globalLicenseEnvironment;

    private final InternalLicenseUsageChecker internalUsageChecker = new InternalLicenseUsageChecker();

    /**
     * When true, checkLicense throws on a miss instead of refreshing.
     */
    private volatile boolean ignoreRefresh;

    /**
     * Private loggers. (Written to lic.log in the .beldetia folder)
     */
    private static final Logger verifyLogger = Logger.getLogger("cxl.license.verify");
    private static final Logger installLogger = Logger.getLogger("cxl.license.install");
    private static final Logger generalLogger = Logger.getLogger("cxl.license.general");
    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    /**
     * Creates a new instance of LicenseHandler.
     */
    private LicenseHandler() {
        // Loggers are set up first so the steps below can already log to lic.log. Built-in grants
        // are registered before reading, so they exist even when no license source is found.
        initLoggers();
        // we are adding builtin extensions for every product
        addBuiltInLicenses();
        // Licenses are not processed here; init() does that on the first check.
        LicenseReader.getInstance().read();
        // Created last; process() starts it.
        telemetryService = createTelemetryService();
    }

    /**
     * Built from the current properties, so it is called again whenever they change.
     */
    private static TelemetryService createTelemetryService() {
        return TelemetryServiceFactory.getTelemetryService(
                TelemetryPropertiesProvider.of(LicenseManagerProperties.getInstance())
        );
    }

    /**
     * Singleton holder.
     */
    private static class SingletonHolder {

        /**
         * Instance.
         */
        private static final LicenseHandler INSTANCE = new LicenseHandler();

    }

    /**
     * Get instance of LicenseHandler.
     *
     * @return the instance
     */
    public static LicenseHandler getInstance() {
        // The holder class is loaded on first call, so construction is lazy and the JVM runs it
        // exactly once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Processes the licenses if they have not been processed yet.
     */
    public synchronized void init() {
        if (!processed) {
            try {
                // A failure is only logged; processed stays false, so a later call tries again.
                process();
            } catch (LicenseProcessingException e) {
                installLogger.log(Level.INFO, e, () -> "Problem during initialize.");
            }
        }
    }

    /**
     * Does a complete license check on the available license files.
     *
     * @throws LicenseProcessingException problem during processing licenses.
     */
    public synchronized void process() throws LicenseProcessingException {
        // every process starts the telemetry service
        telemetryService.startService();
        //we convert licenses after every process
        processed = false;
        // Whatever fetch throws, the licenses the reader currently holds are converted in finally,
        // so the technical maps follow the reader. On failure processed stays false, so init()
        // tries again on the next check.
        try {
            final LicenseReader licenseReader = LicenseReader.getInstance();
            licenseReader.fetch();
        } finally {
            // we do not want to leave LicenseReader in invalid state
            convertToTechnicalLicense(LicenseReader.getInstance().getLicensesFor(null, null));
        }
        // Reached only when fetch succeeded.
        processed = true;
    }

    /**
     * Refresh license file, reread checking order if needed, re-process the license file/files.
     */
    public synchronized void refresh() {
        // Technical licenses are cleared before rereading so that vanished sources no longer
        // contribute. validLicenses is not cleared here, so cached grants remain until they
        // expire.
        technicalLicenses.clear();
        LicenseReader.getInstance().read();
        try {
            process();
        } catch (LicenseProcessingException lpe) {
            installLogger.log(Level.INFO, lpe, () -> "Problem during refresh. Reading license file: "
                                               + LicenseReader.getInstance().getLastLicensePath());
        }
    }

    /**
     * Set explicitly the license xml file to check.
     *
     * @param licensePath absolute path of the file
     * @throws LicenseProcessingException problem during processing.
     */
    public void setLicenseFile(String licensePath) throws LicenseProcessingException {
        // Not synchronized itself; process() takes the lock.
        LicenseReader.getInstance().setLicenseFile(licensePath);
        process();
    }

    /**
     * Set license in a string format directly.
     *
     * @param s the license content
     * @throws LicenseProcessingException problem during processing.
     */
    public void setLicense(String s) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(s);
        process();
    }

    /**
     * Initialize all loggers plus explicitly the private logger.
     *
     * <p> By default it will append to the existing file lic.log in .beldetia folder. <br> If the
     * beldetia.license.install.verbose system property is set then the level will be set to FINER
     */
    private synchronized void initLoggers() {
        try {
            // Failures to create or open the log are swallowed, so lic.log logging is best effort
            // and construction never fails on it.
            final File licenseLog = new File(DotfileUtil.getDotDir().getAbsolutePath(), "lic.log");

            // true appends to an existing lic.log instead of truncating it. One handler instance
            // is shared by all four loggers.
            final FileHandler handler = new FileHandler(licenseLog.getAbsolutePath(), true);
            handler.setFormatter(new LicenseLogFormatter());

            verifyLogger.addHandler(handler);
            installLogger.addHandler(handler);
            generalLogger.addHandler(handler);
            telemetryLogger.addHandler(handler);

            // Any value of the property, even an empty one, turns on FINER logging.
            if (System.getProperty("beldetia.license.install.verbose") != null) {
                setFinerLevel(verifyLogger);
                setFinerLevel(installLogger);
                setFinerLevel(generalLogger);
                setFinerLevel(telemetryLogger);
            }
        } catch (SecurityException | IOException exception) {
            // suppress; this means only that we can not access .beldetia/lic.log
        }
    }

    /**
     * Sets finer level log for logger with ConsoleHandler.
     * If there is no handler then it adds a consoleHandler.
     *
     * @param logger the logger
     */
    private static void setFinerLevel(Logger logger) {
        // Records below INFO reach the console only if a ConsoleHandler allows them, so existing
        // ones are lowered too.
        logger.setLevel(Level.FINER);

        Handler[] handlers = logger.getHandlers();
        if (handlers.length == 0) {
            try {
                logger.addHandler(new ConsoleHandler());
            } catch (SecurityException e) {
                // NOP
            }
        } else {
            // Only ConsoleHandlers are changed; other handlers keep their level.
            for (Handler handler : handlers) {
                if (handler instanceof ConsoleHandler) {
                    handler.setLevel(Level.FINER);
                }
            }
        }
    }

    /**
     * List of products.
     *
     * @param includePlugins licensed plugins are concatenated to the list
     * @return the list of products. Never returns <code>null</code>.
     */
    public List<String> getProductList(boolean includePlugins) {
        // create defensive copy
        if (includePlugins) {
            // A new list is built only when plugins are included; without plugins the shared list
            // itself is returned.
            final List<String> list = new ArrayList<>();
            list.addAll(LicenseGlobals.PRODUCTS);
            list.addAll(LicenseGlobals.PLUGINS);
            return list;
        }
        return LicenseGlobals.PRODUCTS;
    }

    /**
     * List of extensions.
     *
     * @return the list of plugins. Never returns <code>null</code>.
     */
    public List<String> getPluginList() {
        return LicenseGlobals.PLUGINS;
    }

    /**
     * Removes the existing licenses, keeping only the built-in ones.
     */
    public synchronized void removeLicenses() {
        LicenseReader.getInstance().clear();
        // The cleared reader keeps the current ignoreRefresh setting.
        LicenseReader.getInstance().ignoreRefresh(ignoreRefresh);
        validLicenses.clear();
        technicalLicenses.clear();
        internalLicenseUsages.clear();
        // add privileges that does not require licenses
        addBuiltInLicenses();
    }

    /**
     * Removes the existing licenses and disables refresh.
     *
     * @see #ignoreRefresh(boolean)
     */
    public void removeLicensesAndIgnoreRefresh() {
        removeLicenses();
        // Licenses are removed first; refresh is disabled only afterwards.
        ignoreRefresh(true);
    }

    /**
     * Executes the given code without having any license and without refreshing the license source.
     * Checks within the run() method on protected products will end up with LicenseException.
     * <p>
     * Built-in licenses remain available.
     *
     * @param action the code to run without licenses
     * @deprecated discarding stored licenses is considered a bad practice, it will be removed
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void runWithoutAnyLicense(Runnable action) {
        runWithoutAnyLicenseExcept(null, action);
    }

    /**
     * Executes the given code that does not have any license but the given license and does not
     * refresh the license. Checks within the run() method on protected products will end up with
     * LicenseException.
     *
     * <p>
     * Built-in licenses remain available.
     *
     * @param keepLicense the license to keep under the running method
     * @param action      the code to run without licenses
     * @deprecated discarding stored licenses is considered a bad practice, it will be removed
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public synchronized void runWithoutAnyLicenseExcept(String keepLicense, Runnable action) {
        // Refreshes first so the state is current, then disables refresh so that failed checks
        // inside action cannot reload the removed licenses. A null keepLicense drops every cached
        // grant; otherwise only the cached entry equal to keepLicense survives. technicalLicenses
        // are left as they are. The lock is held while action runs, so other threads that need the
        // slow path wait until it ends. The finally re-enables refresh and reloads everything even
        // if action throws.
        try {
            refresh();
            ignoreRefresh(true);
            LicenseReader.getInstance().clear();
            validLicenses.keySet().removeIf(license ->
                    keepLicense == null || !keepLicense.equals(license));
            internalLicenseUsages.clear();
            addBuiltInLicenses();
            action.run();
        } finally {
            ignoreRefresh(false);
            refresh();
        }
    }

    /**
     * Returns true if the product is licensed. Has no side effect such as exceptions or error
     * logging when the license is not valid. Verifies the availability of the product on the first
     * call of this method.
     *
     * @param product the product to check
     * @return true if the product is licensed.
     */
    public boolean isLicensed(String product) {
        // An empty environment is used when none is given.
        return isLicensed(product, "");
    }

    /**
     * Returns true if the product is licensed. Has no side effect such as exceptions or error
     * logging when the license is not valid. Verifies the availability of the product on the first
     * call of this method.
     *
     * @param product the product to check
     * @param env     checks the product on the given environment
     * @return true if the product is licensed.
     */
    public boolean isLicensed(String product, String env) {
        return isLicensed(product, env, null);
    }

    /**
     * Returns true if the product is licensed. Has no side effect such as exceptions or error
     * logging when the license is not valid.
     * <p>
     * Verifies the availability of the product on the first call of this method.
     *
     * @param product                 the product to check
     * @param env                     checks the product on the given environment
     * @param classDeniedInternalUsage denied internal usages from the given class
     * @return true if the product is licensed.
     */
    public boolean isLicensed(String product, String env, Class<?> classDeniedInternalUsage) {
        // Every call reports its outcome to telemetry.
        boolean checkResult = licenseCheck(product, env, classDeniedInternalUsage);
        telemetryService.registerLicenseUsageData(product, checkResult);
        return checkResult;
    }

    private boolean licenseCheck(String product,
                                 String env,
                                 Class<?> classDeniedInternalUsage) {
        verifyLogger.fine(() -> "Check license on " + product + " product, on " + env + " env and "
                                + classDeniedInternalUsage + " classDeniedInternalUsage.");
        // One timestamp is used for every expiry comparison of this check.
        long time = System.currentTimeMillis();
        //hasValidLicense is called first to pass without synchronization
        if (!processed || !hasValidLicense(product, time)) {
            // Slow path. Taking the lock and calling init() makes sure the licenses were processed
            // before the cache is trusted. The cache is then checked again, because init() or
            // another thread may have filled it while this one waited.
            synchronized (this) {
                init();
                if (!hasValidLicense(product, time)) {
                    // The runtime-wide environment is tried before the caller's env; a match
                    // returns without consulting the call stack.
                    if (isLicensedInGlobalLicenseEnvironment(product, time)) {
                        return true;
                    }

                    if (!isLicensedQuickCheck(product, env, time)) {
                        verifyLogger.fine(() -> "Check internal usage: " + product);
                        // Last resort: passes only if a class whose name is a registered,
                        // unexpired environment is on the call stack.
                        return internalUsageChecker.isLicensed(product, time, classDeniedInternalUsage);
                    } else {
                        verifyLogger.fine(() -> "Quick check passed with product: " + product + ", and env: " + env);
                        return true;
                    }
                }
                verifyLogger.fine(() -> "Valid license check passed: " + product);
                return true;
            }
        }
        // Fast path without locking. processed is volatile and validLicenses is a concurrent map,
        // so an unexpired cached grant is enough here.
        return true;
    }

    private boolean isLicensedInGlobalLicenseEnvironment(String product, long time) {
        // A null or empty global environment skips this step.
        if (globalLicenseEnvironment != null && !globalLicenseEnvironment.isEmpty()) {
            verifyLogger.fine(() -> "Check with global license environment.");
            if (isLicensedQuickCheck(product, globalLicenseEnvironment, time)) {
                verifyLogger.fine(() -> "Quick check passed with product: " + product + ", " +
                                        "and global license env: " + globalLicenseEnvironment);
                return true;
            }
        }
        return false;
    }

    /**
     * Expiry is inclusive: a grant ending at T still counts at T. An expired entry is removed when
     * seen, so later lookups miss at once. This also runs outside the lock, which the concurrent
     * map permits.
     */
    private boolean hasValidLicense(String product, long currentTime) {
        Long expTime = validLicenses.get(product);
        if (expTime != null) {
            if (currentTime <= expTime) {
                return true;
            } else {
                validLicenses.remove(product);
            }
        }
        return false;
    }

    /**
     * Looks up the product, then the exact environment string, with inclusive expiry. Once the
     * entry for the given environment has expired, the whole environment map of the product is
     * removed, not only that entry.
     */
    private boolean isLicensedQuickCheck(String product, String environment, long currentTime) {
        if (internalLicenseUsages.containsKey(product)) {
            Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
            if (extraLicenses.containsKey(environment)) {
                long expTime = extraLicenses.get(environment);
                if (currentTime <= expTime) {
                    return true;
                } else {
                    internalLicenseUsages.remove(product);
                }
            }
        }
        return false;
    }

    /**
     * Check on a license by attempting to refresh if the license is missing at the first check.
     * Throws LicenseException if the verification fails.
     *
     * <p>
     * Verifies the availability of the product on the first call of this method.
     *
     * @param product the product to check
     * @throws LicenseException product unlicensed
     */
    public void checkLicense(String product) throws LicenseException {
        // An empty environment is used when none is given.
        checkLicense(product, "");
    }

    /**
     * Check on a license by attempting to refresh if the license is missing at the first check.
     * Throws LicenseException if the verification fails.
     *
     * <p>
     * Verifies the availability of the product on the first call of this method.
     *
     * @param product the product to check
     * @param env     checks the product on the given environment
     * @throws LicenseException product unlicensed
     */
    public void checkLicense(String product, String env) throws LicenseException {
        checkLicense(product, env, null);
    }

    /**
     * Check on a license by attempting to refresh if the license is missing at the first check.
     * Throws LicenseException if the verification fails.
     *
     * <p>
     * Verifies the availability of the product on the first call of this method.
     *
     * @param product                 the product to check
     * @param env                     checks the product on the given environment
     * @param classDeniedInternalUsage denied internal usages from the given class
     * @throws LicenseException product unlicensed
     */
    public void checkLicense(String product, String env, Class<?> classDeniedInternalUsage)
            throws LicenseException {
        // On a miss, one refresh and a second check are allowed unless refresh is disabled.
        // Telemetry is recorded here because licenseCheck, unlike isLicensed, does not record it.
        if (!licenseCheck(product, env, classDeniedInternalUsage)) {
            // If no refresh is allowed notify the user that it is no license for the product
            if (ignoreRefresh) {
                telemetryService.registerLicenseUsageData(product, false);
                throw new LicenseException(product, env);
            }
            refresh();
            // Check again if the product is licensed now
            if (!licenseCheck(product, env, classDeniedInternalUsage)) {
                telemetryService.registerLicenseUsageData(product, false);
                throw new LicenseException(product, env);
            }
        }
        telemetryService.registerLicenseUsageData(product, true);
    }

    /**
     * Sets runtime license environment in compliance with functions of isLicensed and checkLicense.
     * <p>
     * If the product is not licensed directly, the global license environment is checked before
     * the environment given to the check.
     *
     * @param globalLicenseEnvironment the license environment to set at runtime. Can be null,
     *                                 to remove the global license environment.
     */
    public synchronized void setGlobalLicenseEnvironment(String globalLicenseEnvironment) {
        // Consulted only by checks that miss the cached grants in validLicenses.
        this.globalLicenseEnvironment = globalLicenseEnvironment;
    }

    /**
     * Initializes the license handling if needed and returns the licenses of the given product.
     *
     * @param product the product to check
     * @param term    the term to filter the licenses with
     * @return the licenses
     */
    public synchronized List<License> initAndGetLicenses(String product, String term) {
        // Processes licenses first if needed, so the reader holds current data.
        init();
        return LicenseReader.getInstance().getLicensesFor(product, term);
    }

    /**
     * Returns the license report. Processes the license(s) before the report is generated if they
     * have not been processed yet.
     *
     * @return the report
     */
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }

    /**
     * Returns the license report about a single product. Processes the license(s) before the report
     * is generated if they have not been processed yet.
     *
     * @param product the product to look for on the licenses
     * @param term    when checking on environment use this suffix with the product
     * @return the report
     */
    public synchronized String report(String product, String term) {
        init();
        return LicenseReader.getInstance().report(product, term);
    }

    /**
     * Returns the license report about a single product. Processes the license(s) before the report
     * is generated if they have not been processed yet.
     *
     * @param product the product to look for on the licenses
     * @param term    when checking on environment use this suffix with the product
     * @param expired expired flag passed to the license reader
     * @return the report
     */
    public synchronized String report(String product, String term, boolean expired) {
        init();
        return LicenseReader.getInstance().report(product, term, expired);
    }

    /**
     * Temporary disable the license refresh for the license handler. Useful to keep the state of
     * the product check on and not to remove all the technical licenses. The setting is also
     * passed to the license reader.
     *
     * @param b <code>true</code> to ignore automatic refresh requests
     */
    public void ignoreRefresh(boolean b) {
        // Forward refresh custom request to the reader:
        ignoreRefresh = b;
        // Both flags must agree: this one drives checkLicense, the reader's drives its own
        // refreshes.
        LicenseReader.getInstance().ignoreRefresh(b);
    }

    /**
     * Manually adds extensions which are publicly granted.
     */
    private synchronized void addBuiltInLicenses() {
        Ruleset ruleset = LicenseConverter.createRuleset();
        // The always granted license goes through the same ruleset as real ones, so its
        // implications land in the same maps.
        ruleset.convert(License.ALWAYS_GRANTED_LICENSE, this::registerLicenseImplication);
    }

    /**
     * Converts licenses to technical licenses that stores relations of actual product/extensions.
     *
     * @param readLicenses extracted licenses
     */
    private synchronized void convertToTechnicalLicense(final List<License> readLicenses) {
        Ruleset ruleset = LicenseConverter.createRuleset();

        for (License origin : readLicenses) {
            // Licenses are merged one by one; overlapping grants keep the latest expiry.
            ruleset.convert(origin, this::registerLicenseImplication);
        }
    }

    /**
     * Registers a license implication.
     *
     * @param license license
     * @param environment environment, use null to ignore
     * @param impliedProduct implicated product id
     */
    private void registerLicenseImplication(License license,
                                            String environment,
                                            String impliedProduct) {
        final long expiration = license.getExpirationTime();
        final BiFunction<Object, Long, Long> remappingFunction =
                (k, v) -> {
                    // When several licenses imply the same product or environment, the latest
                    // expiry wins. For example, a stored 2000 and a new 1500 keep 2000, while a
                    // stored 1500 and a new 2000 give 2000.
                    if (v != null && v >= expiration) {
                        return v;
                    }
                    return expiration;
                };
        // A null environment grants the product outright and records the source license for
        // getTechnicalLicenses. Otherwise the grant is valid only for that environment, which is
        // checked by the quick check or against the call stack.
        if (environment == null) {
            validLicenses.compute(impliedProduct, remappingFunction);
            technicalLicenses
                    .computeIfAbsent(impliedProduct, s -> new HashSet<>())
                    .add(license);
        } else {
            internalLicenseUsages.computeIfAbsent(impliedProduct, k -> new HashMap<>())
                    .compute(environment, remappingFunction);
        }
    }

    /**
     * Returns the class names on the current call stack.
     *
     * @return the list. Can return with empty list but never <code>null</code>.
     */
    public List<String> getCallStackList() {
        return internalUsageChecker.getCallStackList();
    }

    /**
     * Returns the valid or soon expiring licenses that imply the given product.
     *
     * @param product the product to find licenses pointing to
     * @return the technical licenses. Can return with empty list but never <code>null</code>.
     */
    public synchronized Collection<License> getTechnicalLicenses(String product) {
        // A new set is returned. Licenses that are neither valid nor about to expire are filtered
        // out here but stay stored.
        final Set<License> i = technicalLicenses.getOrDefault(product, Set.of());
        return i.stream().filter(l -> l.isValid() || l.isAboutToExpire()).collect(Collectors.toSet());
    }

    /**
     * Adds a technical license to the existing ones for the given product.
     *
     * @param product       the product package or plugin id to allow to use
     * @param implicatedBy the purchased license
     * @deprecated scheduled for removal
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setTechnicalLiscense(String product, License implicatedBy) {
        technicalLicenses
                .computeIfAbsent(product, s -> new HashSet<>())
                .add(implicatedBy);
    }

    /**
     * Returns all implicated licenses. For identifiers
     *
     * @return the implicated licenses.
     * @see #getTechnicalLicenses(String)
     */
    public Set<String> getImplicatedLicenses() {
        // The live key view is returned, so it reflects later changes to the map.
        return technicalLicenses.keySet();
    }

    /**
     * Tries to set software information to be used in license filtering and telemetry data.
     * Operation is successful only for the initial request.
     *
     * @param vendor  software vendor
     * @param product product
     * @return true if the operation succeeded
     */
    public boolean trySettingSoftwareInformation(String vendor, String product) {
        SoftwareDescriptor softwareDescriptorToSet = SoftwareDescriptor.create(vendor, product);

        // compareAndSet lets only the first caller win, even under concurrency. Later calls change
        // nothing and return false.
        boolean success = softwareDescriptor.compareAndSet(null, softwareDescriptorToSet);
        if (success) {
            updateLicenseReaderWithSoftwareInformation(softwareDescriptorToSet);

            // Telemetry collection is disabled for the Python API
            if ("Python API".equals(product) && LicenseManagerProperties.getInstance().isTelemetryEnabled()) {
                // For this product name telemetry is switched off and the service is rebuilt from
                // the updated properties.
                disableTelemetryCollection();
            }
        }
        return success;
    }

    /**
     * Disables telemetry collection and creates new telemetry service
     * with updated TelemetryPropertiesProvider
     */
    private synchronized static void disableTelemetryCollection() {
        // Checked again here, so a repeated call does not rebuild the service.
        if (LicenseManagerProperties.getInstance().isTelemetryEnabled()) {
            LicenseManagerProperties.getInstance().setTelemetryEnabled(false);
            LicenseHandler.getInstance().telemetryService = createTelemetryService();
        }
    }

    /**
     * @return true if software information was set.
     */
    public boolean isSoftwareInformationSet() {
        return softwareDescriptor.get() != null;
    }

    /**
     * Sets software information to be used in license filtering and telemetry data.
     *
     * @param vendor  software vendor
     * @param product product
     * @throws IllegalStateException if the software information is already set
     */
    public void setSoftwareInformation(String vendor, String product) {
        if (!trySettingSoftwareInformation(vendor, product)) {
            throw new IllegalStateException("Software information is already set to: " + softwareDescriptor.get());
        }
    }

    SoftwareDescriptor getSoftwareDescriptor() {
        // Never returns null. Until information is set, a descriptor built from null vendor and
        // product is returned.
        Optional<SoftwareDescriptor> softwareDescription = Optional.ofNullable(softwareDescriptor.get());
        return softwareDescription.orElse(SoftwareDescriptor.create(null, null));
    }

    void resetSoftwareInformation() {
        // Also clears the filter in the reader, so trySettingSoftwareInformation can succeed
        // again.
        softwareDescriptor.set(null);
        updateLicenseReaderWithSoftwareInformation(null);
    }

    /**
     * Set software information in license reader to be used in license filtering and telemetry data
     *
     * @param softwareDescriptor Software description object
     */
    private void updateLicenseReaderWithSoftwareInformation(SoftwareDescriptor softwareDescriptor) {
        LicenseReader.getInstance().setLicenseContextFilterInformation(softwareDescriptor);
    }

    /**
     * Nested class to do the internal usages.
     *
     */
    final class InternalLicenseUsageChecker {

        /**
         * Instance of to walk on the stackframes.
         */
        private final StackWalker walker = StackWalker.getInstance();

        public boolean isLicensed(String product,
                                  long time,
                                  Class<?> classDeniedInternalUsage) {
            // Products with no environment grants fail at once.
            Map<String, Long> internalUsages = internalLicenseUsages.get(product);
            if (internalUsages == null) {
                return false;
            }

            String className = classDeniedInternalUsage != null
                    ? classDeniedInternalUsage.getName() : null;

            // Environments named exactly like the denied class are skipped, as are expired ones,
            // so that class cannot gain the product through its own internal grant. Expiry is
            // inclusive, as in the quick check.
            HashSet<String> environments = new HashSet<>();
            internalUsages.forEach((environment, validUntil) -> {
                if (environment.equals(className) || time > validUntil) {
                    return;
                }
                environments.add(environment);
            });

            if (isAnyLegalEnvironment(environments)) {
                verifyLogger.fine(() -> "License environment checker passed: " + product);
                return true;
            }
            return false;
        }


        /**
         * Checks any allowed environment with possible call stack calls originated from.
         *
         * @param environments environments allowed to call the product
         * @return <code>true</code> if product usage is verified.
         */
        boolean isAnyLegalEnvironment(Set<String> environments) {
            // An empty set fails without walking the stack.
            if (environments.isEmpty()) {
                return false;
            }

            //Get the callstack from LicenseThread if possible
            if (Thread.currentThread() instanceof LicenseThread licenseThread) {
                // A LicenseThread supplies its own recorded call stack. If that gives no match,
                // the live stack of the current thread is still walked below.
                Set<String> callStackSet = licenseThread.getCallStackSet();
                for (String legalEnvironment : environments) {
                    if (callStackSet.contains(legalEnvironment)) {
                        return true;
                    }
                }
            }

            //Otherwise check the class names on the current call stack
            return walker.walk(stream -> {
                // Frame class names are compared exactly, so an environment matches only as a
                // fully qualified binary class name.
                return stream.map(StackWalker.StackFrame::getClassName).anyMatch(environments::contains);
            });
        }

        /**
         * The list starts with the frames of this checker and its callers.
         */
        private List<String> getCallStackList() {
            return walker.walk(
                    stream -> stream.map(StackWalker.StackFrame::getClassName).toList());
        }

    }

}
