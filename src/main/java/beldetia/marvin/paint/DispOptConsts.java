package beldetia.marvin.paint;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

/**
 * <p/>
 * Public interface DisplayOptions constants.
 */
@PublicApi
public interface DispOptConsts
{
    /** Bitmask for the implicit H display level */
    static final int IMPLICITH_MASK = 0x3;

    /** No implicit Hs shown */
    static final int IMPLICITH_OFF = 0;

    /** Only shows those implicit Hs which are attached to heteroatoms but not
     * connected to them by terminal bonds */
    static final int IMPLICITH_HETERO = 1;

    /** Shows all implicit Hs which are attached to heteroatoms */
    static final int IMPLICITH_HETEROTERM = 2;

    /** Shows all implicit Hs */
    static final int IMPLICITH_ALL = 3;

    static final String IMPLICITH_OFF_S = "off";
    static final String IMPLICITH_HETERO_S = "hetero";
    static final String IMPLICITH_HETEROTERM_S = "heteroterm";
    static final String IMPLICITH_ALL_S = "all";
    /**
     * Array index equals the level value. For example, IMPLICITH_LEVELS[2] is "heteroterm",
     * matching IMPLICITH_HETEROTERM = 2.
     */
    static final String[] IMPLICITH_LEVELS = {
        IMPLICITH_OFF_S, IMPLICITH_HETERO_S, IMPLICITH_HETEROTERM_S,
        IMPLICITH_ALL_S };

    /**
     * Sets mouse button drag behavior in molecule panel:
     * "translate", "zoom", "rotZ", "rot3d", "zoomrot"
     */
    public static final String[] MM_MODES =
        {"translate", "zoom", "rotZ", "rot3d", "zoomrot"};
    
    /*
     * Mouse drag bits [3-5]
     */
    public static final int MM_OFFSET = 3;
    /**
     * The mask covers bits 3-5: 0x7 << 3 = 56. Translate has no constant because it is field value
     * 0, which is index 0 in MM_MODES.
     */
    public static final int MM_MASK = 0x7 << MM_OFFSET;

    /**
     * Each mode is its MM_MODES index shifted by MM_OFFSET. For example, MM_ROT3D = 3 << 3 = 24,
     * and 24 >> 3 = 3 gives "rot3d".
     */
    public static final int MM_ZOOM =   0x1 << MM_OFFSET;
    public static final int MM_ROTZ =   0x2 << MM_OFFSET;
    public static final int MM_ROT3D =  0x3 << MM_OFFSET;
    public static final int MM_ZOOMROT = 0x4 << MM_OFFSET;

    public static final int COLORS_OFFSET = 6;
    public static final int COLORS_MASK = 0x3<<COLORS_OFFSET;

    /**
     * These are literal already-shifted values that must stay equal to n << COLORS_OFFSET: 64 = 1
     * << 6, 128 = 2 << 6, 192 = 3 << 6. Changing COLORS_OFFSET alone would not move them.
     */
    public static final int MONO_SCHEME =    0;
    public static final int CPK_SCHEME =     64;
    public static final int SHAPELY_SCHEME = 128;
    public static final int GROUP_SCHEME =   192;

    public static final String MONO_SCHEME_S =    "mono";
    public static final String CPK_SCHEME_S =     "cpk";
    public static final String SHAPELY_SCHEME_S = "shapely";
    public static final String GROUP_SCHEME_S =   "group";

    /**
     * Each scheme's value shifted right by COLORS_OFFSET is its index here. For example,
     * SHAPELY_SCHEME 128 >> 6 = 2 gives "shapely".
     */
    public static final String[] COLOR_SCHEMES =
        {MONO_SCHEME_S,CPK_SCHEME_S,SHAPELY_SCHEME_S,GROUP_SCHEME_S};

