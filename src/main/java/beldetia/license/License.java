package beldetia.license;

import com.beldetia.version.VersionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Class used to store the attributes of a software license, and
 * to perform checks on it.
 */
public class License implements Cloneable, Comparable<License> {
    private static final System.Logger generalLogger = System.getLogger("cxl.license.general");

    public static final String ROOT = "BeldeTia";
    public static final String LICENSE_TAG = "License";
    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE" +
            " AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";
    //Field names
    public static final String SOFTWARE = "Software";
    public static final String LICENSE_TERM = "License Term";
    public static final String LICENSEE = "Licensee";
    public static final String LICENSED_UNIT_COUNT = "Number of Users";
    public static final String EXPIRATION_DATE = "Expiration Date";
    public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";
    public static final String PARENT_EXPIRATION_DATE = "Parent Expiration Date";
    public static final String RESTRICTION = "Restriction";
    public static final String BSP_RESTRICTION = "B/S/P";
    public static final String BSPE_RESTRICTION = "B/S/P/E";
    public static final String GUI_API_RESTRICTION = "GUI/API";
    public static final String INTEGRATED = "Integrated With";
    public static final String SERVER_USE = "Server Use";
    public static final String MODULE_RESTRICTION = "Modules";
    //Editions
    public static final String BASIC = "Basic";
    public static final String STANDARD = "Standard";
    public static final String PROFESSIONAL = "Professional";
    public static final String ENTERPRISE = "Enterprise";
    public static final String UNSPECIFIED_EDITION = "Unspecified Edition";
    //Licence terms
    public static final String LICENSE_TERM_ANNUAL = "Annual";
    public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
    public static final String LICENSE_TERM_ACADEMIC_TEACHING = "Academic Teaching";
    public static final String LICENSE_TERM_ACADEMIC = "Academic";
    static final String LICENSE_TERM_FREE = "Free";
    public static final String COMMENT = "Comment";
    public static final String HARDWARE = "Hardware";
    public static final String SIGNATURE = "Signature";
    public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";
    public static final String NEVER_EXPIRES = "Never";
    public static final String SERVER_USE_ALLOWED = "Allowed";
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";

    public static final String VALIDATION = "Validation";

    /**
     * The license attributes other than the restrictions.
     */
    private Map<String, String> fields;
    /**
     * The restriction attributes.
     */
    private Map<String, String> restrictions;

    /**
     * Kept apart from fields, so it is left out of getLicenseData but counts in equals and
     * hashCode.
     */
    private final String signature;

    /**
     * Time stamp in milliseconds representing when the validity of the license
     * starts to ring an alert for expiration.
     */
    private final long aboutToExpiration;
    /**
     * Time stamp in milliseconds representing when the license
     * expires.
     */
    private final long exactExpiration;

    /**
     * Time stamp in milliseconds representing when software support for the license expires.
     */
    private final long supportExpiration;
    /**
     * Time stamp in milliseconds representing when the software was released.
     */
    private final long buildDateInMillis;

    /**
     * Limits in months on how far ahead support expiration may lie before the license is INVALID:
     * Evaluation 3, Annual 66, every other term 30.
     */
    private static final int EVALUATION_MAXIMAL_VALIDITY_IN_MONTH = 3;
    private static final int TEMPORARY_EXTENDED_ANNUAL_MAXIMAL_VALIDITY_IN_MONTH = 66;
    private static final int GENERAL_MAXIMAL_VALIDITY_IN_MONTH = 30;

    static final String ALWAYS_GRANTED_SOFTWARE = "Free Plugin";
    /**
     * Built during class initialisation, so VersionInfo's build timestamp is read then. Free term
     * plus this software name is the only Free combination isInvalid accepts, and both dates are
     * Never.
     */
    static final License ALWAYS_GRANTED_LICENSE = builder()
            .setSoftware(ALWAYS_GRANTED_SOFTWARE)
            .setLicenseTerm(LICENSE_TERM_FREE)
            .setLicensee("All Users")
            .setLicensedUnitCount(DEFAULT_LICENSED_UNIT_COUNT)
            .setExpirationDate(NEVER_EXPIRES)
            .setSupportExpirationDate(NEVER_EXPIRES)
            .build();

