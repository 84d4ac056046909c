package beldetia.license;

/**
 * Validation state of a license.
 */
public enum LicenseValidationState {
    /**
     * Valid license.
     */
    VALID("Valid"),
    /**
     * Expired license.
     */
    EXPIRED("Expired"),
    /**
     * License about to expire, and it is still valid.
     */
    ABOUT_TO_EXPIRE("About to Expire"),
    /**
     * Invalid license.
     */
    INVALID("Invalid");

    private final String text;

    LicenseValidationState(String text) {
        this.text = text;
    }

    /**
     * Returns the string representation of the validation state.
     * @return The string representation of the validation state.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the index of the validation state.
     * @return The index of the validation state.
     */
    public int getInt() {
        // This is 1-based: VALID is 1, EXPIRED 2, ABOUT_TO_EXPIRE 3 and INVALID 4. Reordering the
        // constants changes these numbers.
        return this.ordinal() + 1;
    }
}
