/*
 * Collects license names as public string constants grouped by family, plus two package-private
 * unmodifiable lists, PLUGINS and PRODUCTS, that each pick a subset of those names in an order of
 * their own. Every constant is initialized from a literal, so it is a compile-time constant: it is
 * set before the lists are built during static initialization. Classes that use one carry the
 * literal itself, so a changed value reaches them only when they are rebuilt. The class holds no
 * other state, and nothing in it changes after initialization. A name may sit in one list, in
 * both, or in neither, and several groups below are in neither and exist only as public constants.
 */
package beldetia.license;

import java.util.List;

/**
 * Centralizes various string constants for license-related purposes.
 */
public class LicenseGlobals {

    /**
     * The class has no other constructor, so outside code cannot create an instance; every member
     * is static, and nothing depends on an object of this class.
     */
    private LicenseGlobals() {}

    //Applets & visualizers
    public static final String MARVIN_APPLETS = "Marvin Applets";
    /**
     * MARVIN_BEANS and MARVIN_LIVE are both in PRODUCTS, though MARVIN_LIVE is placed there much
     * later, after PLEXUS; MARVIN_JS and BIOEDDIE are in neither list and are reachable only as
     * public constants.
     */
    public static final String MARVIN_BEANS = "Marvin Beans";
    public static final String MARVIN_LIVE = "Marvin Live";
    public static final String MARVIN_JS = "Marvin for JavaScript";
    public static final String BIOEDDIE = "Biomolecule Editor";

    //Instant JChem
    public static final String INSTANT_JCHEM = "Instant JChem";
    /**
     * These three and INSTANT_JCHEM are in PRODUCTS in the same order as declared here.
     */
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    public static final String INSTANT_JCHEM_SERVER = "Instant JChem Server";
    public static final String INSTANT_JCHEM_PIVOTING = "Instant JChem Pivoting";

    //Database components & tools
    public static final String JCHEM = "JChem Base";
    public static final String CARTRIDGE = "JChem Cartridge";
    /**
     * In PRODUCTS this value comes after MARVIN_LIVE rather than next to CARTRIDGE, so code that
     * relies on list position must not assume the grouping used in this file.
     */
    public static final String POSTGRES_CARTRIDGE = "Postgres Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    /**
     * In PRODUCTS the two MARKUSH_ constants come before these two, the reverse of their order
     * here.
     */
    public static final String CHEM_CURATOR_COMPOUND = "ChemCurator Compound";
    public static final String CHEM_CURATOR_FULL = "ChemCurator Full";
    public static final String MARKUSH_EDITOR = "Markush Editor";
    public static final String MARKUSH_SEARCH = "Markush Search";

    //Name to Structure
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";

    //Office components
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String JCHEM_FOR_OFFICE = "JChem for Office";

    //API & web services components
    public static final String BELDETIA_NET_API = "BeldeTia .NET API";
    /**
     * Neither this value nor BELDETIA_NET_API is in PRODUCTS or PLUGINS, while CALCULATIONS_PACK
     * and SOAP are in PRODUCTS.
     */
    public static final String JCHEM_FOR_OFFICE_JAVA_API = "JChem for Office Java API";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    /**
     * The stored text differs from the identifier; any comparison, including List.contains, uses
     * this exact, case-sensitive string and not the field name.
     */
    public static final String SOAP = "Web Services Server";

    //Sharepoint components
    public static final String JCHEM_FOR_SHAREPOINT = "JChem for SharePoint";
    public static final String JCHEM_FOR_SHAREPOINT_SEARCH = "JChem for SharePoint Search";

    //Chem locator
    public static final String CHEMLOCATOR_PERSONAL = "ChemLocator Personal";
    /**
     * Both of these names are left out of the two lists.
     */
    public static final String CHEMLOCATOR_SERVER = "ChemLocator Server";

    //Structure checker
    public static final String STRUCTURE_CHECKER = "Structure Checker";

    //3D functionalities
    public static final String ALIGNMENT = "3D Alignment";
    public static final String SCREEN_3D = "3D Screen";

    //Similarity
    public static final String MCES = "MCES";