    @Override
    public License clone() {
        try {
            License clone = (License) super.clone();
            clone.fields = new HashMap<>(fields);
            clone.restrictions = new HashMap<>(restrictions);
            return clone;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the license data to be signed by license server.
     *
     * @return the license data to be signed by license server
     */
    public String getLicenseData() {
        // Fields and restrictions are merged into "name=value" lines and sorted, so the result
        // does not depend on HashMap order. It must stay byte-for-byte stable for any signature
        // made over it. A name present in both maps yields two lines, and empty maps give "".
        ArrayList<String> licenseDataElements = new ArrayList<String>();
        String licenseData = "";

        for (var nameAndValue : fields.entrySet()) {
            licenseDataElements.add(nameAndValue.getKey() + "=" + nameAndValue.getValue());
        }
        for (var restriction : restrictions.entrySet()) {
            licenseDataElements.add(restriction.getKey() + "=" + restriction.getValue());
        }

        Collections.sort(licenseDataElements);
        for (String licenseDataElement : licenseDataElements) {
            licenseData += licenseDataElement + "\n";
        }

        return licenseData;

    }

    /**
     * Prints out the license data and restrictions.
     */
    @Override
    public String toString() {
        // Unlike getLicenseData, the order here follows the HashMap and is not stable.
        String licenseData = "";

        for (var nameAndValue : fields.entrySet()) {
            licenseData += nameAndValue.getKey() + ": " + nameAndValue.getValue() + "\n";
        }
        for (var restriction : restrictions.entrySet()) {
            licenseData += restriction.getKey() + ": " + restriction.getValue() + "\n";
        }

        return licenseData;
    }

    /**
     * Returns the set of field names related to the license to be used in
     * for..next loops to retrieve the values of the fields.
     *
     * @return the Set of names of fields in the license
     * @see License#getFieldValue(String)
     */
    public Set<String> getFieldNames() {
        // Live view of the field map: removing a name through it removes that field from this
        // license.
        return fields.keySet();
    }

    /**
     * Returns the string containing the value of the field given by the name
     * parameter, or null if no such a field exists.
     *
     * @param fName name of the field to be retrieved
     * @return the corresponding field value specified by fName
     */
    public String getFieldValue(String fName) {
        return fields.get(fName);
    }

    /**
     * Returns the value of the <strong>Software</strong> field.
     *
     * @return The value of the <strong>software</strong> field.
     */
    public String getSoftware() {
        return getFieldValue(SOFTWARE);
    }

    /**
     * Returns the value of the <strong>License Term</strong> field.
     *
     * @return The value of the <strong>License Term</strong> field.
     */
    public String getLicenseTerm() {
        return getFieldValue(LICENSE_TERM);
    }

    /**
     * Returns the value of the <strong>Licensee</strong> field.
     *
     * @return The value of the <strong>Licensee</strong> field.
     */
    public String getLicensee() {
        return getFieldValue(LICENSEE);
    }

    /**
     * Returns the value of the <strong>Number of Users</strong> field.
     *
     * @return The value of the <strong>Number of Users</strong> field.
     */
    public String getLicensedUnitCount() {
        return getFieldValue(LICENSED_UNIT_COUNT);
    }

    /**
     * Returns the value of the <strong>Expiration Date</strong> field.
     *
     * @return The value of <strong>Expiration Date</strong> field.
     */
    public String getExpirationDate() {
        return getFieldValue(EXPIRATION_DATE);
    }

    /**
     * Returns the value of the <strong>Support Expiration Date</strong> field.
     *
     * @return The value of the <strong>Support Expiration Date</strong> field.
     */
    public String getSupportExpirationDate() {
        return getFieldValue(SUPPORT_EXPIRATION_DATE);
    }

    /**
     * Returns the value of the <strong>Parent Expiration Date</strong> field.
     *
     * @return The value of the <strong>Parent Expiration Date</strong> field.
     */
    public String getParentExpirationDate() {
        return getFieldValue(PARENT_EXPIRATION_DATE);
    }

    /**
     * Returns the value of the <strong>Signature</strong> field.
     *
     * @return The value of the <strong>Signature</strong> field.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Returns the set of restriction names in the license to be used in
     * for..next loops to retrieve the values of the restrictions.
     *
     * @return The Set of names of restrictions in the license.
     */
    public Set<String> getRestrictionNames() {
        // Live view, like getFieldNames.
        return restrictions.keySet();
    }

    /**
     * Returns the string containing the value of the restriction given by the name
     * parameter.
     *
     * @param rName name of the restriction to be retrieved
     * @return String containing the value of the restriction if one found, or null otherwise.
     */
    public String getRestriction(String rName) {
        return restrictions.get(rName);
    }

    /**
     * Returns the String representing the restrictions defined for the License.
     *
     * @return the String representing the restrictions defined for the License.
     */
    public String getRestrictions() {
        StringBuilder res = new StringBuilder();
        for (var restriction : restrictions.entrySet()) {
            res.append(restriction.getKey()).append(": ").append(restriction.getValue()).append(" \n");
        }
        return res.toString();
    }

    /**
     * Returns if the license is expired, about to expire, invalid, or still valid.
     *
     * @return information about the validity of the license
     */
    public LicenseValidationState getValidationState() {
        // One clock read serves all checks. The order sets priority: EXPIRED beats
        // ABOUT_TO_EXPIRE, which beats INVALID, so an expired license is never reported as
        // invalid.
        long timeStamp = System.currentTimeMillis();
        if (isExpired(timeStamp)) {
            return LicenseValidationState.EXPIRED;
        } else if (isAboutToExpire(timeStamp)) {
            return LicenseValidationState.ABOUT_TO_EXPIRE;
        } else if (isInvalid(timeStamp)) {
            return LicenseValidationState.INVALID;
        } else {
            return LicenseValidationState.VALID;
        }
    }

    /**
     * Returns whether or not the license has expired.
     *
     * @return true if the license has expired
     */
    public boolean isExpired() {
        // Each of these reads the clock again, so two calls near a boundary can disagree.
        return LicenseValidationState.EXPIRED == getValidationState();
    }

    /**
     * Returns whether the license is about to expire.
     *
     * @return whether the expiration date is close to the current date.
     */
    public boolean isAboutToExpire() {
        return LicenseValidationState.ABOUT_TO_EXPIRE == getValidationState();
    }

    /**
     * Returns true if a license was valid at certain moment and valid for a too
     * long time.
     *
     * @return true if the license was valid at certain moment and valid for a too long time
     */
    public boolean isInvalid() {
        return LicenseValidationState.INVALID == getValidationState();
    }

    public boolean isValid() {
        return LicenseValidationState.VALID == getValidationState();
    }

    private boolean isExpired(long timeStamp) {
        // A license also counts as expired, whatever the clock says, when this software's build
        // time is at or after its support expiration.
        return timeStamp >= exactExpiration || buildDateInMillis >= supportExpiration;
    }

    private boolean isInvalid(long timeStamp) {
        // Switching on a null license term throws NullPointerException. A Free license is invalid
        // unless its software is the always-granted plugin. Academic and other unlisted terms use
        // the 30-month limit.
        boolean res = switch (getLicenseTerm()) {
            case LICENSE_TERM_FREE -> !ALWAYS_GRANTED_SOFTWARE.equals(getSoftware());
            case LICENSE_TERM_EVALUATION -> isValidForTooLong(timeStamp, EVALUATION_MAXIMAL_VALIDITY_IN_MONTH);
            case LICENSE_TERM_ANNUAL -> isValidForTooLong(timeStamp,
                    TEMPORARY_EXTENDED_ANNUAL_MAXIMAL_VALIDITY_IN_MONTH);
            default -> isValidForTooLong(timeStamp, GENERAL_MAXIMAL_VALIDITY_IN_MONTH);
        };
        return res;
    }

    /**
     * Returns if the License is valid for too long.
     *
     * @param maximalValidityInMonth maximal validity in month
     * @return if the License is valid for too long
     */
    private boolean isValidForTooLong(long timeStamp, int maximalValidityInMonth) {
        // True when support ends more than N months from now. Example: support ends in 40 months.
        // With the 30-month limit, the shifted date is still 10 months ahead, so the license is
        // invalid; with Annual's 66 it is not.
        Calendar supportExpDate = Calendar.getInstance();
        supportExpDate.setTimeInMillis(supportExpiration);
        supportExpDate.add(Calendar.MONTH, -1 * maximalValidityInMonth);
        return supportExpDate.getTimeInMillis() - timeStamp > 0;
    }

    private boolean isAboutToExpire(long timeStamp) {
        // Half-open window [aboutToExpiration, exactExpiration). When the two are equal, as for an
        // Evaluation license without a parent date, this is never true.
        return timeStamp < exactExpiration && timeStamp >= aboutToExpiration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        License license = (License) o;
        // Derived timestamps are not compared. They follow from the fields, the build date and the
        // default time zone.
        return fields.equals(license.fields) && restrictions.equals(license.restrictions) && Objects.equals(signature
                , license.signature);
    }

    @Override
    public int hashCode() {
        int result = fields.hashCode();
        result = 31 * result + restrictions.hashCode();
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }

    /**
     * Compares the license to another one for sorting according to the
     * support expiration time.
     *
     * @param o license to be compared to
     * @return -1, 1, or 0 according to whether it expires before, after, or equals to this license
     */
    @Override
    public int compareTo(License o) {
        // Orders by support expiration only, so distinct licenses with the same support date
        // compare as 0. This is coarser than equals.
        Date otherExpTime = getSupportExpirationAsDate(o);
        Date expTime = getSupportExpirationAsDate(this);
        return expTime.compareTo(otherExpTime);
    }

    /**
     * Returns the support expiration date of the license. If it is never, than a
     * far away date is returned.
     *
     * @return the support expiration date of the license
     */
    public static Date getSupportExpirationAsDate(License o) {
        String date = o.getSupportExpirationDate();
        // A null support date throws NullPointerException here. "Never" maps to a fixed far-future
        // day, so such licenses sort after any earlier date.
        if (date.equalsIgnoreCase(NEVER_EXPIRES)) {
            date = "3000-12-31";
        }
        SimpleDateFormat sdf = getDateFormat();
        try {
            Date expTime = sdf.parse(date);
            return expTime;
        } catch (ParseException e) {
            // An unparsable date surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the expiration time of the license if the state is valid or about to expire.
     * Otherwise it returns -1.
     *
     * @return the expiration time of the license if the state is valid or about to expire.
     */
    public long getExpirationTime() {
        // -1 marks a license that cannot be used. A Never expiration yields Long.MAX_VALUE.
        return switch (getValidationState()) {
            case VALID, ABOUT_TO_EXPIRE -> exactExpiration;
            case EXPIRED, INVALID -> -1;
        };
    }

    static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    private License(LicenseBuilder builder) {
        // The builder's maps are adopted, not copied. Further setters on the same builder change
        // this license's fields, while the timestamps computed below stay as they were.
        fields = builder.fields;
        restrictions = builder.restrictions;
        signature = builder.signature;

        SimpleDateFormat sdf = getDateFormat();

        Calendar expDate = Calendar.getInstance();
        Calendar parentExpDate = Calendar.getInstance();
        Calendar supportExpDate = Calendar.getInstance();

        try {
            // A missing expiration or support expiration field throws NullPointerException, which
            // the catch below does not wrap.
            if (getExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                expDate.setTime(new Date(Long.MAX_VALUE));
                exactExpiration = Long.MAX_VALUE;
            } else {
                // The date is inclusive: exactExpiration is midnight at the start of the following
                // day in the default time zone, so the named day is still valid. Support
                // expiration is handled the same way.
                expDate.setTime(sdf.parse(getExpirationDate()));
                expDate.add(Calendar.DATE, 1);
                exactExpiration = expDate.getTimeInMillis();
            }

            if (getSupportExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                supportExpDate.setTime(new Date(Long.MAX_VALUE));
            } else {
                supportExpDate.setTime(sdf.parse(getSupportExpirationDate()));
                supportExpDate.add(Calendar.DATE, 1);
            }

            // Optional field. Unlike the other two dates, it is not moved forward one day.
            if (getFieldNames().contains(PARENT_EXPIRATION_DATE)) {
                if (getParentExpirationDate().equalsIgnoreCase(NEVER_EXPIRES)) {
                    parentExpDate.setTime(new Date(Long.MAX_VALUE));
                } else {
                    parentExpDate.setTime(sdf.parse(getParentExpirationDate()));
                }
            } else {
                // This is the same Calendar object as expDate, not a copy. exactExpiration was
                // already taken, so the shift below changes only aboutToExpiration.
                parentExpDate = expDate;
            }
        } catch (ParseException e) {
            generalLogger.log(System.Logger.Level.INFO, "License can not be parsed.", e);
            throw new IllegalStateException("License can not be parsed", e);
        }
        supportExpiration = supportExpDate.getTimeInMillis();
        // Non-evaluation licenses start warning 30 days before the parent date, or before the day
        // after expiration when no parent date exists. Evaluation licenses start warning at that
        // point itself.
        if (!LICENSE_TERM_EVALUATION.equals(getLicenseTerm())) {
            parentExpDate.add(Calendar.DATE, -1 * GENERAL_MAXIMAL_VALIDITY_IN_MONTH);
        }
        aboutToExpiration = parentExpDate.getTimeInMillis();
        Calendar buildDate = Calendar.getInstance();
        // The running software's build time; isExpired compares it with supportExpiration.
        buildDate.setTime(VersionInfo.getBuildTimestamp());
        buildDateInMillis = buildDate.getTimeInMillis();
    }

    public static SimpleDateFormat getDateFormat() {
        // A new instance is made on each call because SimpleDateFormat is not thread-safe. The
        // fixed locale keeps parsing independent of the default locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    static class LicenseBuilder {
        private final Map<String, String> fields = new HashMap<>();
        private final Map<String, String> restrictions = new HashMap<>();
        private String signature;

        private LicenseBuilder() {
        }

        /**
         * Fails unless Expiration Date and Support Expiration Date are "Never" or yyyy-MM-dd. A
         * missing License Term only fails later, in the validation checks.
         */
        License build() {
            return new License(this);
        }

        /**
         * Setting the same name again overwrites the earlier value.
         */
        LicenseBuilder setField(String name, String value) {
            fields.put(name, value);
            return this;
        }

        LicenseBuilder setSoftware(String software) {
            return setField(SOFTWARE, software);
        }

        LicenseBuilder setLicenseTerm(String licenseTerm) {
            return setField(LICENSE_TERM, licenseTerm);
        }

        LicenseBuilder setLicensee(String licensee) {
            return setField(LICENSEE, licensee);
        }

        LicenseBuilder setLicensedUnitCount(String licensedUnitCount) {
            return setField(LICENSED_UNIT_COUNT, licensedUnitCount);
        }

        LicenseBuilder setExpirationDate(String expirationDate) {
            return setField(EXPIRATION_DATE, expirationDate);
        }

        LicenseBuilder setSupportExpirationDate(String supportExpirationDate) {
            return setField(SUPPORT_EXPIRATION_DATE, supportExpirationDate);
        }

        LicenseBuilder setParentExpirationDate(String parentExpirationDate) {
            return setField(PARENT_EXPIRATION_DATE, parentExpirationDate);
        }

        LicenseBuilder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        LicenseBuilder setRestriction(String name, String value) {
            restrictions.put(name, value);
            return this;
        }
    }
}