    /**
     * Apply scheme in set (Bond) / atom mode (One atom)
     * if true then set(Bond)/atom otherwise atom mode (One atom)
     */
    public static final int SET_SCHEME_FLAG = 1 << 8; 
    /**
     *  Inverse default color selection behavior
     */
    public static final int GRINV_FLAG = 1 << 9;
    /**
     *  Show element symbol
     */
    public static final int ATSYM_FLAG = 1 << 10;
    /**
     * Show atomNumber
     */
    public static final int ATNUM_FLAG = 1 << 11;
    /**
     * Show atomMap
     */
    public static final int ATMAP_FLAG = 1 << 12;
    /**
     *  Show bond length
     */
    public static final int BONDLEN_FLAG = 1 << 13;

    /**
     * Show R/S information
     */
    public static final int RS_OFFSET = 14;
    /**
     * R/S is a two-bit field in bits 14-15: 0x3 << 14 = 49152. The field value after shifting is
     * the index into RS_OPTIONS. For example, RS_ALL = 2 << 14 = 32768 maps to index 2, "all".
     */
    public static final int RS_MASK   = 0x3 << RS_OFFSET;
    public static final int RS_OFF           = 0;
    /**
     * @deprecated this value is confusing, it is not what its name suggests
     *             it does not show only the selected stereocenter labels,
     *             but all, similarly to RS_ALL,
     *             use RS_ALL instead
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2026)
    public static final int RS_SELECTED      = (1 << RS_OFFSET);
    public static final int RS_ALL           = 2 << RS_OFFSET;
    public static final int RS_ALL_POSSIBLE  = 3 << RS_OFFSET;

    public static final String RS_OFF_S = "off";

    /**
     * @deprecated this value is confusing, it is not what its name suggests
     *             it does not show only the selected stereocenter labels,
     *             but all, similarly to RS_ALL_S,
     *             use RS_ALL_S instead
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2026)
    public static final String RS_SELECTED_S = "selected";
    public static final String RS_ALL_S = "all";
    public static final String RS_ALL_POSSIBLE_S = "allPossible";

    public static final String[] RS_OPTIONS = {
        RS_OFF_S, RS_SELECTED_S, RS_ALL_S, RS_ALL_POSSIBLE_S };
    /**
     *  Show E(Trans) Z(Cis) double bond information
     */
    public static final int EZ_FLAG = 1 << 16;
    /**
     * Turn on/off antialiasing
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int QUALITY_OFFSET = 23;
    /**
     * Quality is a one-bit field at bit 23: 1 << 23 = 8388608.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int QUALITY_MASK = 1 << QUALITY_OFFSET;

    /**
     * Show lone pairs
     */
    public static final int LP_FLAG = 1 << 24;

    /**
     * Show absolute stereo flag
     */
    public static final int ABS_FLAG = 1 << 25;

    /**
     * Show R-groups
     */
    public static final int RGROUPS_FLAG = 1 << 26;

    /**
     * Show the lone pairs with "AUTO" settings
     */
    public static final int LP_AUTO_FLAG = 1 << 27;

    /**
     * Carbon visibility on/off/inChain
     */
    public static final int CARBON_VIS_OFFSET = 28;
    /**
     * Carbon visibility is a two-bit field in bits 28-29. CARBON_VIS_ON = 2 << 28 = 0x20000000,
     * which shifts back to index 2, "on", in CARBON_VIS_STYLES.
     */
    public static final int CARBON_VIS_MASK   = 0x3 << CARBON_VIS_OFFSET;
    public static final int CARBON_VIS_OFF     = 0;
    public static final int CARBON_VIS_INCHAIN = (1 << CARBON_VIS_OFFSET);
    public static final int CARBON_VIS_ON      = (2 << CARBON_VIS_OFFSET);

    public static final String CARBON_VIS_OFF_S      = "off";
    public static final String CARBON_VIS_INCHAIN_S  = "inChain";
    public static final String CARBON_VIS_ON_S       = "on";
    public static final String[] CARBON_VIS_STYLES = {
        CARBON_VIS_OFF_S, CARBON_VIS_INCHAIN_S, CARBON_VIS_ON_S };

    /**
     * Depth cueing flag for 3D
     */
    public static final int DIM_FLAG = 1 << 30;

