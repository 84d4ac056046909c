/*
 * Holds one painter's display settings as mutable fields with defaults. setProperty turns named
 * string values into those fields: listed choices go through oneOf, numbers through number, flags
 * through Boolean.parseBoolean, and styles through their enum helpers. The other members read the
 * fields or derive values from them. Atom fonts are scaled relative to DEFAULT_PAINT_SCALE. Colour
 * collections are cached per background colour. BondPainter sets the wire thickness for one bond
 * and then restores it, which is why the instance is shared mutable state.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/**
 * The display settings of one painter. Lengths are in Angstrom unless said otherwise. Mutable:
 * bond painting changes the wire thickness for a while, so one instance must not paint in two
 * threads at once.
 */
public class MolPainterCommon {

    /** Pixels per Angstrom of the default drawing: a 1.54 A bond is 28 pixels long. */
    public static final double DEFAULT_PAINT_SCALE = 28 / 1.54;

    /**
     * Cache of colour collections keyed by background colour, filled lazily by
     * reuseColorCollection and never emptied here; a plain HashMap, so it has no locking of its
     * own.
     */
    private final Map<Color, ColorCollection> colorCollections = new HashMap<>();
    private String colorScheme = "cpk";
    private String implicitH = "heteroterm";
    private String carbonVisibility = "inChain";
    private Font atomFont = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * Line width in Angstrom; getLineThicknessForScale multiplies it by the scale, so at
     * DEFAULT_PAINT_SCALE (about 18.18 px/A) lines are about 0.066666 * 18.18 = 1.21 pixels wide.
     */
    private double wireThickness = 0.066666;
    private double bondSpacing = 0.180375;
    /**
     * Measured in 1/50 Angstrom: BondPainter multiplies it by 0.02 and the scale, so 5.0 means 0.1
     * A, or about 1.82 pixels at the default scale.
     */
    private double boldBondWidth = 5.0;
    private double ballRadius = 0.5;
    private String chiralitySupport = "off";
    private boolean chargeWithCircle;
    private boolean atomMappingVisible = true;
    private int atomNumberingType;
    private boolean zeroBasedAtomIndexing;
    private boolean rgDefinitionVisible = true;
    private boolean sgroupDataFormatted;
    private boolean pngTransparency;
    private RenderingStyle renderingStyle = RenderingStyle.WIREFRAME;
    private AnyBondStyle anyBondStyle = AnyBondStyle.AUTO;
    private CoordinateBondStyle coordinateBondStyle = CoordinateBondStyle.ARROW;

    /**
     * Sets a display setting by its property name (as in the display properties, e.g.
     * "viewColorScheme", "atomFontSize", "wireThickness").
     * @return false for an unknown name
     * @throws IllegalArgumentException for a bad value
     */
    public boolean setProperty(String key, String value) {
        // Each matched case assigns its field and falls through to return true; unknown keys hit
        // the default case and change nothing. The value is parsed before the assignment, so an
        // IllegalArgumentException from oneOf or number leaves the old setting in place. The
        // colour scheme and implicit-H settings each accept two key names.
        switch (key) {
        case "viewColorScheme", "colorScheme" -> colorScheme = oneOf(key, value, DispOptConsts.COLOR_SCHEMES);
        case "viewImplicitH", "implicitH" -> implicitH = oneOf(key, value, DispOptConsts.IMPLICITH_LEVELS);
        case "viewCarbonVisibility" -> carbonVisibility = oneOf(key, value, DispOptConsts.CARBON_VIS_STYLES);
        // Changes only the font family: the current size is kept, and the style is always reset to
        // plain.
        case "atomFont" -> atomFont = new Font(value, Font.PLAIN, atomFont.getSize());
        // deriveFont(float) keeps the family and style and sets the size, so fractional sizes such
        // as "10.5" are kept.
        case "atomFontSize" -> atomFont = atomFont.deriveFont((float) number(key, value));
        case "wireThickness" -> wireThickness = number(key, value);
        case "bondSpacing" -> bondSpacing = number(key, value);
        case "boldBondWidth" -> boldBondWidth = number(key, value);
        case "ballRadius" -> ballRadius = number(key, value);
        case "chiralitySupport" -> chiralitySupport = oneOf(key, value, DispOptConsts.RS_OPTIONS);
        // Boolean.parseBoolean gives true only for "true" in any case; any other text, including
        // null, gives false without an exception.
        case "chargeWithCircle" -> chargeWithCircle = Boolean.parseBoolean(value);
        case "atomMappingVisible" -> atomMappingVisible = Boolean.parseBoolean(value);
        // The cast truncates toward zero, so "1.9" gives 1 and "-0.5" gives 0.
        case "atomNumbering" -> atomNumberingType = (int) number(key, value);
        case "zeroBasedIndexing" -> zeroBasedAtomIndexing = Boolean.parseBoolean(value);
        case "viewRendering2d" -> renderingStyle = RenderingStyle.toRenderingStyle(value);
        case "viewAnyBond" -> anyBondStyle = AnyBondStyle.toAnyBondStyle(value);
        case "coordinateBondStyle" -> coordinateBondStyle = CoordinateBondStyle.toCoordinateBondStyle(value);
        default -> {
            return false;
        }
        }
        return true;
    }

