/*
 * Immutable tally of successful and failed license checks; add returns a new sum, for example
 * SUCCESS.add(FAILURE) gives (1, 1).
 */
package beldetia.license;

record LicenseCheckResult(int success, int fail) {
    public static LicenseCheckResult SUCCESS = new LicenseCheckResult(1, 0);
    public static LicenseCheckResult FAILURE = new LicenseCheckResult(0, 1);

    public LicenseCheckResult add(LicenseCheckResult increment) {
        return new LicenseCheckResult(success + increment.getSuccess(), fail + increment.getFail());
    }

    public int getSuccess() {
        return success;
    }

    public int getFail() {
        return fail;
    }
}
