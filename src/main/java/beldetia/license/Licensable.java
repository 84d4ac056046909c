package beldetia.license;

/**
 * An object whose use depends on a license check.
 */
public interface Licensable {

    /**
     * Returns true if the license of this object is valid.
     */
    boolean isLicensed();
}