    //Descriptors
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    /**
     * Both descriptor names are in PRODUCTS, while MCES above is in neither list.
     */
    public static final String ECFP_FCFP = "ECFP/FCFP";

    //Registration system
    public static final String REGISTRATION_SYSTEM = "Registration System";

    //Other features
    public static final String AUTOMAPPER = "Automapper";
    /**
     * Only this constant from its group is in PRODUCTS; the other values here, including the four
     * PLEXUS_ sub-names, are in neither list.
     */
    public static final String PLEXUS = "Plexus";
    public static final String OVERLAP = "Overlap";
    public static final String MADFAST = "MadFast";
    public static final String PLEXUS_CONNECT = "Plexus Connect";
    public static final String PLEXUS_DESIGN = "Plexus Design";
    public static final String PLEXUS_ANALYSIS = "Plexus Analysis";
    public static final String PLEXUS_REGISTRATION = "Plexus Registration";
    public static final String BIOMOLECULE_TOOLKIT = "Biomolecule Toolkit";
    public static final String COMPLIANCE_CHECKER = "Compliance Checker";

    //Microservices
    public static final String JCHEM_MICROSERVICES = "JChem Microservices";
    /**
     * Every constant in this block is in PRODUCTS, but there they are sorted by identifier suffix,
     * not kept in this declaration order; JCHEM_MICROSERVICES_BASE, declared further down, is not
     * listed.
     */
    public static final String JCHEM_MICROSERVICES_STRUCTURE = "JChem Microservices Structure Manipulation";
    public static final String JCHEM_MICROSERVICES_IO = "JChem Microservices IO";
    public static final String JCHEM_MICROSERVICES_DB = "JChem Microservices DB";
    public static final String JCHEM_MICROSERVICES_CALC = "JChem Microservices Calculations";
    public static final String JCHEM_MICROSERVICES_STRUCTURE_CHECKER = "JChem Microservices Structure Checker";
    public static final String JCHEM_MICROSERVICES_REACTOR = "JChem Microservices Reactor";
    public static final String JCHEM_MICROSERVICES_REACTOR_DB = "JChem Microservices Reactor DB";
    public static final String JCHEM_MICROSERVICES_SEARCH = "JChem Microservices Stateless Search";
    public static final String JCHEM_MICROSERVICES_MARKUSH = "JChem Microservices Markush Enumeration";
    public static final String JCHEM_MICROSERVICES_MARKUSH_DB = "JChem Microservices Markush DB";
    public static final String JCHEM_MICROSERVICES_CHORAL = "JChem Microservices Choral";
    public static final String JCHEM_MICROSERVICES_JPC = "JChem Microservices JPC";

    //Choral
    public static final String JCHEM_CHORAL = "JChem Choral";

    //Neo4j
    public static final String JCHEM_NEO4J = "JChem Neo4j";

    //Pipeline Pilot Components
    public static final String PIPELINE_PILOT = "Pipeline Pilot Components";

    //JChem for Office Lite
    public static final String JCHEM_FOR_OFFICE_LITE = "JChem for Office Lite";

    //HTS Code Generator
    public static final String HTS_CODE_GENERATOR = "HTS Code Generator";

    //Python API
    public static final String PYTHON_API = "Python API";

    //Calculations & plugins
    public static final String MMP = "Matched Molecular Pairs";
    /**
     * This value and MMP above are in neither list, unlike the plugin names that follow it.
     */
    public static final String STRUCTURAL_CALCULATIONS = "Structural Calculations";
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String NMR = "NMR Predictor";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    public static final String STRUCTURE_TO_NAME = "Structure to Name";
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";
    /**
     * From here through MOLSEARCH, no value is in either list except FREE_PLUGIN,
     * ADMET_PLUGIN_GROUP and TRAINER_PLUGIN, which are in PLUGINS; PLUGINS.contains therefore
     * returns false for this value.
     */
    public static final String ELEMENTAL_ANALYSER_PLUGIN = "Elemental Analyser Plugin";
    public static final String TPSA_PLUGIN = "Topological Polar Surface Area Plugin";
    public static final String RESONANCE_PLUGIN = "Resonance Plugin";
    public static final String FREE_PLUGIN = "Free Plugin";
    public static final String ADMET_PLUGIN_GROUP = "ADMET Plugin Group";
    public static final String TRAINER_PLUGIN = "Trainer Plugin";
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    public static final String SYNTHESIZER = "Synthesizer";
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    public static final String LIBRARY_MCS = "Library MCS";
    public static final String MOLSEARCH = "Structure Search";
    /**
     * The four JWS names close the PLUGINS list, in this order, and are not in PRODUCTS.
     */
    public static final String JWS_DB = "JWS DB";
    public static final String JWS_IO = "JWS IO";
    public static final String JWS_STRUCTURE = "JWS Structure manipulation";
    public static final String JWS_CALCULATIONS = "JWS Calculations";

