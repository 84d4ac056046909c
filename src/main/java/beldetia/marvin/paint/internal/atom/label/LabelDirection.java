/*
 * Names the four sides toward which a label may be placed.
 */
package beldetia.marvin.paint.internal.atom.label;

public enum LabelDirection {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
