/*
 * Holds the colors and sizes for drawing selections and rubber-band selections on dark and light
 * backgrounds.
 */
package beldetia.marvin.paint.constants;

import java.awt.Color;

public interface SelectionDisplayConstants {

    /**
     * These colors are opaque, unlike the translucent highlight colors.
     */
    public static final Color DARKBG_SELECTION_COLOR = new Color(76, 125, 76);
    public static final Color DARKBG_RUBBER_COLOR = new Color(125, 76, 76);
    public static final Color LIGHTBG_SELECTION_COLOR = new Color(192, 255, 192);
    public static final Color LIGHTBG_RUBBER_COLOR = new Color(255, 192, 192);

    /** Radius of selection/highlighting visual elements in micas */
    public static final double NOSTRUCTURE_SELECTION_RADIUS = 0.77;
    /**
     * Selection sizes are 1.5 times the matching highlight sizes for control points, lines and
     * bonds.
     */
    public static final double MOBJECT_CONTROLPOINT_SELECTION_RADIUS = 0.385;
    public static final double MOBJECT_LINE_SELECTION_WIDTH = 0.385;
    public static final double ATOM_SELECTION_RADIUS = 0.5133333333333333;
    public static final double BOND_SELECTION_WIDTH = 0.385;

}