    /**
     * Compares ignoring case and returns the allowed spelling, not the caller's, so "CPK" is
     * stored as it is written in the allowed list. A null value matches nothing, because
     * equalsIgnoreCase(null) is false, and so throws like any other unlisted value.
     */
    private static String oneOf(String key, String value, String... allowed) {
        for (String a : allowed) {
            if (a.equalsIgnoreCase(value)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Invalid " + key + ": " + value);
    }

    /**
     * Returns the number the value of a display setting gives.
     * @throws IllegalArgumentException when the value is no number
     */
    public static double number(String key, String value) {
        try {
            // Double.parseDouble also accepts "NaN", "Infinity" and surrounding whitespace, so
            // such values pass through. A null value raises NullPointerException, which this catch
            // does not turn into IllegalArgumentException.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + key + ": " + value);
        }
    }

    /**
     * Returns the colours for a background colour.
     *
     * @return one colour collection per background colour, reused
     */
    public ColorCollection reuseColorCollection(Color bg) {
        // The same background always gives the same instance; Color equality is by RGBA value, so
        // two equal Color objects share one collection.
        return colorCollections.computeIfAbsent(bg, ColorCollection::new);
    }

    /**
     * Returns the font settings of the atom labels at a scale.
     *
     * @param g the target graphics, or null
     * @return the atom font scaled from its nominal size at {@link #DEFAULT_PAINT_SCALE}
     */
    public FontSettings getFontSettingsFor(double scale, Graphics2D g) {
        return FontSettingsFactory.buildFromGraphicalFonts(scaledFont(scale), g);
    }

    public FontSettings getStereoFontSettingsFor(double scale, Graphics2D g) {
        // Stereo labels start from the same scaled atom font; the two extra factors are simply
        // handed on to the factory.
        return FontSettingsFactory.buildFromGraphicalFonts(scaledFont(scale), g, 0.8f, 1.5f);
    }

    private Font scaledFont(double scale) {
        // Sizes the font in proportion to the scale: a 10 pt font at twice the default scale
        // (about 36.36) becomes 20 pt, and stays 10 pt at DEFAULT_PAINT_SCALE.
        return atomFont.deriveFont((float) (atomFont.getSize2D() * scale / DEFAULT_PAINT_SCALE));
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public String getImplicitH() {
        return implicitH;
    }

    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public boolean getPngTransparency() {
        return pngTransparency;
    }

    public void setPngTransparency(boolean b) {
        pngTransparency = b;
    }

    public boolean isAtomMappingVisible() {
        return atomMappingVisible;
    }

    public boolean isRgDefinitionVisible() {
        return rgDefinitionVisible;
    }

    public boolean isSgroupDataFormatted() {
        return sgroupDataFormatted;
    }

    public boolean isZeroBasedAtomIndexingEnabled() {
        return zeroBasedAtomIndexing;
    }

    /**
     * Returns how the atoms are numbered.
     *
     * @return 0 or less: no atom numbers, 1: sequential index, 2: IUPAC locants
     */
    public int getAtomNumberingType() {
        return atomNumberingType;
    }

    /**
     * Returns the setting of the R/S labels.
     *
     * @return which R/S labels are shown: "off", "selected", "all" or "allPossible"
     */
    public String getChiralitySupport() {
        return chiralitySupport;
    }

    public boolean isChargeWithCircle() {
        return chargeWithCircle;
    }

    /**
     * Returns the width of bold bonds.
     *
     * @return the width of bold bonds (in 1/50 Angstrom)
     */
    public double getBoldBondWidth() {
        return boldBondWidth;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double t) {
        // BondPainter.paint calls this to restore the thickness it saved before each bond.
        wireThickness = t;
    }

    /**
     * Returns the width of lines at a scale.
     *
     * @return the line width in pixels at the scale
     */
    public double getLineThicknessForScale(double scale) {
        // Converts the Angstrom width to pixels; for example, 0.066666 at scale 30 gives 2.0
        // pixels.
        return wireThickness * scale;
    }

    public RenderingStyle getRenderingStyle() {
        return renderingStyle;
    }

    public AnyBondStyle getAnyBondStyle() {
        return anyBondStyle;
    }

    public CoordinateBondStyle getCoordinateBondStyle() {
        return coordinateBondStyle;
    }
}
