/*
 * Maps product package names to the full set of license names each package grants, with
 * getImplicatedLicenses as the lookup. The static lists and sets are the building blocks. The
 * private definition methods combine them into larger, nested bundles, and union merges them while
 * dropping duplicates. All of these feed the LICENSE_PACKAGES map during class initialization. The
 * lists must stay declared above LICENSE_PACKAGES, since static fields initialize in textual order
 * and the definition methods read them while the map is built.
 */
package beldetia.license;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static data and a lookup; the constructor throws so that no instance is ever created,
 * even through reflection.
 */
final class LicensePackages {

    private LicensePackages() {
        throw new IllegalAccessError();
    }

    //region ----- JC / JC4O bundles -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    static final List<String> JCHEM_FOR_OFFICE_LITE_TECHNICAL_LICENSES = List.of(
        "Marvin Beans",
        "BeldeTia .NET API"
    );

    /**
     * Names "JChem for Office Lite" itself, so a full JC4O license also grants the Lite package
     * name.
     */
    static final List<String> JCHEM_FOR_OFFICE_TECHNICAL_LICENSES = List.of(
        "Marvin Beans",
        "BeldeTia .NET API",
        "JChem for Office Lite",
        "Structure Search",
        "MCES"
    );

    /**
     * Added on top of the full JC4O licenses when the basic bundle is built, not used alone.
     */
    static final List<String> JCHEM_FOR_OFFICE_BASIC_BUNDLE_TECHNICAL_LICENSES = List.of(
        "Name to Structure",
        "Structure to Name",
        "Elemental Analyser Plugin",
        "Topological Polar Surface Area Plugin"
    );

    /**
     * Extends the basic bundle; getJChemForOfficeStructuralBundleTechnicalLicenses also adds
     * STRUCTURAL_CALCULATIONS_IMPLICATIONS, because "Structural Calculations" here is itself a
     * package.
     */
    static final List<String> JCHEM_FOR_OFFICE_STRUCTURAL_BUNDLE_TECHNICAL_LICENSES = List.of(
        "Structural Calculations",
        "Isomers Plugin Group",
        "Structure Checker"
    );

    static final List<String> JCHEM_FOR_OFFICE_MEDICINAL_CHEMISTRY_BUNDLE_TECHNICAL_LICENSES = List.of(
        "Protonation Plugin Group",
        "Partitioning Plugin Group"
    );

    static final List<String> JCHEM_FOR_OFFICE_DISCOVERY_BUNDLE_TECHNICAL_LICENSES = List.of(
        "Solubility Plugin",
        "Synthesizer",
        "Standardizer",
        "Reactor"
    );

    /**
     * Used with the full JC4O licenses to define the "Chemistry for Office" map entry.
     */
    static final List<String> CHEMISTRY_FOR_OFFICE_BUNDLE_TECHNICAL_LICENSES = List.of(
        "Structure Checker",
        "Name to Structure",
        "Structure to Name",
        "Structural Calculations",
        "Isomers Plugin Group",
        "Protonation Plugin Group",
        "Partitioning Plugin Group",
        "Solubility Plugin",
        "Elemental Analyser Plugin",
        "ADMET Plugin Group"
    );

    //endregion

    static final List<String> JCHEM_BASE_LICENSES = List.of(
        "JChem Base",
        "Structure Search",
        "Automapper",
        "MCES",
        "Marvin Beans"
    );

    /**
     * Combined with JCHEM_BASE_LICENSES and "Instant JChem" to give 5 + 1 + 12 = 18 distinct names
     * for the IJC structural bundle.
     */
    static final List<String> IJC_STRUCTURAL_LICENSES = List.of(
        "Elemental Analyser Plugin",
        "Standardizer",
        "Instant JChem VIZ",
        "Isomers Plugin Group",
        "Structural Calculations",
        "Protonation Plugin Group",
        "Partitioning Plugin Group",
        "Plexus Connect",
        "HBDA Plugin",
        "Structure to Name",
        "Name to Structure",
        "Geometry Plugin Group"
    );

    static final List<String> IJC_MEDICINAL_CHEMISTRY_LICENSES = List.of(
        "Solubility Plugin",
        "ADMET Plugin Group"
    );

    /**
     * The IJC bundles nest: medicinal chemistry adds 2 names to the 18, giving 20, and
     * computational chemistry adds these 3, giving 23.
     */
    static final List<String> IJC_COMPUTATIONAL_CHEMISTRY_LICENSES = List.of(
        "Reactor",
        "Markush Enumeration Plugin",
        "Markush Search"
    );

    //region ----- Marvin packages ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final Set<String> MARVIN_ESSENTIAL_LICENSES = Set.of(
        "Name to Structure",
        "Structure to Name",
        "Elemental Analyser Plugin",
        "MCES",
        "Structure Search"
    );

    /**
     * Built by union, so the result is unmodifiable and duplicates collapse; the 5 essential plus
     * 7 new names give 12.
     */
    private static final Set<String> MARVIN_ADVANCED_LICENSES = LicensePackages.union(Set.copyOf(MARVIN_ESSENTIAL_LICENSES), Set.of(
        "Markush Enumeration Plugin",
        "Structural Calculations",
        "Isomers Plugin Group",
        "Protonation Plugin Group",
        "Partitioning Plugin Group",
        "Solubility Plugin",
        "Structure Checker"
    ));

    /**
     * Adds two names to the advanced set, giving 14.
     */
    private static final Set<String> MARVIN_ELITE_LICENSES = LicensePackages.union(Set.copyOf(MARVIN_ADVANCED_LICENSES), Set.of(
        "NMR Predictor",
        "Fragmenter"
    ));

    /**
     * Has the same contents as the elite set; a change to elite therefore changes promotion and
     * pro as well.
     */
    private static final Set<String> MARVIN_PROMOTION_LICENSES = Set.copyOf(MARVIN_ELITE_LICENSES);

    private static final Set<String> MARVIN_PRO_LICENSES = Set.copyOf(MARVIN_PROMOTION_LICENSES);

    //endregion

    //region ----- implication logic -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static final List<String> STRUCTURAL_CALCULATIONS_IMPLICATIONS = List.of(
            "Charge Plugin Group",
            "Conformation Plugin Group",
            "3D Alignment",
            "Geometry Plugin Group",
            "Huckel Analysis Plugin",
            "Refractivity Plugin",
            "HBDA Plugin",
            "Structural Frameworks Plugin"
    );

    // package name -> licenses implied by that package
    public static final Map<String, Set<String>> LICENSE_PACKAGES = Map.ofEntries(
            // JC plugin packages
            Map.entry("Structural Calculations", Set.copyOf(STRUCTURAL_CALCULATIONS_IMPLICATIONS)),

            // JC4O packages
            Map.entry("JChem for Office Lite", getJChemForOfficeLiteTechnicalLicenses()),
            Map.entry("JChem for Office", getJChemForOfficeTechnicalLicenses()),
            Map.entry("JC4O Basic Bundle", getJChemForOfficeBasicBundleTechnicalLicenses()),
            Map.entry("JC4O Structural Bundle", getJChemForOfficeStructuralBundleTechnicalLicenses()),
            Map.entry("JC4O Medicinal Chemistry Bundle", getJChemForOfficeMedicinalChemistryBundleTechnicalLicenses()),
            Map.entry("JC4O Discovery Bundle", getJChemForOfficeDiscoveryBundleTechnicalLicenses()),

            // Marvin for Office packages
            Map.entry("Marvin Presenter Bundle", getMarvinPresenterBundleTechnicalLicenses()),
            Map.entry("Marvin for Office Bundle", getMarvinForOfficeBundleTechnicalLicenses()),
            Map.entry("Chemistry for Office", getChemistryOfficeBundleTechnicalLicenses()),

            // IJC packages
            Map.entry("IJC Structural Bundle", getIJCStructuralBundleLicenseDefinition()),
            Map.entry("IJC Medicinal Chemistry Bundle", getIJCMedicinalChemistryBundleLicenseDefinition()),
            Map.entry("IJC Computational Chemistry Bundle", getIJCComputationalChemistryBundleLicenseDefinition()),

            // Marvin packages
            Map.entry("Marvin Pro", MARVIN_PRO_LICENSES),
            Map.entry("Marvin Essential", MARVIN_ESSENTIAL_LICENSES),
            Map.entry("Marvin Advanced", MARVIN_ADVANCED_LICENSES),
            Map.entry("Marvin Elite", MARVIN_ELITE_LICENSES),
            Map.entry("Marvin Promotion", MARVIN_PROMOTION_LICENSES)
    );

    // returns the implicated licenses or an empty set
    public static Set<String> getImplicatedLicenses(String product) {
        // Unknown names give an empty, immutable set rather than null. Because the map comes from
        // Map.ofEntries, a null product throws NullPointerException.
        return LICENSE_PACKAGES.getOrDefault(product, Set.of());
    }

    //endregion

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    // ----- Package definitions --------------------------------------------------------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------------------

    private static Set<String> getIJCStructuralBundleLicenseDefinition() {
        // Duplicate names across the three collections are merged into one by union.
        return LicensePackages.union(JCHEM_BASE_LICENSES, Set.of("Instant JChem"), IJC_STRUCTURAL_LICENSES);
    }

    private static Set<String> getIJCMedicinalChemistryBundleLicenseDefinition() {
        return LicensePackages.union(getIJCStructuralBundleLicenseDefinition(), IJC_MEDICINAL_CHEMISTRY_LICENSES);
    }

    private static Set<String> getIJCComputationalChemistryBundleLicenseDefinition() {
        return LicensePackages.union(getIJCMedicinalChemistryBundleLicenseDefinition(), IJC_COMPUTATIONAL_CHEMISTRY_LICENSES);
    }

    private static Set<String> getJChemForOfficeLiteTechnicalLicenses() {
        // Yields the two Lite technical names plus the package name, 3 in all; the Marvin
        // Presenter bundle builds on this.
        return LicensePackages.union(JCHEM_FOR_OFFICE_LITE_TECHNICAL_LICENSES, Set.of("JChem for Office Lite"));
    }

    private static Set<String> getJChemForOfficeTechnicalLicenses() {
        // Adds the product names "JChem for Office" and "JChem for Excel" to the 5 technical
        // names, giving 7; the basic, Marvin for Office and Chemistry for Office definitions all
        // start from this set.
        return LicensePackages.union(JCHEM_FOR_OFFICE_TECHNICAL_LICENSES, Set.of("JChem for Office", "JChem for Excel"));
    }

    private static Set<String> getJChemForOfficeBasicBundleTechnicalLicenses() {
        // 7 full JC4O names plus the bundle name plus 4 bundle licenses gives 12.
        return LicensePackages.union(getJChemForOfficeTechnicalLicenses(), Set.of("JC4O Basic Bundle"), JCHEM_FOR_OFFICE_BASIC_BUNDLE_TECHNICAL_LICENSES);
    }

    private static Set<String> getJChemForOfficeStructuralBundleTechnicalLicenses() {
        // Copies into a mutable set so the extra names can be added; each call rebuilds the whole
        // chain below it.
        HashSet<String> implicated = new HashSet<>(getJChemForOfficeBasicBundleTechnicalLicenses());
        implicated.add("JC4O Structural Bundle");
        implicated.addAll(JCHEM_FOR_OFFICE_STRUCTURAL_BUNDLE_TECHNICAL_LICENSES);
        // Expands "Structural Calculations" here, because the map lookup does not resolve one
        // package inside another. This brings the total to 12 + 1 + 3 + 8 = 24.
        implicated.addAll(STRUCTURAL_CALCULATIONS_IMPLICATIONS);
        return implicated;
    }

    private static Set<String> getJChemForOfficeMedicinalChemistryBundleTechnicalLicenses() {
        // Builds on the structural bundle's 24 names, adding the bundle name and 2 plugin groups
        // for 27.
        HashSet<String> implicated = new HashSet<>(getJChemForOfficeStructuralBundleTechnicalLicenses());

        implicated.add("JC4O Medicinal Chemistry Bundle");
        implicated.addAll(JCHEM_FOR_OFFICE_MEDICINAL_CHEMISTRY_BUNDLE_TECHNICAL_LICENSES);

        return implicated;
    }

    private static Set<String> getJChemForOfficeDiscoveryBundleTechnicalLicenses() {
        HashSet<String> implicated = new HashSet<>(getJChemForOfficeMedicinalChemistryBundleTechnicalLicenses());

        implicated.add("JC4O Discovery Bundle");
        implicated.addAll(JCHEM_FOR_OFFICE_DISCOVERY_BUNDLE_TECHNICAL_LICENSES);
        // Also grants every name in LicenseGlobals.PLUGINS on top of the medicinal chemistry
        // bundle.
        implicated.addAll(LicenseGlobals.PLUGINS);

        return implicated;
    }

    private static Set<String> getMarvinPresenterBundleTechnicalLicenses() {
        // The 3 Lite names plus the bundle name give 4.
        return LicensePackages.union(getJChemForOfficeLiteTechnicalLicenses(), Set.of("Marvin Presenter Bundle"));
    }

    private static Set<String> getMarvinForOfficeBundleTechnicalLicenses() {
        return LicensePackages.union(getJChemForOfficeTechnicalLicenses(), Set.of("Marvin for Office Bundle"));
    }

    private static Set<String> getChemistryOfficeBundleTechnicalLicenses() {
        // Starts from the 7 full JC4O names, then adds "Marvin for Office Bundle" and the 10
        // Chemistry for Office licenses, 18 names in all.
        return LicensePackages.union(
                getJChemForOfficeTechnicalLicenses(),
                Set.of("Marvin for Office Bundle"),
                CHEMISTRY_FOR_OFFICE_BUNDLE_TECHNICAL_LICENSES);
    }

    @SafeVarargs
    private static <T> Set<T> union(Collection<T>... collections) {
        // Flattens all inputs into one unmodifiable set, so repeated names collapse. A null
        // collection or null element throws NullPointerException, which during class
        // initialization would make the class fail to load.
        return Arrays.stream(collections)
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableSet());
    }
}
