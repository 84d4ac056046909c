package beldetia.license;

/**
 * Executes a {@link Executable} unless fetching external DTDs during license validation is enabled, either by
 * the {@link #ENABLE_EXTERNAL_DTDS_PROP} Java property or the {@link #ENABLE_EXTERNAL_DTDS_ENV} environment
 * variable. If the property or the environment variable is set to <code>true</code>, the executable is skipped.
 */
class SwitchedOffXercesEnvironment implements ConditionalExecutor {

    static final String ENABLE_EXTERNAL_DTDS_ENV = "ENABLE_EXTERNAL_DTDS_IN_LICENSE_VALIDATION";
    static final String ENABLE_EXTERNAL_DTDS_PROP = "enableExternalDtdsInLicenseValidation";

    private Boolean cache = null;

    @Override
    public void execute(Executable e) throws Exception {
        if (shouldRun()) {
            e.execute();
        }
    }

    /**
     * Runs only when neither the property nor the environment variable is "true", compared
     * case-insensitively. The answer is computed once per instance, so later changes to either
     * setting have no effect.
     */
    private boolean shouldRun() {
        if (cache == null) {
            synchronized (this) {
                cache = !Boolean.getBoolean(ENABLE_EXTERNAL_DTDS_PROP)
                        && !Boolean.parseBoolean(System.getenv(ENABLE_EXTERNAL_DTDS_ENV));
            }
        }
        return cache;
    }

}