    //JChem Pylon
    public static final String JCHEM_PYLON = "JChem Pylon";

    //Microservices base
    public static final String JCHEM_MICROSERVICES_BASE = "JChem Microservices Base";

    //Bundles
    public static final String JC4O_BASIC_BUNDLE = "JC4O Basic Bundle";
    /**
     * The four JC4O bundle names are in PRODUCTS in this order, while the three IJC bundle names
     * that follow are in neither list.
     */
    public static final String JC4O_STRUCTURAL_BUNDLE = "JC4O Structural Bundle";
    public static final String JC4O_MEDICINAL_CHEMISTRY_BUNDLE = "JC4O Medicinal Chemistry Bundle";
    public static final String JC4O_DISCOVERY_BUNDLE = "JC4O Discovery Bundle";
    public static final String IJC_STRUCTURAL_BUNDLE = "IJC Structural Bundle";
    public static final String IJC_MEDICINAL_CHEMISTRY_BUNDLE = "IJC Medicinal Chemistry Bundle";
    public static final String IJC_COMPUTATIONAL_CHEMISTRY_BUNDLE = "IJC Computational Chemistry Bundle";
    /**
     * In PRODUCTS this name comes after MARVIN_PROMOTION, not before MARVIN_ESSENTIAL as declared
     * here.
     */
    public static final String MARVIN_PRO = "Marvin Pro";
    public static final String MARVIN_ESSENTIAL = "Marvin Essential";
    public static final String MARVIN_ADVANCED = "Marvin Advanced";
    public static final String MARVIN_ELITE = "Marvin Elite";
    public static final String MARVIN_PROMOTION = "Marvin Promotion";
    /**
     * All four DESIGN_HUB values are in PRODUCTS; the variants contain a spaced hyphen, and
     * List.contains finds them only on an exact match of that text.
     */
    public static final String DESIGN_HUB = "Design Hub";
    public static final String DESIGN_HUB_ENTERPRISE = "Design Hub - Enterprise";
    public static final String DESIGN_HUB_ENTERPRISE_PLUS = "Design Hub - Enterprise Plus";
    public static final String DESIGN_HUB_SYNTHESIS_COLLABORATOR = "Design Hub - Synthesis Collaborator";
    public static final String MARVIN_PRESENTER_BUNDLE = "Marvin Presenter Bundle";
    public static final String MARVIN_FOR_OFFICE_BUNDLE = "Marvin for Office Bundle";
    /**
     * The stored value has no Bundle suffix even though the identifier has one, so a lookup by
     * text must use this literal.
     */
    public static final String CHEMISTRY_FOR_OFFICE_BUNDLE = "Chemistry for Office";

    /**
     * These are plugin names, and iteration follows this order rather than declaration order.
     * List.of makes the list unmodifiable, so add or remove throws UnsupportedOperationException.
     * It also throws NullPointerException for a null entry, which would fail initialization of the
     * whole class. Duplicates are accepted without complaint, so a repeated name is not caught
     * here. ALIGNMENT appears both in this list and in PRODUCTS. The field is package-private, so
     * only code in beldetia.license reads it.
     */
    static final List<String> PLUGINS = List.of(
            PROTONATION_PLUGIN_GROUP,
            PARTITIONING_PLUGIN_GROUP,
            CHARGE_PLUGIN_GROUP,
            NMR,
            ISOMERS_PLUGIN_GROUP,
            CONFORMATION_PLUGIN_GROUP,
            ALIGNMENT,
            GEOMETRY_PLUGIN_GROUP,
            HUCKEL_ANALYSIS_PLUGIN,
            REFRACTIVITY_PLUGIN,
            HBDA_PLUGIN,
            MARKUSH_ENUM_PLUGIN,
            SOLUBILITY_PLUGIN,
            STRUCTURE_TO_NAME,
            STRUCTURAL_FRAMEWORKS_PLUGIN,
            PREDICTOR_PLUGIN,
            FREE_PLUGIN,
            ADMET_PLUGIN_GROUP,
            TRAINER_PLUGIN,
            JWS_DB,
            JWS_IO,
            JWS_STRUCTURE,
            JWS_CALCULATIONS
    );

