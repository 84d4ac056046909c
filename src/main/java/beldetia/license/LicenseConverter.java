/*
 * Builds the license implication table: for each license name, which other license names it
 * grants, optionally limited to a comma-joined set of editions and to an environment (a fully
 * qualified class name or an environment identifier). The private constructor fills one mutable
 * map in two passes, free grants recorded under "Free Plugin" and then per-product rules, and
 * createRuleset converts the finished map into a Ruleset of ImplicationRule lists. Every rule goes
 * through the four-argument implication method, which turns the "$" environment and an empty
 * edition list into null and drops self-grants and grants of "Free Plugin". Bundle rules come from
 * nested helper calls that pass one license name down, so a larger bundle collects every grant of
 * the smaller bundles beneath it.
 */
package beldetia.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Only createRuleset can create an instance. Each instance is filled once by its constructor and
 * read once to build a Ruleset.
 */
final class LicenseConverter {
    /**
     * Environment identifiers that are not class names. They are stored as the environment part of
     * a rule key, so rules recorded under one of them stay in a list separate from rules under "$"
     * or under a class name.
     */
    private static final String CHEM_CURATOR_LICENSE_ENVIRONMENT = "ChemCuratorLicenseEnvironment";
    private static final String CHEM_LOCATOR_LICENSE_ENVIRONMENT = "ChemLocatorLicenseEnvironment";
    private static final String BELDETIA_GUI_LICENSE_ENVIRONMENT = "BeldetiaGuiLicenseEnvironment";
    private static final String COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT = "ComplianceCheckerLicenseEnvironment";
    private static final String COMPREG_LICENSE_ENVIRONMENT = "CompRegLicenseEnvironment";
    private static final String FREE_MARKUSH_ENUMERATION_FOR_INTERNAL_USE_LICENSE_ENVIRONMENT = "FreeMarkushEnumerationForInternalUseLicenseEnvironment";
    private static final String HTS_LICENSE_ENVIRONMENT = "HtsLicenseEnvironment";
    private static final String INSTANT_JCHEM_LICENSE_ENVIRONMENT = "InstantJChemLicenseEnvironment";
    private static final String JCHEM_CHORAL_LICENSE_ENIVRONMENT = "JChemChoralLicenseEnvironment";
    private static final String JCHEM_POSTGRES_CARTRIDGE_LICENSE_ENVIRONMENT = "JChemPostgresCartridgeLicenseEnvironment";
    private static final String JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT = "JChemForOfficeLicenseEnvironment";
    private static final String JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT = "JChemForSharePointLicenseEnvironment";
    private static final String JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT = "JwsMicroLicenseEnvironment";
    private static final String JCHEM_NEO4J_LICENSE_ENIVRONMENT = "JChemNeo4jLicenseEnvironment";
    private static final String JCHEM_ORACLE_CARTRIDGE_LICENSE_ENVIRONMENT = "JChemOracleCartridgeLicenseEnvironment";
    private static final String KNIME_LICENSE_ENVIRONMENT = "KNIMELicenseEnvironment";
    private static final String LICENSE_ENVIRONMENT_FOR_FREE_ISOMERS_INTERNAL_USAGE = "LicenseEnvironmentForFreeIsomersInternalUsage";
    private static final String MARKUSH_EDITOR_LICENSE_ENVIRONMENT = "MarkushEditorLicenseEnvironment";
    private static final String PLEXUS_SUITE_LICENSE_ENVIRONMENT = "Plexus Suite";
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOL_SEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";
    private static final String TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT = "TaylorAndFrancisPublicationLicenseEnvironment";
    private static final String TRAINER_PLUGIN_LICENSE_ENVIRONMENT = "TrainerPluginLicenseEnvironment";