    /**
     * Show ligand order
     */
    public static final int LIGAND_ORDER_MASK   = 0x3;
    /**
     * These ligand-order values use bits 0-1, which IMPLICITH_MASK also covers. ATPROP_FLAG and
     * RLOGIC_FLAG use bits 3 and 4, which fall inside MM_MASK. So these constants must live in a
     * separate options int from the ones above and must never be OR-ed into it.
     */
    public static final int LIGAND_ORDER_ON     = 0;
    public static final int LIGAND_ORDER_OFF    = 1;
    public static final int LIGAND_ORDER_ONLY_WITH_DEFINITION =
        2;

    public static final String LIGAND_ORDER_ON_S  = "on";
    public static final String LIGAND_ORDER_OFF_S = "off";
    public static final String LIGAND_ORDER_ONLY_WITH_DEFINITION_S =
        "showOnlyWithDefinition";

    /**
     * Array index equals the ligand-order value, so LIGAND_ORDER_ONLY_WITH_DEFINITION = 2 maps to
     * "showOnlyWithDefinition".
     */
    public static final String[] LIGAND_ORDER_STYLES =
        {LIGAND_ORDER_ON_S, LIGAND_ORDER_OFF_S, LIGAND_ORDER_ONLY_WITH_DEFINITION_S};

    /**
     * Show atom properties
     */
    public static final int ATPROP_FLAG = 1 << 3;

    /**
     * Show R-logic
     */
    public static final int RLOGIC_FLAG = 1 << 4;

    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int AUTOMATIC_FOG = 1 << 5;

    /**
     * This is the same bit as AUTOMATIC_FOG, bit 5. Setting or testing either name affects the
     * same bit.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int APPLY_DEPTH_CUE = AUTOMATIC_FOG;

    /**
     * These flags live in the same second options int as the ligand-order field. Their bits clash
     * with the first int: 1 << 6 equals CPK_SCHEME (64), bit 8 is SET_SCHEME_FLAG, and bits 10-12
     * are ATSYM, ATNUM and ATMAP.
     */
    public static final int VALENCE_PROP_VISIBILITY_FLAG= 1 << 6;
    public static final int LIGAND_ERROR_VISIBILITY_FLAG= 1 << 7;
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int COORDINATE_BOND_AT_MULTICENTER_OFFSET = 8; //8
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int COORDINATE_BOND_AT_MULTICENTER_FLAG= 1<<COORDINATE_BOND_AT_MULTICENTER_OFFSET;
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int COORDINATE_BOND_STYLE_OFFSET = 9; //9
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int COORDINATE_BOND_STYLE_FLAG= 1<<COORDINATE_BOND_STYLE_OFFSET;  // 512
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public final static String COORDINATE_BOND_SOLID_S = "solid"; //for multicenter - solid line
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public final static String COORDINATE_BOND_HASHED_S= "hashed"; //for multicenter - line of dots
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public final static String COORDINATE_BOND_ARROW_S = "arrow"; //arrow-head
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String[] COORDINATE_BOND_AT_MULTICENTER_STYLES =
            {COORDINATE_BOND_SOLID_S, COORDINATE_BOND_HASHED_S};
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String[] COORDINATE_BOND_STYLES =
            {COORDINATE_BOND_SOLID_S, COORDINATE_BOND_ARROW_S};
    
    public final static String ONE_LETTER_PEPTIDE_DISPLAY_S= "1-letter"; // display peptides using 1-letter code
    public final static String THREE_LETTER_PEPTIDE_DISPLAY_S= "3-letter"; // display peptides using 3-letter code
    public final static int PEPTIDE_DISPLAY_SETTINGS_OFFSET= 10; //10
    /**
     * A single bit at position 10 (1024) in the second options int.
     */
    public final static int PEPTIDE_DISPLAY_SETTINGS_FLAG= 1<<PEPTIDE_DISPLAY_SETTINGS_OFFSET; // 1024
    
    public static final int LONE_PAIRS_AS_LINE_OFFSET= 11; //11
    public static final int LONE_PAIRS_AS_LINE_FLAG  = 1<<LONE_PAIRS_AS_LINE_OFFSET;  // 2048
    
