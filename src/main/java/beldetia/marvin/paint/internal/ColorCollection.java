/*
 * Holds the colors a molecule painter draws with, chosen by whether the background is light. A
 * static initializer expands packed hex strings into a shared palette. It then fills two-row
 * tables for elements, residue types, residue sequence positions and highlight sets, where row 0
 * serves dark backgrounds and row 1 light ones. Each instance picks its rows and its foreground,
 * highlight and selection colors in the constructor. The copy constructor duplicates the tables,
 * and the mode methods later swap the selection and highlight colors.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.constants.HighlightDisplayConstants;
import beldetia.marvin.paint.constants.SelectionDisplayConstants;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ColorCollection
{

    private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];

    private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];

    private static final Color[][] ALL_ELEM_COLORS = new Color[2][110];

    /**
     * The color array for the atoms in the highlight sets.
     */
    final static Color[][] ALL_ATOMSET_COLORS = new Color[2][64];

    /**
     * The color array for the bonds in the highlight sets.
     */
    final static Color[][] ALL_BONDSET_COLORS = new Color[2][64];
    
    final static Color DARKER_GRAY = new Color(180,180,180);


    private final static Color LIGHT_BLUE = new Color(160, 215, 255);
    private final static Color DARK_BLUE = new Color(0, 0, 155);

    /** Light green color. **/
    public final static Color LIGHT_GREEN = new Color(160, 255, 215);

    /** Dark green color. **/
    public final static Color DARK_GREEN = new Color(0, 155, 0);

    /** Semi-transparent shadow color for light backgrounds. */
    public static final Color LIGHTBG_SHADOW_GRAY = new Color(180,180, 180, 100);
    /** Semi-transparent shadow color for dark backgrounds. */
    public static final Color DARKBG_SHADOW_GRAY = new Color(90, 90, 90, 100);


    Color bgColor;
    /** The color of the atom symbols and the bonds
     * if no atom coloring is applied.
     */
    Color fgColor;
    /**
     * Fixed at construction, while the mode and extra label methods test bgColor again on each
     * call.
     */
    private final boolean bgIsLight;
    Color highlightColor;
    Color atomHighlightColor;
    Color selectionColor;
    Color[] elemColors;

    /**
     * Built lazily by getShades, and null in a fresh instance until the first call.
     */
    Map<Color, Shades> shadeColorHash = null;


    Color[] residueTypeColors;
    Color[] residueSeqColors;


    /**
     * The palette must be built first, since every table indexes into it by a doubled position:
     * the even entry is the dark-background shade and the following odd entry the light one.
     */
    static
    {
        String colorstr = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";
        Color[] palette = new Color[78];

        for (int i = 0; i < 78; i++)
        {
            String s = colorstr.substring(3 * i, 3 * i + 3);
            int c = Integer.parseInt(s, 16);
            int r = (c & 0xf00) >> 8;
            int g = (c & 0xf0) >> 4;
            int b = c & 0xf;
            // Each chunk has three hex digits, one per channel, and each digit is repeated in both
            // nibbles of its channel, so a chunk 1a3 gives r=1, g=0xa, b=3 and the color 0x11aa33.
            palette[i] = new Color((r << 20 | r << 16) | (g << 12 | g << 8) | (b << 4 | b));
        }
        colorstr = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";
        for (int i = 0; i < colorstr.length(); i++)
        {
            char c = colorstr.charAt(i);
            // A digit or lowercase letter is read as a base-36 value and doubled, so 'c' gives 12
            // and the pair palette[24] for the dark row and palette[25] for the light row.
            int k = 2 * (c >= 'a' ? c - 'a' + 10 : c - '0');
            ALL_ELEM_COLORS[0][i] = palette[k];
            ALL_ELEM_COLORS[1][i] = palette[k + 1];
        }

        for (int i = 0; i < ALL_RESSEQ_COLORS[0].length; i++)
        {
            // Wraps around the palette, so for i=40 the index is 80 % 78 = 2 and colors repeat
            // every 39 entries; j stays even and at most 76, which keeps j + 1 in range.
            int j = (2 * i) % palette.length;
            ALL_RESSEQ_COLORS[0][i] = palette[j];
            ALL_RESSEQ_COLORS[1][i] = palette[j + 1];
        }

        // Starts at 1, so slot 0 of both rows is left null; the other slots use the same wrap as
        // the sequence colors.
        for (int i = 1; i < ALL_ATOMSET_COLORS[0].length; i++)
        {
            int j = (2 * i) % palette.length;
            ALL_ATOMSET_COLORS[0][i] = palette[j];
            ALL_ATOMSET_COLORS[1][i] = palette[j + 1];
        }
        // Same filling as the atom sets, again leaving slot 0 null.
        for (int i = 1; i < ALL_BONDSET_COLORS[0].length; i++)
        {
            int j = (2 * i) % palette.length;
            ALL_BONDSET_COLORS[0][i] = palette[j];
            ALL_BONDSET_COLORS[1][i] = palette[j + 1];
        }

        colorstr = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
        for (int i = 0; i < colorstr.length(); i++)
        {
            char c = colorstr.charAt(i);
            int k;
            // Uppercase letters continue after lowercase from 36, so 'B' gives 37, k becomes 74,
            // and the pair palette[74] and palette[75] is selected.
            if (c >= 'a' && c <= 'z')
                k = c - 'a' + 10;
            else if (c >= 'A' && c <= 'Z')
                k = (c - 'A') + 36;
            else
                k = c - '0';
            k = 2 * k;
            ALL_RESTYPE_COLORS[0][i] = palette[k];
            ALL_RESTYPE_COLORS[1][i] = palette[k + 1];
        }
    }

    public ColorCollection(Color c)
    {
        this.bgColor = c;
        // A light background takes row 1 of every table and a dark one row 0. The rows are
        // assigned by reference, so they are shared with the static arrays.
        if (isLight(c))
        {
            bgIsLight = true;
            fgColor = Color.black;
            highlightColor = Color.magenta;
            atomHighlightColor = Color.blue;
            selectionColor = Color.green;
            elemColors = ALL_ELEM_COLORS[1];
            residueTypeColors = ALL_RESTYPE_COLORS[1];
            residueSeqColors = ALL_RESSEQ_COLORS[1];
        }
        else
        {
            bgIsLight = false;
            fgColor = Color.white;
            highlightColor = Color.orange;
            atomHighlightColor = Color.blue;
            selectionColor = Color.blue;
            elemColors = ALL_ELEM_COLORS[0];
            residueTypeColors = ALL_RESTYPE_COLORS[0];
            residueSeqColors = ALL_RESSEQ_COLORS[0];
        }

        this.shadeColorHash = null;
    }

    public ColorCollection(ColorCollection c)
    {
        this.bgIsLight = c.bgIsLight;
        this.bgColor = c.bgColor;
        this.fgColor = c.fgColor;

        this.highlightColor = c.highlightColor;
        this.atomHighlightColor = c.atomHighlightColor;
        this.selectionColor = c.selectionColor;

        // Copies each table so that changes to this instance's arrays reach neither the source nor
        // the shared static rows.
        this.elemColors = new Color[c.elemColors.length];
        System.arraycopy(c.elemColors, 0, elemColors, 0, c.elemColors.length);

        this.residueTypeColors = new Color[c.residueTypeColors.length];
        System.arraycopy(c.residueTypeColors, 0, residueTypeColors, 0, c.residueTypeColors.length);

        this.residueSeqColors = new Color[c.residueSeqColors.length];
        System.arraycopy(c.residueSeqColors, 0, residueSeqColors, 0, c.residueSeqColors.length);

        if (c.shadeColorHash != null)
        {
            // The map is copied entry by entry, but the Shades values themselves stay shared with
            // the source.
            this.shadeColorHash = new HashMap<Color, Shades>(c.shadeColorHash);
        }
        else
        {
            this.shadeColorHash = null;
        }
    }

    public boolean isLight()
    {
        return bgIsLight;
    }
    
    @Override
    public Object clone()
    {
        // Builds the copy through the copy constructor instead of super.clone.
        return new ColorCollection(this);
    }

    public Color getBackground()
    {
        return bgColor;
    }

    public Color getForeground()
    {
        return fgColor;
    }

    public Color getHighlightColor()
    {
        return highlightColor;
    }

    public Color getSelectionColor()
    {
        return selectionColor;
    }

    public Color getAtomHighlightColor()
    {
        return atomHighlightColor;
    }

    public static Color getColor(int atno, boolean dark)
    {
        Color[] colors = ALL_ELEM_COLORS[dark ? 0 : 1];
        // Indexes past the table end fall back to entry 0; dark selects row 0.
        return colors[atno < colors.length ? atno : 0];
    }

    public Color getElemColor(int i)
    {
        return elemColors[i < elemColors.length ? i : 0];
    }

    public Color getResidueTypeColor(int i)
    {
        return residueTypeColors[i < residueTypeColors.length ? i
                : 0];
    }

    public Color getResidueSeqColor(int i)
    {
        // Unlike the other getters this one wraps, so with 64 entries index 70 returns entry 6.
        return residueSeqColors[i % residueSeqColors.length];
    }

    public Color getExtraLabelColor()
    {
        // Picks a contrast with the background: dark blue on light and light blue on dark.
        if (isLight(bgColor))
        {
            return DARK_BLUE;
        }
        return LIGHT_BLUE;
    }
    
    public Color getExtraLabelColorMonochrome()
    {
        if (isLight(bgColor))
        {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    public Color getGraphicalHighligthColor()
    {
        return LIGHT_BLUE;
    }

    /**
     * Creates the cache on first use, then builds one Shades per requested color from that color
     * and the current background, so later calls for the same color return the same instance.
     */
    public Shades getShades(Color color)
    {

        if (shadeColorHash == null)
        {
            shadeColorHash = new HashMap<Color, Shades>();
        }
        Shades shades = shadeColorHash.get(color);

        if (shades == null)
        {
            shades = new Shades(color, bgColor, 64);
            shadeColorHash.put(color, shades);
        }
        return shades;
    }

    /**
     * Switches selection and highlight to the rubber colors for delete mode;
     * toBasicColorCollection restores the normal selection and hit colors.
     */
    public void toDeleteModeColorCollection()
    {
        selectionColor = isLight(bgColor) ? 
                    SelectionDisplayConstants.LIGHTBG_RUBBER_COLOR : SelectionDisplayConstants.DARKBG_RUBBER_COLOR;
        highlightColor = isLight(bgColor) ?
                    HighlightDisplayConstants.LIGHTBG_RUBBER_COLOR : HighlightDisplayConstants.DARKBG_RUBBER_COLOR;
    }

    public void toBasicColorCollection()
    {
        selectionColor = isLight(bgColor) ?
                    SelectionDisplayConstants.LIGHTBG_SELECTION_COLOR : SelectionDisplayConstants.DARKBG_SELECTION_COLOR;
        highlightColor = isLight(bgColor) ? 
                    HighlightDisplayConstants.LIGHTBG_HIT_COLOR : HighlightDisplayConstants.DARKBG_HIT_COLOR;
    }

    public static boolean isLight(Color c)
    {
        // Thresholds the channel sum, so (128,128,128) sums to 384 and counts as light, while
        // (127,127,127) sums to 381 and counts as dark.
        return c.getRed() + c.getGreen() + c.getBlue() >= 3 * 128;
    }
}