    /**
     * Fully qualified class names used only as the environment part of rule keys. The strings are
     * compared as text and are never loaded as classes here.
     */
    private static final String REACTOR_CLASS = "beldetia.reaction.ReactorTask";
    private static final String ALIGNMENT_PLUGIN_CLASS = "beldetia.marvin.calculations.AlignmentPlugin";
    private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "com.beldetia.calculations.gui.display.AlignmentPluginDisplay";
    private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
    private static final String ALIGNMENTFORMSPACE_CLASS = "beldetia.marvin.space.gui.AlignmentForMSpace";
    private static final String ATOM_INDEX_LABELLER_CLASS = "beldetia.marvin.modules.AtomIndexLabeller";
    private static final String BBB_FUNCTION_CLASS = "beldetia.calculations.bbb.BBBFunction";
    private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";
    private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";
    private static final String CNS_MPO_FUNCTION_CLASS = "beldetia.calculations.cnsmpo.CnsMpoFunction";
    private static final String DIPOLE_CALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.dipole.DipoleCalculatorDisplay";
    private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
    private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";
    private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
    private static final String ELEMENTAL_ANALYSIS_FACTORY_CLASS = "com.beldetia.calculations.elemanal.factory.ElementalAnalysisFactory";
    private static final String EXPANSION_GRAPH_UTIL_CLASS = "beldetia.markush.graph.ExpansionGraphUtil";
    private static final String FRAGMENT_BASED_SOLUBILITY_CALCULATOR_CLASS = "com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator";
    private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
    private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
    private static final String HERG_PREDICTOR_CLASS = "com.beldetia.calculations.admet.Predictor";
    private static final String IUPAC_NUMBERING_GENERATOR_CLASS = "beldetia.naming.s2n.IupacNumberingGenerator";
    private static final String JCHEM_SEARCH_CLASS = "beldetia.jchem.db.JChemSearch";
    private static final String LIBRARYMCS_BACKEND_CLASS = "beldetia.clustering.jklustor.backend.LibraryMCS";
    private static final String LIBRARYMCS_CLASS = "beldetia.clustering.libmcs.LibraryMcs";
    private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
    private static final String MAJORMICROSPECIESACCESSORPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin";
    private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";
    private static final String MAP_ACTION_CLASS = "beldetia.standardizer.actions.MapAction";
    private static final String MAP_REACTION_ACTION_CLASS = "beldetia.standardizer.actions.MapReactionAction";
    private static final String MAP_REACTION_FIXER_CLASS = "beldetia.fixers.MapReactionFixer";
    private static final String MARKUSH_AROMATA_CLASS = "beldetia.enumeration.supergraph.MarkushAromata";
    private static final String MARVIN_STRING_TRANSFERABLE = "beldetia.marvin.modules.datatransfer.transferables.StringTransferable";
    private static final String MAX_CLIQUE_MCSBASED_MAPPER_MODULE_CLASS = "beldetia.automapper.MaxCliqueMCSBasedMapperModule";
    private static final String MDPARAMETERS_CLASS = "beldetia.descriptors.MDParameters";
    private static final String MOL_EDITOR_CLASS = "beldetia.marvin.sketch.MolEditor";
    private static final String MOL_SEARCH_CLASS = "beldetia.sss.search.MolSearch";
    private static final String MOL_SET_SEARCH_CLASS = "beldetia.jchem.base.search.MolSetSearch";
    private static final String MOLALIGNER_CLASS = "beldetia.marvin.alignment.MolAligner";
    private static final String MOLECULAR_FORMULAS_CLASS = "com.beldetia.calculations.elemanal.factory.MolecularFormulas";
    private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
    private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
    private static final String NAME_TO_STRUCTURE_CONVERT_CLASS = "beldetia.naming.n2s.SystematicConverter";
    private static final String NAMING_OSR_CLASS = "beldetia.naming.document.osr.Osr";
    private static final String NMR_CALCULATOR_CLASS = "beldetia.calculations.nmr.NMRCalculator";
    private static final String NMR_SPECTRUM_CLASS = "beldetia.calculations.nmr.NMRSpectrum";
    private static final String NMR_TAUTOMERCALCULATORDISPLAY_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay";
    private static final String NMRCALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.nmr.NMRCalculatorDisplay";
    private static final String NMRSOLVENT_DICTIONARY_CLASS = "beldetia.calculations.ui.nmr.solvents.NMRSolventDictionary";
    private static final String NORMALIZER_RULE_CLASS = "com.beldetia.zetor.plugins.rule.NormalizerRule";
    private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
    private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
    private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
    private static final String PMAPPER_CLASS = "beldetia.pharmacophore.PMapper";
    private static final String POPUPFORMSPACE_CLASS = "beldetia.marvin.space.gui.JMSpaceTreePopup";
    private static final String REACTANT_SEARCHER_CLASS = "com.beldetia.transformer.ReactantSearcher";
    private static final String REACTION_CLASS = "beldetia.reaction.Reaction";
    private static final String REACTIONSEARCH_CLASS = "beldetia.sss.search.ReactionSearch";
    private static final String RFGENERATOR_CLASS = "beldetia.descriptors.RFGenerator";
    private static final String MARKUSH_CHECKER_CLASS = "beldetia.enumeration.MarkushChecker";
    private static final String RGDECOMP_CLASS = "beldetia.sss.search.RGroupDecomposition";
    private static final String RING_ANALYZER_CLASS = "beldetia.calculations.RingAnalyzer";
    private static final String SEARCH_UTIL_CLASS = "beldetia.sss.search.SearchUtil";
    private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
    private static final String SMARTS_ENUMERATON_CLASS = "beldetia.marvin.io.formats.smiles.SmartsEnumeration";
    private static final String SOLUBILITY_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.calculation.SolubilityAction";
    private static final String SOLUBILITY_CALCULATOR_CLASS = "com.beldetia.calculations.solubility.SolubilityCalculator";
    private static final String SOLUBILITY_CALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.solubility.SolubilityCalculatorDisplay";
    private static final String STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.AbstractStandardizerAction";
    private static final String STRUCTURAL_FRAMEWORKS_PLUGIN_CLASS = "beldetia.marvin.calculations.StructuralFrameworksPlugin";
    private static final String SUBSTRUCTURE_CHECKER_CLASS = "beldetia.checkers.SubstructureChecker";
    private static final String TAUTOMER_CALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay";
    private static final String TAUTOMER_INFO_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerInfo";
    private static final String TAUTOMER_STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.actions.TautomerizeAction";
    private static final String TAUTOMERTABLE_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerTable";
    private static final String TRANSFORM_HANDLER_CLASS = "com.beldetia.transformer.TransformHandler";
    private static final String TRANSPORT_RECORD_TO_MOLECULE_RECORD_CLASS = "com.beldetia.jchem.indexing.server.config.TransportRecordToMoleculeRecord";
    private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
    private static final String ZETOR_SERVICE_CLASS = "com.beldetia.jchem.indexing.server.ZetorService";

    /**
     * Also class names used as environments. They are kept apart from the list above and are
     * referenced only by the Design Hub, MMP and Marvin tier rules.
     */
    private static final String MMP_CLASS = "com.beldetia.mmp.MmpFragmenter";
    private static final String DEFAULT_CHEMICAL_SERVICE_CLASS = "com.beldetia.marvin.service.DefaultChemicalService";

    /**
     * Marker for "no environment restriction". implication turns it into a null environment in the
     * key, and it is the only environment under which a license granting itself is dropped.
     */
    private static final String INPUT_ENV = "$";

    /**
     * License name to (editions, environment) key to granted names. For example, after
     * addMolsearchLicenseRules the entry for "Structure Search" is one key with null editions and
     * null environment, mapped to ["MCES", "Marvin Beans"]. Rules added later with the same
     * license and the same key append to that list instead of making a new one.
     */
    private final Map<String, Map<EditionAndEnvironment, List<String>>> implications = new HashMap<>();

    /**
     * The two passes write under different license keys: always uses only "Free Plugin", and no
     * product rule uses that name as its license. Their order therefore does not change the
     * result.
     */
    private LicenseConverter() {
        addAlwaysRules();
        addImplicationRules();
    }

    /**
     * Each call builds a fresh converter, so Rulesets from separate calls never share the
     * underlying maps.
     */
    static Ruleset createRuleset() {
        return new LicenseConverter().createRuleset0();
    }