    /**
     * Like PLUGINS, this list is unmodifiable, rejects null entries, keeps the order written here
     * rather than the declaration order, and does not check for duplicates. List.contains compares
     * with String.equals, so a lookup is exact and case-sensitive, and passing null to contains
     * throws NullPointerException instead of returning false. The field is package-private, so
     * code outside beldetia.license reaches these names only through the public constants.
     */
    static final List<String> PRODUCTS = List.of(
            MARVIN_APPLETS,
            MARVIN_BEANS,
            INSTANT_JCHEM,
            INSTANT_JCHEM_VIZ,
            INSTANT_JCHEM_SERVER,
            INSTANT_JCHEM_PIVOTING,
            JCHEM,
            CARTRIDGE,
            STANDARDIZER,
            SCREEN,
            REACTOR,
            FRAGMENTER,
            JKLUSTOR,
            METABOLIZER,
            MARKUSH_EDITOR,
            MARKUSH_SEARCH,
            CHEM_CURATOR_COMPOUND,
            CHEM_CURATOR_FULL,
            NAME_TO_STRUCTURE,
            DOCUMENT_TO_STRUCTURE,
            JCHEM_FOR_EXCEL,
            JCHEM_FOR_OFFICE,
            CALCULATIONS_PACK,
            SOAP,
            JCHEM_FOR_SHAREPOINT,
            JCHEM_FOR_SHAREPOINT_SEARCH,
            STRUCTURE_CHECKER,
            ALIGNMENT,
            SCREEN_3D,
            MOLECULAR_DESCRIPTORS,
            ECFP_FCFP,
            REGISTRATION_SYSTEM,
            PLEXUS,
            MARVIN_LIVE,
            POSTGRES_CARTRIDGE,
            JCHEM_MICROSERVICES,
            JCHEM_MICROSERVICES_CALC,
            JCHEM_MICROSERVICES_CHORAL,
            JCHEM_MICROSERVICES_DB,
            JCHEM_MICROSERVICES_IO,
            JCHEM_MICROSERVICES_JPC,
            JCHEM_MICROSERVICES_MARKUSH,
            JCHEM_MICROSERVICES_MARKUSH_DB,
            JCHEM_MICROSERVICES_REACTOR,
            JCHEM_MICROSERVICES_REACTOR_DB,
            JCHEM_MICROSERVICES_SEARCH,
            JCHEM_MICROSERVICES_STRUCTURE,
            JCHEM_MICROSERVICES_STRUCTURE_CHECKER,
            JCHEM_CHORAL,
            JCHEM_NEO4J,
            PIPELINE_PILOT,
            JCHEM_FOR_OFFICE_LITE,
            HTS_CODE_GENERATOR,
            JC4O_BASIC_BUNDLE,
            JC4O_STRUCTURAL_BUNDLE,
            JC4O_MEDICINAL_CHEMISTRY_BUNDLE,
            JC4O_DISCOVERY_BUNDLE,
            MARVIN_ESSENTIAL,
            MARVIN_ADVANCED,
            MARVIN_ELITE,
            MARVIN_PROMOTION,
            MARVIN_PRO,
            MARVIN_PRESENTER_BUNDLE,
            MARVIN_FOR_OFFICE_BUNDLE,
            CHEMISTRY_FOR_OFFICE_BUNDLE,
            DESIGN_HUB,
            DESIGN_HUB_ENTERPRISE,
            DESIGN_HUB_ENTERPRISE_PLUS,
            DESIGN_HUB_SYNTHESIS_COLLABORATOR,
            PYTHON_API
    );
}
