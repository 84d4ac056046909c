package beldetia.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation marking that a LicenseComponent has some special license vendor specific rules.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HasSpecialLicenseRule {
}
