/*
 * Declares string constants only, with no logic: a top-level key and prefix, and a nested group of
 * keys, for other code to use as property names. The string values are what matter at runtime, so
 * editing a value changes the name that is stored or looked up, while renaming a constant does
 * not.
 */
package beldetia.jchem.base.persist;

/**
 * Declared abstract, so it cannot be instantiated directly and serves only as a namespace for the
 * constants.
 */
public abstract class MetaDataConstants {

    public static final String PROPERTY_TABLE_IDENTIFIER = "propertytable.identifier";
    /**
     * Ends in an underscore, so a suffix appended directly is separated from the PT_ID part
     * without further formatting.
     */
    public static final String PROPERTY_TABLE_IDENTIFIER_PREFIX = "PT_ID_";

    /**
     * Groups table-level keys in one nested holder; the five fingerprint keys share the dotted
     * fingerprint. prefix, while all the others are undotted names.
     */
    public static abstract class Table {

        public static final String VERSION = "version";
        public static final String MD_VERSION = "mdVersion";
        public static final String CT_VERSION = "ctVersion";
        public static final String JCHEM_VERSION = "JChemVersion";
        public static final String TYPE = "tableType";
        public static final String VALIDITY_TIMESTAMP = "validityTimestamp";
        public static final String CREATION_TIME = "creationTime";
        public static final String ABSOLUTE_STEREO = "absoluteStereo";
        public static final String TAUTOMER_DUPLICATE_FILTERING = "tautomerDuplicateFiltering";
        public static final String TAUTOMER_EQUALITY_MODE = "tautomerEqualityMode";
        public static final String TAUTOMER_PROTECTS_CHIRALITY = "genericTautomerProtectsChirality";
        public static final String STANDARDIZER_CONFIG = "standardizerConfig";
        public static final String STANDARDIZER_QUERY_CONFIG = "standardizerQueryConfig";
        public static final String FP_NUM_OF_COLS = "fingerprint.numberOfStrucFPCols";
        public static final String FP_NUM_OF_EDGES = "fingerprint.numberOfEdges";
        public static final String FP_NUM_OF_ONES = "fingerprint.numberOfOnes";
        public static final String FP_NUM_OF_BITS = "fingerprint.numberOfBits";
        public static final String FP_STRUC_KEYS = "fingerprint.structuralKeys";
        public static final String DUPLICATE_FILTERING = "duplicateFiltering";
        public static final String SWITCH_OFF_ALL_PROTECTIONS = "switchOffAllProtections";
        public static final String CARTRIDGE_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";
        public static final String CARTRIDGE_OBSOLETE_INDEX_ERROR_HANDLING_MODE = "haltOnBadFormat";
        public static final String CARTRIDGE_INDEX_ERROR_HANDLING_MODE = "indexErrorHandling";
        public static final String CARTRIDGE_IDX_SUBTYPE_PROPKEY = "idxSubType";
        public static final String CARTRIDGE_ERROR_TABLE_NAME = "errorTableName";
        public static final String CACHE_UPDATER_TYPE = "cacheUpdaterType";
    }
}