    public static final int CHARGE_WITH_CIRCLE_OFFSET= 12; //12
    public static final int CHARGE_WITH_CIRCLE_FLAG  = 1<<CHARGE_WITH_CIRCLE_OFFSET;  // 4096
    
    /**
     * A single-bit mode at bit 20 (1048576). Per the flag's own comment, a set bit means daylight
     * style. DOWNWEDGE_MODES lists "mdl" at index 0 and "daylight" at index 1.
     */
    public static final int DOWNWEDGE_OFFSET = 20;
    /**
     * If the {@link #DAYLIGHT_DOWNWEDGE_FLAG} bit is 1, then
     * we choose Chime style rendering of down-wedges, like Daylight does. The
     * chiral center annotation also follows this style
     */
    public static final int DAYLIGHT_DOWNWEDGE_FLAG = 1 << DOWNWEDGE_OFFSET;

    public static final String MDL_DOWNWEDGE_S = "mdl";
    public static final String DAYLIGHT_DOWNWEDGE_S = "daylight";
    public static final String[] DOWNWEDGE_MODES = { MDL_DOWNWEDGE_S, DAYLIGHT_DOWNWEDGE_S };

    /**
     * These values are set by method calls, so Java does not treat them as compile-time constants.
     * They are not inlined into callers and cannot be used as switch case labels. The same holds
     * for the RENDERING_ values below.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int ANYBOND_OFFSET = AnyBondStyle.getDispOptsOffset();
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int ANYBOND_MASK = AnyBondStyle.getDispOptsMask();
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int ANYBOND_AUTO = AnyBondStyle.AUTO.toInt();
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int ANYBOND_DASHED = AnyBondStyle.DASHED.toInt();
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int ANYBOND_SOLID = AnyBondStyle.SOLID.toInt();

    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String ANYBOND_AUTO_S = AnyBondStyle.AUTO.toString();
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String ANYBOND_DASHED_S = AnyBondStyle.DASHED.toString();
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String ANYBOND_SOLID_S = AnyBondStyle.SOLID.toString();
    
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String[] ANYBOND_STYLES = AnyBondStyle.styles();

    /**
     * @deprecated the same as {@link RenderingStyle#getDispOptsOffset()}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int RENDERING_OFFSET = RenderingStyle.getDispOptsOffset();
    /**
     * @deprecated the same as {@link RenderingStyle#getDispOptsMask()}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int RENDERING_MASK = RenderingStyle.getDispOptsMask();
    /**
     * @deprecated the same as {@link RenderingStyle#WIREFRAME}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int WIREFRAME = RenderingStyle.WIREFRAME.toInt();
    /**
     * @deprecated the same as {@link RenderingStyle#STICKS}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int STICKS = RenderingStyle.STICKS.toInt();
    /**
     * @deprecated the same as {@link RenderingStyle#BALLSTICK}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int BALLSTICK = RenderingStyle.BALLSTICK.toInt();
    /**
     * @deprecated the same as {@link RenderingStyle#SPACEFILL}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final int SPACEFILL = RenderingStyle.SPACEFILL.toInt();
    /**
     * @deprecated the same as {@link RenderingStyle#WIREFRAME}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String WIREFRAME_RENDERING_S = RenderingStyle.WIREFRAME.toString();
    /**
     * @deprecated the same as {@link RenderingStyle#STICKS}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String STICKS_RENDERING_S = RenderingStyle.STICKS.toString();
    /**
     * @deprecated the same as {@link RenderingStyle#BALLSTICK}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String BALLSTICK_RENDERING_S = RenderingStyle.BALLSTICK.toString();
    /**
     * @deprecated the same as {@link RenderingStyle#SPACEFILL}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String SPACEFILL_RENDERING_S = RenderingStyle.SPACEFILL.toString();
    /**
     * @deprecated use {@link RenderingStyle#styles()}
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static final String[] RENDERING_STYLES = RenderingStyle.styles();

}
