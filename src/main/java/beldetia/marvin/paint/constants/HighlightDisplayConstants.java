/*
 * Holds the colors and sizes used to draw hit, rubber-band, error and hint highlights, with
 * separate colors for dark and light backgrounds.
 */
package beldetia.marvin.paint.constants;

import java.awt.Color;

public interface HighlightDisplayConstants {

    /**
     * Dark-background colors use 110 where the light-background ones use 221 in the same channel;
     * the fourth argument is alpha, so these are translucent overlays.
     */
    public static final Color DARKBG_HIT_COLOR = new Color(0, 110, 0, 180);
    public static final Color DARKBG_RUBBER_COLOR = new Color(110, 0, 0, 180);
    public static final Color LIGHTBG_HIT_COLOR = new Color(0, 221, 0, 180);
    public static final Color LIGHTBG_RUBBER_COLOR = new Color(221, 0, 0, 180);
    /**
     * Error fills have alpha 70, far more transparent than the 180 used for hits.
     */
    public static final Color DARKBG_ERROR_COLOR = new Color(110, 0, 0, 70);
    public static final Color LIGHTBG_ERROR_COLOR = new Color(221, 0, 0, 70);
    public static final Color MERGE_JOIN_COLOR = new Color(221, 0, 221, 180);    
    public static final Color MOBJECT_CONTROLPOINT_HIT_COLOR = new Color(0, 0, 221, 180);
    public static final Color HIT_HINT_COLOR = new Color(120, 120, 120, 120); // join, atom, bond hint color
    public static final Color RGROUP_HIGHLIGHT_COLOR = new Color(160, 160, 160, 0x3C);
    public static final Color VALENCE_ERROR_COLOR = new Color(221,0,0,50);

    /** Radius of selection/highlighting visual elements in micas */
    public static final double MOBJECT_CONTROLPOINT_HIGHLIGHT_RADIUS = 0.25666666666666665;
    public static final double MOBJECT_LINE_HIGHLIGHT_WIDTH = 0.25666666666666665;
    public static final double JOIN_HIGHLIGHT_RADIUS = 0.25666666666666665;
    /**
     * The atom error circle, 0.385, is drawn wider than the atom highlight circle, 0.308.
     */
    public static final double ATOM_HIGHLIGHT_RADIUS = 0.308;
    public static final double ATOM_ERROR_RADIUS = 0.385;
    public static final double BOND_HIGHLIGHT_WIDTH = 0.25666666666666665;
    public static final double CHARGE_HIGHLIGHT_RADIUS = 0.1925;
    /**
     * The no-structure and valence-error radii are twice the control-point radius.
     */
    public static final double NOSTRUCTURE_HIGHLIGHT_RADIUS = 0.5133333333333333;
    public static final double SGROUP_RELATED_ATOMS_HIGHLIGHT_RIM = 0.10266666666666667;  // area around the related atoms
    public static final double VALENCE_ERROR_HIGHLIGHT_RADIUS = 0.5133333333333333;

}
