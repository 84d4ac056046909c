/*
 * The four quadrants that Angles.getQuadrantByAngle assigns to an angle.
 */
package beldetia.marvin.paint.internal.atom.label;

public enum Quadrants {
    I,
    II,
    III,
    IV
}