    /**
     * The keys come from a map's entry set, so they are unique and Collectors.toMap cannot hit a
     * duplicate-key failure. Each license's inner map is flattened into its list of rules.
     */
    private Ruleset createRuleset0() {
        return new Ruleset(implications.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> toImplicationRules(e.getValue()))));
    }

    /**
     * Produces one ImplicationRule per distinct (editions, environment) key, carrying every name
     * recorded under that key in insertion order. The order of the rules themselves follows
     * HashMap iteration, not the order in which the rules were added, and the returned list is
     * unmodifiable.
     */
    private static List<Ruleset.ImplicationRule> toImplicationRules(Map<EditionAndEnvironment, List<String>> map) {
        return map.entrySet().stream()
                .map(e -> new Ruleset.ImplicationRule(e.getKey().inEditions(), e.getKey().inEnvironment(), e.getValue()))
                .toList();
    }

    /**
     * Each call here records that "Free Plugin", in the given environment, implies the target.
     * Repeated calls with the same environment append to a single list keyed by (null,
     * environment).
     */
    private void addAlwaysRules() {
        always(SOLUBILITY_CALCULATOR_DISPLAY_CLASS, "Solubility Plugin");
        always(NMRCALCULATOR_DISPLAY_CLASS, "NMR Predictor");
        always(NMRSOLVENT_DICTIONARY_CLASS, "NMR Predictor");
        always(TAUTOMER_INFO_CLASS, "NMR Predictor");
        always(TAUTOMER_CALCULATOR_DISPLAY_CLASS, "Isomers Plugin Group");
        always(DIPOLE_CALCULATOR_DISPLAY_CLASS, "Charge Plugin Group");
        always(ALIGNMENT_PLUGIN_CLASS, "MCES");
        // SKETCH_PANEL_CLASS receives every entry of LicenseGlobals.PLUGINS. VIEW_PANEL_CLASS
        // receives all of them except "Structure to Name", which is recorded for it explicitly in
        // the Structure to Name block below.
        for (String plugin : LicenseGlobals.PLUGINS) {
            always(SKETCH_PANEL_CLASS, plugin);
            if (!plugin.equals("Structure to Name")) {
                always(VIEW_PANEL_CLASS, plugin);
            }
        }
        // "Markush Enumeration Plugin" is granted to both panels outside the loop, so the panels
        // get it whatever LicenseGlobals.PLUGINS holds.
        always(SKETCH_PANEL_CLASS, "Markush Enumeration Plugin");
        always(VIEW_PANEL_CLASS, "Markush Enumeration Plugin");

        // Classes under which "Free Plugin" grants "Structure to Name". Each class becomes its own
        // environment key.
        always(SKETCH_PANEL_CLASS, "Structure to Name");
        always(MOL_EDITOR_CLASS, "Structure to Name");
        always(ATOM_INDEX_LABELLER_CLASS, "Structure to Name");
        always(VIEW_PANEL_CLASS, "Structure to Name");
        always(EDIT_MOLFILE_FRAME_CLASS, "Structure to Name");
        always(FREE_LOAD_SAVE_CLASS, "Structure to Name");
        always(ALIGNMENT_PLUGIN_DISPLAY_CLASS, "Structure to Name");
        always(MSPACE_PLUGIN_ALIGNMENT_CLASS, "Structure to Name");
        always(MARVIN_STRING_TRANSFERABLE, "Structure to Name");

        // The same pattern for "Name to Structure". SKETCH_PANEL_CLASS and
        // EDIT_MOLFILE_FRAME_CLASS appear in both blocks, so their key lists hold both naming
        // targets.
        always(SKETCH_PANEL_CLASS, "Name to Structure");
        always(PASTE_ACTION_CLASS, "Name to Structure");
        always(EDIT_MOLFILE_FRAME_CLASS, "Name to Structure");
        always(MOLECULE_VIEWER_CLASS, "Name to Structure");
        always(FREE_LOAD_SAVE_CLASS, "Name to Structure");
        always(DND_HANDLER_CLASS, "Name to Structure");

        always(ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, "Geometry Plugin Group");
        always(LOGP_PLUGIN_CLASS, "Isomers Plugin Group");
        always(GRAPHIC_SCENE_CLASS, "Charge Plugin Group");
        always(CHECKER_STATUSBAR_CLASS, "Structure Checker");
        always(EXPANSION_GRAPH_UTIL_CLASS, "Structure Checker");
        always(TAUTOMER_STANDARDIZER_ACTION_CLASS, "Isomers Plugin Group");
        always(TAUTOMERTABLE_CLASS, "Isomers Plugin Group");

        // One class may grant several targets. All BCUT_CLASS grants end up in a single list under
        // key (null, BCUT_CLASS): "HBDA Plugin", "Charge Plugin Group", "Isomers Plugin Group".
        always(BCUT_CLASS, "HBDA Plugin");
        always(BCUT_CLASS, "Charge Plugin Group");
        always(BCUT_CLASS, "Isomers Plugin Group");
        always(PHARMACOFORE_CLASS, "HBDA Plugin");
        always(PHARMACOFORE_CLASS, "Protonation Plugin Group");
        always(PHARMACOFORE_CLASS, "Charge Plugin Group");
        always(PHARMACOFORE_CLASS, "Standardizer");

        always(PMAPPER_CLASS, "HBDA Plugin");
        always(PMAPPER_CLASS, "Protonation Plugin Group");
        always(PMAPPER_CLASS, "Charge Plugin Group");
        always(PMAPPER_CLASS, "Standardizer");

        always(PKAPLUGIN_CLASS, "Isomers Plugin Group");
        always(MAJORMICROSPECIESPLUGIN_CLASS, "Isomers Plugin Group");
        always(MAJORMICROSPECIESACCESSORPLUGIN_CLASS, "Protonation Plugin Group");

        always(NAME_TO_STRUCTURE_CONVERT_CLASS, "Structure Checker");
        // An environment identifier rather than a class name is used as the environment here.
        // implication treats both kinds of string the same way.
        always(LICENSE_ENVIRONMENT_FOR_FREE_ISOMERS_INTERNAL_USAGE, "Isomers Plugin Group");

        always(SMARTS_ENUMERATON_CLASS, "Markush Enumeration Plugin");
        always(FREE_MARKUSH_ENUMERATION_FOR_INTERNAL_USE_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        always(STRUCTURE_SEARCH_FOR_INTERNAL_MOL_SEARCH_LICENSE_ENVIRONMENT, "Structure Search");

        always(MOLALIGNER_CLASS, "3D Alignment");
        // A class name written out in place, used for this single rule.
        String dockingForMSpaceClass = "beldetia.marvin.space.gui.DockingForMSpace";
        always(dockingForMSpaceClass, "3D Alignment");
        always(ALIGNMENTFORMSPACE_CLASS, "3D Alignment");
        always(POPUPFORMSPACE_CLASS, "Structure Checker");

        always(REACTIONSEARCH_CLASS, "Reactor");
        always(LIBRARYMCS_CLASS, "Standardizer");
        always(LIBRARYMCS_CLASS, "MCES");
        always(LIBRARYMCS_BACKEND_CLASS, "MCES");
        always(MARKUSH_AROMATA_CLASS, "Markush Enumeration Plugin");
        always(MARKUSH_CHECKER_CLASS, "Markush Enumeration Plugin");
        always(RGDECOMP_CLASS, "Structure Search");
        always(MAX_CLIQUE_MCSBASED_MAPPER_MODULE_CLASS, "MCES");
        always(REACTOR_CLASS, "Automapper");
        always(REACTION_CLASS, "Automapper");
        always(MAP_ACTION_CLASS, "Automapper");
        always(MAP_REACTION_ACTION_CLASS, "Automapper");
        always(MAP_REACTION_FIXER_CLASS, "Automapper");
        always(RFGENERATOR_CLASS, "Automapper");
        always(TRANSFORM_HANDLER_CLASS, "Automapper");
        always(SEARCH_UTIL_CLASS, "Automapper");
        always(SKETCH_PANEL_CLASS, "Automapper");
        always(VIEW_PANEL_CLASS, "Automapper");
        always(SUBSTRUCTURE_CHECKER_CLASS, "Structure Search");
        always(REACTANT_SEARCHER_CLASS, "Structure Search");
        always(MDPARAMETERS_CLASS, "Standardizer");

        always(STRUCTURAL_FRAMEWORKS_PLUGIN_CLASS, "MCES");
        always(RING_ANALYZER_CLASS, "Geometry Plugin Group");
        always(JCHEM_SEARCH_CLASS, "Structure Search");
        always(JCHEM_SEARCH_CLASS, "Markush Enumeration Plugin");
        always(MOL_SET_SEARCH_CLASS, "Structure Search");
        always(MOL_SET_SEARCH_CLASS, "Markush Enumeration Plugin");
        always(MOL_SEARCH_CLASS, "Markush Enumeration Plugin");
        always(NAMING_OSR_CLASS, "Structure Checker");

        //technical licenses
        always(TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT, "JChem Base");
        // The same environment can be granted by several calls. Here
        // TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT ends with ["JChem Base", "Marvin
        // Beans"] in one list.
        always(TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(JCHEM_ORACLE_CARTRIDGE_LICENSE_ENVIRONMENT, "JChem Base");
        always(BELDETIA_GUI_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "JChem Base");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "Structure Search");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "MCES");
        always(KNIME_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(FRAGMENT_BASED_SOLUBILITY_CALCULATOR_CLASS, "Structure Search");
        always(FRAGMENT_BASED_SOLUBILITY_CALCULATOR_CLASS, "Geometry Plugin Group");
        always(SOLUBILITY_CALCULATOR_CLASS, "Protonation Plugin Group");
        always(SOLUBILITY_ACTION_CLASS, "Solubility Plugin");
        always(ELEMENTAL_ANALYSIS_FACTORY_CLASS, "Markush Enumeration Plugin");
        always(MOLECULAR_FORMULAS_CLASS, "Markush Enumeration Plugin");
        // HERG_PREDICTOR_CLASS collects eleven targets across the following calls, all in a single
        // list under key (null, HERG_PREDICTOR_CLASS).
        always(HERG_PREDICTOR_CLASS, "Trainer Plugin");
        always(HERG_PREDICTOR_CLASS, "Partitioning Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Protonation Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Geometry Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Charge Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Solubility Plugin");
        always(HERG_PREDICTOR_CLASS, "HBDA Plugin");
        always(HERG_PREDICTOR_CLASS, "Huckel Analysis Plugin");
        always(HERG_PREDICTOR_CLASS, "ECFP/FCFP");
        always(HERG_PREDICTOR_CLASS, "Structure Search");
        always(HERG_PREDICTOR_CLASS, "Standardizer");
        always(CNS_MPO_FUNCTION_CLASS, "Partitioning Plugin Group");
        always(CNS_MPO_FUNCTION_CLASS, "Protonation Plugin Group");
        always(CNS_MPO_FUNCTION_CLASS, "HBDA Plugin");
        always(BBB_FUNCTION_CLASS, "Protonation Plugin Group");
        always(BBB_FUNCTION_CLASS, "Geometry Plugin Group");
        always(BBB_FUNCTION_CLASS, "HBDA Plugin");
    }

    /**
     * Each helper writes under the license names it is given. Helpers reached through more than
     * one path add to the same license entry, so call order decides only the order of names inside
     * a shared key's list.
     */
    private void addImplicationRules() {
        addScreenLicenseRules();
        // When the license is "Reactor", the helper's own rule "Reactor grants Reactor" under "$"
        // is dropped as a self-grant. Its edition-limited rules are kept.
        addReactorLicenseRules("Reactor");
        addJKlustorLicenseRules();
        addStandardizerLicenseRules();
        addFragmenterLicenseRules();
        // The same helper is reused with INSTANT_JCHEM_LICENSE_ENVIRONMENT by the IJC rules and
        // with the Plexus environment by the Plexus rules. Here the "$" environment gives a null
        // environment in the key.
        addJChemBaseLicenseRules("JChem Base", INPUT_ENV);
        addJChemCartridgeLicenseRules();
        addPostgresCartridgeLicenseRules();
        addMolsearchLicenseRules();
        addAlignmentLicenseRules();
        addIJCLicenseRules("Instant JChem");

        // The IJC bundles nest: each helper calls the next smaller one with its own license name.
        // The larger bundle therefore inherits the smaller bundle's grants under its own name.
        addIJCStructuralBundleLicenseRules("IJC Structural Bundle");
        addIJCMedicinalChemistryBundleLicenseRules("IJC Medicinal Chemistry Bundle");
        addIJCComputationalChemistryBundleLicenseRules();

        addJChemForExcelLicenseRules();
        addJChemForOfficeLicenseRules("JChem for Office");
        addJChemForOfficeLiteLicenseRules("JChem for Office Lite");
        addMarkushSearchLicenseRules();

        addStructuralCalculationsLicenseRules();
        addCalculationsPackLicenseRules();

        addJChemForSharePointLicenseRules();
        addJChemForSharePointSearchLicenseRules();
        addChemLocatorPersonalLicenseRules();
        addChemLocatorServerLicenseRules();
        addDocumentToStructureLicenseRules();
        addScreen3DLicenseRules();

        addECFP_FCFPLicenseRules();
        addMolecularDescriptorLicenseRules();

        addRegistrationSystemLicenseRules();
        addNMRLicenseRules();
        addMarkushEditorLicenseRules();
        addChemCuratorCompoundLicenseRules();
        addChemCuratorFullLicenseRules();
        addNameToStructureLicenseRules();
        addBiomoleculeToolkitLicenseRules();
        addPlexusConnectLicenseRules("Plexus Connect");
        addPlexusRegistrationLicenseRules();
        addPlexusDesignLicenseRules();
        addPlexusAnalysisLicenseRules();
        addMarvinJSLicenseRules();
        addOverlapLicenseRules();
        addComplianceCheckerLicenseRules();
        addJChemMicroservicesDbLicenseRules();
        addJChemMicroservicesMarkushLicenseRules();
        addJChemMicroservicesStructureCheckerLicenseRules();
        addJChemMicroservicesReactorLicenseRules();
        addChoralLicenseRules();
        addNeo4jLicenseRules();
        addHtsLicenseRules();

        // The JC4O bundles nest in the same way: Discovery, then Medicinal Chemistry, then
        // Structural, then Basic, then the JChem for Office helper.
        addJC4OBasicBundleLicenseRules("JC4O Basic Bundle");
        addJC4OStructuralBundleLicenseRules("JC4O Structural Bundle");
        addJC4OMedicinalBundleLicenseRules("JC4O Medicinal Chemistry Bundle");
        addJC4ODiscoveryBundleLicenseRules();
        addMarvinPresenterBundleLicenseRules();
        addMarvinForOfficeBundleLicenseRules();
        addChemistryForOfficeBundleLicenseRules();

        addMarvinProLicenseRules();

        addTrainerPluginLicenseRules();

        addDesignHubLicenseRules();
        addMmpLicenseRules();
    }

    /**
     * Grants "Automapper" to "Marvin for JavaScript" with no edition or environment limit.
     */
    private void addMarvinJSLicenseRules() {
        implication("Marvin for JavaScript", INPUT_ENV, "Automapper");
    }

    /**
     * The Compound edition gets only the common ChemCurator grants, without the extra "Markush
     * Editor" grant that the Full edition has.
     */
    private void addChemCuratorCompoundLicenseRules() {
        addChemCuratorCommonLicenseRules("ChemCurator Compound");
    }

    /**
     * Both calls use CHEM_CURATOR_LICENSE_ENVIRONMENT, so "ChemCurator Full" ends with one list of
     * eleven names: "Markush Editor" followed by the ten common ones.
     */
    private void addChemCuratorFullLicenseRules() {
        implication("ChemCurator Full", CHEM_CURATOR_LICENSE_ENVIRONMENT, "Markush Editor");
        addChemCuratorCommonLicenseRules("ChemCurator Full");
    }

    /**
     * Shared by both ChemCurator editions. Every grant is limited to the ChemCurator environment.
     */
    private void addChemCuratorCommonLicenseRules(String license) {
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Marvin Beans");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Structure Checker");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Structure Search");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Markush Search");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "MCES");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "HBDA Plugin");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Structure to Name");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Name to Structure");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Document to Structure");
    }

    private void addNameToStructureLicenseRules() {
        // The environment string is the same text as IUPAC_NUMBERING_GENERATOR_CLASS, so this
        // rule's key matches rules made with that constant.
        implication("Name to Structure", "beldetia.naming.s2n.IupacNumberingGenerator", "Structure to Name");
    }

    private void addScreen3DLicenseRules() {
        // Three grants with no environment limit, collected in one list under key (null, null).
        implication("3D Screen", INPUT_ENV, "3D Alignment");
        implication("3D Screen", INPUT_ENV, "MCES");
        implication("3D Screen", INPUT_ENV, "Geometry Plugin Group");
    }

    private void addScreenLicenseRules() {
        // "Screen" grants only "Optimize Metrics", with no limit.
        implication("Screen", INPUT_ENV, "Optimize Metrics");
    }

    /**
     * Shared by "Reactor", "Plexus Design" and "JChem Microservices Reactor". For "Reactor" the
     * first rule is a dropped self-grant. For the other two it records a plain grant of "Reactor".
     */
    private void addReactorLicenseRules(String license) {
        implication(license, INPUT_ENV, "Reactor");
        // Joined into the single edition string "Professional,Unspecified Edition". The following
        // rules therefore share that edition value, but they split into two keys by environment:
        // null for "Synthesizer" and REACTOR_CLASS for the rest.
        List<String> editions = List.of("Professional", "Unspecified Edition");
        implication(license, editions, INPUT_ENV, "Synthesizer");
        implication(license, editions, REACTOR_CLASS, "Standardizer");
        implication(license, editions, REACTOR_CLASS, "Structure Search");
        // Every calculator plugin is added to the edition-limited REACTOR_CLASS key, after
        // "Standardizer" and "Structure Search".
        for (String plugin : LicenseGlobals.PLUGINS) {
            implication(license, editions, REACTOR_CLASS, plugin);
        }
    }

    /**
     * The first two grants have no edition limit. The last three use the edition string "Standard"
     * and so form a separate key.
     */
    private void addJKlustorLicenseRules() {
        implication("JKlustor", INPUT_ENV, "Molecular Descriptors");
        implication("JKlustor", INPUT_ENV, "MCES");
        implication("JKlustor", List.of("Standard"), INPUT_ENV, "Pharmacophore Recognition");
        implication("JKlustor", List.of("Standard"), INPUT_ENV, "Library MCS");
        implication("JKlustor", List.of("Standard"), INPUT_ENV, "Structure Search");
    }

    /**
     * Two grants are limited to the standardizer action class. "Automapper" is granted with no
     * environment limit and so sits under a separate key.
     */
    private void addStandardizerLicenseRules() {
        implication("Standardizer", STANDARDIZER_ACTION_CLASS, "Structure Search");
        implication("Standardizer", STANDARDIZER_ACTION_CLASS, "Isomers Plugin Group");
        implication("Standardizer", INPUT_ENV, "Automapper");
    }

    /**
     * Each grant is limited to a different NMR class. NMR_TAUTOMERCALCULATORDISPLAY_CLASS holds
     * the same class name as TAUTOMER_CALCULATOR_DISPLAY_CLASS, which the free rules also use.
     */
    private void addNMRLicenseRules() {
        implication("NMR Predictor", NMR_CALCULATOR_CLASS, "Geometry Plugin Group");
        implication("NMR Predictor", NMR_SPECTRUM_CLASS, "Geometry Plugin Group");
        implication("NMR Predictor", NMR_TAUTOMERCALCULATORDISPLAY_CLASS, "Isomers Plugin Group");
    }

    /**
     * Unconditional grant of "Structure Search" to "Fragmenter".
     */
    private void addFragmenterLicenseRules() {
        implication("Fragmenter", INPUT_ENV, "Structure Search");
    }

    /**
     * Produces the entry used as the example for the implications field: one (null, null) key
     * holding "MCES" and "Marvin Beans".
     */
    private void addMolsearchLicenseRules() {
        implication("Structure Search", INPUT_ENV, "MCES");
        implication("Structure Search", INPUT_ENV, "Marvin Beans");
    }

    /**
     * Unconditional grants for "3D Alignment". The "3D Screen" rules list the same two targets and
     * add "3D Alignment" itself.
     */
    private void addAlignmentLicenseRules() {
        implication("3D Alignment", INPUT_ENV, "MCES");
        implication("3D Alignment", INPUT_ENV, "Geometry Plugin Group");
    }

    /**
     * Records one grant for each name in LicensePackages.JCHEM_BASE_LICENSES, all under the
     * environment passed in. A "$" environment yields a null environment in the key.
     */
    private void addJChemBaseLicenseRules(String license, String env) {
        LicensePackages.JCHEM_BASE_LICENSES.forEach(l -> implication(license, env, l));
    }

    /**
     * All five grants apply only in the CompReg environment.
     */
    private void addRegistrationSystemLicenseRules() {
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "JChem Base");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Standardizer");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Structure Checker");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Structure Search");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Isomers Plugin Group");
    }

    /**
     * Unconditional grants for "JChem Cartridge".
     */
    private void addJChemCartridgeLicenseRules() {
        implication("JChem Cartridge", INPUT_ENV, "Structure Search");
        implication("JChem Cartridge", INPUT_ENV, "Automapper");
        implication("JChem Cartridge", INPUT_ENV, "MCES");
    }

    /**
     * "Geometry Plugin Group" is limited to the Postgres cartridge environment. The Pylon grants
     * are given "$", so the "JChem Pylon" grant has no environment limit.
     */
    private void addPostgresCartridgeLicenseRules() {
        implication("Postgres Cartridge", JCHEM_POSTGRES_CARTRIDGE_LICENSE_ENVIRONMENT, "Geometry Plugin Group");
        grantPylonLicenses("Postgres Cartridge", INPUT_ENV);
    }

    /**
     * All four grants for "JChem for Excel" are limited to the JChem for Office environment.
     */
    private void addJChemForExcelLicenseRules() {
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Structure Search");
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "MCES");
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Marvin Beans");
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "BeldeTia .NET API");
    }

    /**
     * Shared by "JChem for Office", three bundles and the JC4O chain. With license "JChem for
     * Office", the first rule is a dropped self-grant and only "JChem for Excel" plus the
     * technical licenses are recorded.
     */
    private void addJChemForOfficeLicenseRules(String license) {
        implication(license, INPUT_ENV, "JChem for Office");
        implication(license, INPUT_ENV, "JChem for Excel");
        // Technical grants are limited to the JChem for Office environment, so they form a key
        // separate from the two unconditional grants above.
        LicensePackages.JCHEM_FOR_OFFICE_TECHNICAL_LICENSES
                .forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * With license "JC4O Basic Bundle" the first rule is a dropped self-grant. When a larger
     * bundle calls this helper with its own name, the same rule records a real grant of "JC4O
     * Basic Bundle".
     */
    private void addJC4OBasicBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "JC4O Basic Bundle");
        addJChemForOfficeLicenseRules(license);
        LicensePackages.JCHEM_FOR_OFFICE_BASIC_BUNDLE_TECHNICAL_LICENSES
                .forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Called as itself, this records "JC4O Basic Bundle" and everything from the basic helper and
     * the JChem for Office helper, all under "JC4O Structural Bundle". Its own name is dropped as
     * a self-grant.
     */
    private void addJC4OStructuralBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "JC4O Structural Bundle");
        addJC4OBasicBundleLicenseRules(license);
        LicensePackages.JCHEM_FOR_OFFICE_STRUCTURAL_BUNDLE_TECHNICAL_LICENSES
                .forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
        // Structural calculation grants are also limited to the JChem for Office environment, so
        // they join the same key list as the structural bundle's technical licenses.
        LicensePackages.STRUCTURAL_CALCULATIONS_IMPLICATIONS
                .forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Adds the medicinal chemistry technical licenses on top of everything the structural chain
     * records under this license name.
     */
    private void addJC4OMedicinalBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "JC4O Medicinal Chemistry Bundle");
        addJC4OStructuralBundleLicenseRules(license);
        LicensePackages.JCHEM_FOR_OFFICE_MEDICINAL_CHEMISTRY_BUNDLE_TECHNICAL_LICENSES
                .forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Unlike the smaller bundles, this method has no rule granting its own bundle name. It passes
     * "JC4O Discovery Bundle" down the chain, so the Medicinal, Structural and Basic bundle names
     * are all granted. It then adds reactor-style grants, including every plugin under
     * REACTOR_CLASS, without edition limits and without granting "Reactor".
     */
    private void addJC4ODiscoveryBundleLicenseRules() {
        addJC4OMedicinalBundleLicenseRules("JC4O Discovery Bundle");
        LicensePackages.JCHEM_FOR_OFFICE_DISCOVERY_BUNDLE_TECHNICAL_LICENSES
                .forEach(l -> implication("JC4O Discovery Bundle", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
        implication("JC4O Discovery Bundle", INPUT_ENV, "Synthesizer");
        implication("JC4O Discovery Bundle", REACTOR_CLASS, "Standardizer");
        implication("JC4O Discovery Bundle", REACTOR_CLASS, "Structure Search");
        addCalculatorPlugins("JC4O Discovery Bundle", REACTOR_CLASS);
    }

    /**
     * The Presenter bundle gets "Marvin Beans" plus the JChem for Office Lite rules under its own
     * name.
     */
    private void addMarvinPresenterBundleLicenseRules() {
        implication("Marvin Presenter Bundle", INPUT_ENV, "Marvin Beans");
        addJChemForOfficeLiteLicenseRules("Marvin Presenter Bundle");
    }

    /**
     * The same pattern as the Presenter bundle, but with the full JChem for Office rules.
     */
    private void addMarvinForOfficeBundleLicenseRules() {
        implication("Marvin for Office Bundle", INPUT_ENV, "Marvin Beans");
        addJChemForOfficeLicenseRules("Marvin for Office Bundle");
    }

    /**
     * Adds extra technical licenses on top of the full JChem for Office rules, all limited to the
     * JChem for Office environment.
     */
    private void addChemistryForOfficeBundleLicenseRules() {
        implication("Chemistry for Office", INPUT_ENV, "Marvin Beans");
        addJChemForOfficeLicenseRules("Chemistry for Office");
        LicensePackages.CHEMISTRY_FOR_OFFICE_BUNDLE_TECHNICAL_LICENSES
                .forEach(l -> implication("Chemistry for Office", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Shared by "JChem for Office Lite", the Presenter bundle and the upper Marvin tiers. With its
     * own name, the first rule is a dropped self-grant.
     */
    private void addJChemForOfficeLiteLicenseRules(String license) {
        implication(license, INPUT_ENV, "JChem for Office Lite");
        LicensePackages.JCHEM_FOR_OFFICE_LITE_TECHNICAL_LICENSES
                .forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * First records how the Marvin tiers grant each other, then each tier's package grants.
     */
    private void addMarvinProLicenseRules() {
        addMarvinGlobalImplications();

        addMarvinImplications("Marvin Essential");
        addMarvinImplications("Marvin Advanced");
        addMarvinImplications("Marvin Elite");
        addMarvinImplications("Marvin Promotion");
        addMarvinImplications("Marvin Pro");
    }

    /**
     * Each tier grants all lower tiers in the order Essential, Advanced, Elite, Promotion, Pro.
     * Elite and the tiers above it also get the JChem for Office Lite rules, while Essential and
     * Advanced do not.
     */
    private void addMarvinGlobalImplications() {
        implication("Marvin Advanced", INPUT_ENV, "Marvin Essential");
        implication("Marvin Elite", INPUT_ENV, "Marvin Essential");
        implication("Marvin Elite", INPUT_ENV, "Marvin Advanced");
        addJChemForOfficeLiteLicenseRules("Marvin Elite");
        implication("Marvin Promotion", INPUT_ENV, "Marvin Essential");
        implication("Marvin Promotion", INPUT_ENV, "Marvin Advanced");
        implication("Marvin Promotion", INPUT_ENV, "Marvin Elite");
        addJChemForOfficeLiteLicenseRules("Marvin Promotion");
        implication("Marvin Pro", INPUT_ENV, "Marvin Essential");
        implication("Marvin Pro", INPUT_ENV, "Marvin Advanced");
        implication("Marvin Pro", INPUT_ENV, "Marvin Elite");
        implication("Marvin Pro", INPUT_ENV, "Marvin Promotion");
        addJChemForOfficeLiteLicenseRules("Marvin Pro");
    }


    /**
     * Looks up the tier's package list in LicensePackages. Every resulting grant applies only in
     * DEFAULT_CHEMICAL_SERVICE_CLASS.
     */
    private void addMarvinImplications(String license) {
        LicensePackages.getImplicatedLicenses(license)
                .forEach(l -> implication(license, DEFAULT_CHEMICAL_SERVICE_CLASS, l));
    }

    /**
     * With license "Instant JChem", the first rule is a dropped self-grant. The JChem Base package
     * is then granted under INSTANT_JCHEM_LICENSE_ENVIRONMENT rather than unconditionally.
     */
    private void addIJCLicenseRules(String license) {
        implication(license, INPUT_ENV, "Instant JChem");
        addJChemBaseLicenseRules(license, INSTANT_JCHEM_LICENSE_ENVIRONMENT);
    }

    /**
     * Granted under its own name: "Instant JChem", the limited JChem Base package, and the
     * structural package with no environment limit.
     */
    private void addIJCStructuralBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "IJC Structural Bundle");
        addIJCLicenseRules(license);
        LicensePackages.IJC_STRUCTURAL_LICENSES
                .forEach(l -> implication(license, INPUT_ENV, l));
    }

    /**
     * Adds the medicinal chemistry package to everything the structural bundle helper records
     * under this license name.
     */
    private void addIJCMedicinalChemistryBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "IJC Medicinal Chemistry Bundle");
        addIJCStructuralBundleLicenseRules(license);
        LicensePackages.IJC_MEDICINAL_CHEMISTRY_LICENSES
                .forEach(l -> implication(license, INPUT_ENV, l));
    }

    private void addIJCComputationalChemistryBundleLicenseRules() {
        // The license grants itself under "$", so this rule is removed by the self-grant check.
        // The chained calls below still record "IJC Medicinal Chemistry Bundle" and "IJC
        // Structural Bundle" as grants.
        implication("IJC Computational Chemistry Bundle", INPUT_ENV, "IJC Computational Chemistry Bundle");
        addIJCMedicinalChemistryBundleLicenseRules("IJC Computational Chemistry Bundle");
        LicensePackages.IJC_COMPUTATIONAL_CHEMISTRY_LICENSES
                .forEach(l -> implication("IJC Computational Chemistry Bundle", INPUT_ENV, l));
    }

    /**
     * Unconditional grants for "Markush Search".
     */
    private void addMarkushSearchLicenseRules() {
        implication("Markush Search", INPUT_ENV, "Markush Enumeration Plugin");
        implication("Markush Search", INPUT_ENV, "Structure Search");
        implication("Markush Search", INPUT_ENV, "MCES");
    }

    /**
     * The package list comes from LicensePackages, and each entry becomes a grant with no
     * environment limit.
     */
    private void addStructuralCalculationsLicenseRules() {
        LicensePackages.getImplicatedLicenses("Structural Calculations")
                .forEach(l -> implication("Structural Calculations", INPUT_ENV, l));
    }

    /**
     * Both "Standardizer" and every calculator plugin are limited to the JChem for Office
     * environment, so they share one key list.
     */
    private void addCalculationsPackLicenseRules() {
        implication("Calculations Pack", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Standardizer");
        addCalculatorPlugins("Calculations Pack", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT);
    }

    /**
     * "ECFP/FCFP" grants every calculator plugin, but only under ECFP_CLASS.
     */
    private void addECFP_FCFPLicenseRules() {
        addCalculatorPlugins("ECFP/FCFP", ECFP_CLASS);
    }

    /**
     * Unconditional grants for "Molecular Descriptors".
     */
    private void addMolecularDescriptorLicenseRules() {
        implication("Molecular Descriptors", INPUT_ENV, "Pharmacophore Recognition");
        implication("Molecular Descriptors", INPUT_ENV, "Structure Search");
    }

    /**
     * Both grants apply only in the SharePoint environment.
     */
    private void addJChemForSharePointLicenseRules() {
        implication("JChem for SharePoint", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "Structure Search");
        implication("JChem for SharePoint", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "MCES");
    }

    /**
     * The same as the base SharePoint license, plus "JChem Base".
     */
    private void addJChemForSharePointSearchLicenseRules() {
        implication("JChem for SharePoint Search", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "Structure Search");
        implication("JChem for SharePoint Search", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "MCES");
        implication("JChem for SharePoint Search", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "JChem Base");
    }

    /**
     * The Personal and Server editions share the same grant list.
     */
    private void addChemLocatorPersonalLicenseRules() {
        addChemLocatorLicenses("ChemLocator Personal");
    }

    /**
     * Seven grants, all limited to the ChemLocator environment, so they end in one list.
     */
    private void addChemLocatorLicenses(String license) {
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Structure Search");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "MCES");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "JChem Base");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Document to Structure");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Name to Structure");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Structure to Name");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "JChem for Office Java API");
    }

    private void addChemLocatorServerLicenseRules() {
        addChemLocatorLicenses("ChemLocator Server");
    }

    /**
     * Unconditional grant of "Name to Structure" to "Document to Structure".
     */
    private void addDocumentToStructureLicenseRules() {
        implication("Document to Structure", INPUT_ENV, "Name to Structure");
    }

    /**
     * Nine grants, all limited to the Markush Editor environment.
     */
    private void addMarkushEditorLicenseRules() {
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Marvin Beans");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Structure Checker");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Structure Search");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Markush Search");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "MCES");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "HBDA Plugin");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Standardizer");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Structure to Name");
    }

    /**
     * Unconditional grants for "Biomolecule Toolkit".
     */
    private void addBiomoleculeToolkitLicenseRules() {
        implication("Biomolecule Toolkit", INPUT_ENV, "Marvin Applets");
        implication("Biomolecule Toolkit", INPUT_ENV, "JChem Base");
        implication("Biomolecule Toolkit", INPUT_ENV, "Structure Search");
    }

    /**
     * With license "Plexus Connect", the first rule is a dropped self-grant. The JChem Base
     * package is limited to the Plexus Suite environment.
     */
    private void addPlexusConnectLicenseRules(String license) {
        implication(license, INPUT_ENV, "Plexus Connect");
        implication(license, INPUT_ENV, "Instant JChem");
        addJChemBaseLicenseRules(license, PLEXUS_SUITE_LICENSE_ENVIRONMENT);
    }

    /**
     * "Plexus Registration" gets exactly the Plexus Connect set under its own name.
     */
    private void addPlexusRegistrationLicenseRules() {
        addPlexusConnectLicenseRules("Plexus Registration");
    }

    /**
     * The Plexus Connect set, then every calculator plugin in the Plexus environment, then
     * "Markush Enumeration Plugin", then the reactor rules. For this license those include a plain
     * grant of "Reactor".
     */
    private void addPlexusDesignLicenseRules() {
        addPlexusConnectLicenseRules("Plexus Design");
        addCalculatorPlugins("Plexus Design", PLEXUS_SUITE_LICENSE_ENVIRONMENT);
        implication("Plexus Design", "", "Markush Enumeration Plugin");
        addReactorLicenseRules("Plexus Design");
    }

    /**
     * The Plexus Connect set plus every plugin except "Markush Enumeration Plugin", limited to the
     * Plexus Suite environment.
     */
    private void addPlexusAnalysisLicenseRules() {
        addPlexusConnectLicenseRules("Plexus Analysis");
        for (String plugin : LicenseGlobals.PLUGINS) {
            if (!plugin.equals("Markush Enumeration Plugin")) {
                implication("Plexus Analysis", PLEXUS_SUITE_LICENSE_ENVIRONMENT, plugin);
            }
        }
    }

    /**
     * Unconditional grant of "MadFast" to "Overlap".
     */
    private void addOverlapLicenseRules() {
        implication("Overlap", INPUT_ENV, "MadFast");
    }

    /**
     * "ECFP/FCFP" is recorded first, then the shared set, all in the Compliance Checker
     * environment.
     */
    private void addComplianceCheckerLicenseRules() {
        implication("Compliance Checker", COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT, "ECFP/FCFP");
        grantCCRelatedLicenses("Compliance Checker", COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT);
    }

    /**
     * The license grants itself here, but the environment is not "$", so the self-grant check lets
     * the rule through and it is recorded.
     */
    private void addHtsLicenseRules() {
        implication("HTS Code Generator", HTS_LICENSE_ENVIRONMENT, "HTS Code Generator");
        implication("HTS Code Generator", HTS_LICENSE_ENVIRONMENT, "Structural Frameworks Plugin");
        grantCCRelatedLicenses("HTS Code Generator", HTS_LICENSE_ENVIRONMENT);
    }

    /**
     * Shared by Compliance Checker and HTS Code Generator. Every target is limited to the
     * environment given. The list keeps every call in order, including repeated names.
     */
    private void grantCCRelatedLicenses(String license, String environment) {
        implication(license, environment, "Standardizer");
        implication(license, environment, "Markush Enumeration Plugin");
        implication(license, environment, "Structure to Name");
        implication(license, environment, "Name to Structure");
        implication(license, environment, "Structure to Name");
        implication(license, environment, "Structure Search");
        implication(license, environment, "Markush Search");
        implication(license, environment, "Web Services Server");
        implication(license, environment, "Structure Checker");
        implication(license, environment, "JChem for Excel");
        implication(license, environment, "Marvin for JavaScript");
    }

    /**
     * "JChem Microservices Base" is unconditional. "Structure Search" and the Pylon grant are
     * limited to the microservices environment.
     */
    private void addJChemMicroservicesDbLicenseRules() {
        implication("JChem Microservices DB", INPUT_ENV, "JChem Microservices Base");
        implication("JChem Microservices DB", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "Structure Search");
        grantPylonLicenses("JChem Microservices DB", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);

    }

    /**
     * Base is unconditional. The two other grants are limited to the microservices environment.
     */
    private void addJChemMicroservicesMarkushLicenseRules() {
        implication("JChem Microservices Markush Enumeration", INPUT_ENV, "JChem Microservices Base");
        implication("JChem Microservices Markush Enumeration", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        implication("JChem Microservices Markush Enumeration", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "Structure Search");

    }

    /**
     * The first rule grants the license itself under "$" and is dropped. Base and "Structure
     * Checker" remain as unconditional grants.
     */
    private void addJChemMicroservicesStructureCheckerLicenseRules() {
        implication("JChem Microservices Structure Checker", INPUT_ENV, "JChem Microservices Structure Checker");
        implication("JChem Microservices Structure Checker", INPUT_ENV, "JChem Microservices Base");
        implication("JChem Microservices Structure Checker", INPUT_ENV, "Structure Checker");
    }

    /**
     * Base, then the reactor rules under this license's name. The first reactor rule records a
     * plain grant of "Reactor" because the names differ.
     */
    private void addJChemMicroservicesReactorLicenseRules() {
        implication("JChem Microservices Reactor", INPUT_ENV, "JChem Microservices Base");
        addReactorLicenseRules("JChem Microservices Reactor");
    }

    /**
     * The self-grant is kept because its environment is the Choral one, not "$".
     */
    private void addChoralLicenseRules() {
        implication("JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT, "JChem Choral");
        implication("JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT, "Geometry Plugin Group");
        grantPylonLicenses("JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT);
    }

    /**
     * Kept self-grant in the Neo4j environment, plus "JChem Microservices DB" and the Pylon
     * grants. Whether the rules recorded for "JChem Microservices DB" carry over depends on the
     * Ruleset, not on this map.
     */
    private void addNeo4jLicenseRules() {
        implication("JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT, "JChem Neo4j");
        implication("JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT, "JChem Microservices DB");
        grantPylonLicenses("JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT);
    }

    /**
     * All grants are limited to the Trainer Plugin environment: every calculator plugin first,
     * then five named products, in one list.
     */
    private void addTrainerPluginLicenseRules() {
        addCalculatorPlugins("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT);
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "ECFP/FCFP");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "Structure Search");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "MadFast");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "Standardizer");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "Marvin for JavaScript");
    }

    /**
     * Only "JChem Pylon" uses the environment passed in. The other three grants are always keyed
     * on fixed Pylon class names, whatever environment the caller gives.
     */
    private void grantPylonLicenses(String license, String env) {
        implication(license, env, "JChem Pylon");
        implication(license, NORMALIZER_RULE_CLASS, "Standardizer");
        implication(license, TRANSPORT_RECORD_TO_MOLECULE_RECORD_CLASS, "Standardizer");
        implication(license, ZETOR_SERVICE_CLASS, "Structure Search");
    }

    /**
     * Both Design Hub tiers get the same rules: MMP unconditionally, and "Structure Search" only
     * under MMP_CLASS.
     */
    private void addDesignHubLicenseRules() {
        implication("Design Hub - Enterprise", INPUT_ENV, "Matched Molecular Pairs");
        implication("Design Hub - Enterprise Plus", INPUT_ENV, "Matched Molecular Pairs");
        implication("Design Hub - Enterprise", MMP_CLASS, "Structure Search");
        implication("Design Hub - Enterprise Plus", MMP_CLASS, "Structure Search");
    }

    /**
     * Limited to MMP_CLASS, which matches the Design Hub rules for the same class.
     */
    private void addMmpLicenseRules() {
        implication("Matched Molecular Pairs", MMP_CLASS, "Structure Search");
    }

    /**
     * Records one grant for each entry in LicenseGlobals.PLUGINS, all under a single (null, env)
     * key.
     */
    private void addCalculatorPlugins(String license, String env) {
        for (String plugin : LicenseGlobals.PLUGINS) {
            implication(license, env, plugin);
        }
    }

    /**
     * Records a grant owned by the "Free Plugin" license with no edition limit.
     */
    private void always(String inEnvironment, String implicates) {
        implication("Free Plugin", inEnvironment, implicates);
    }

    /**
     * The empty edition list becomes a null edition string in the key.
     */
    private void implication(String license, String inEnvironment, String implicates) {
        implication(license, List.of(), inEnvironment, implicates);
    }

    /**
     * The single place where rules enter the map. All other helpers end up calling this method.
     */
    private void implication(String license, List<String> inEditions, String inEnvironment, String implicates) {
        // Fails fast on a null license or environment. Without this, HashMap would accept a null
        // license key, and the INPUT_ENV.equals test would treat a null environment as a real one.
        Objects.requireNonNull(license);
        Objects.requireNonNull(inEnvironment);

        // Dropped only when the environment is "$". "HTS Code Generator" granting itself under
        // HTS_LICENSE_ENVIRONMENT is still recorded.
        if (Objects.equals(license, implicates) && INPUT_ENV.equals(inEnvironment)) {
            return; //a license trivially implicates itself
        } else if ("Free Plugin".equals(implicates)) {
            return;
        }

        // Turns the edition list into one comma-joined string or null, and "$" into a null
        // environment. For example, ["Standard"] with "$" becomes ("Standard", null), and
        // List.of() with REACTOR_CLASS becomes (null, REACTOR_CLASS).
        EditionAndEnvironment ee = new EditionAndEnvironment(inEditions.isEmpty() ? null : String.join(",", inEditions),
                INPUT_ENV.equals(inEnvironment) ? null : inEnvironment);

        // Creates the inner map and the list on first use. An ArrayList is used, so a target added
        // twice under the same key is stored twice.
        implications.computeIfAbsent(license, k -> new HashMap<>())
                .computeIfAbsent(ee, k -> new ArrayList<>())
                .add(implicates);
    }

    /**
     * A record, so equals and hashCode compare both strings. Rules with the same edition string
     * and environment merge into one map entry, and a null in either part counts as a value of its
     * own.
     */
    private record EditionAndEnvironment(String inEditions, String inEnvironment) {}

}
