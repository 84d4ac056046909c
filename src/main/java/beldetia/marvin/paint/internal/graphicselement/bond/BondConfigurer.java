/*
 * Read-only view of settings and screen geometry for bond end-point and shape calculators. It
 * exposes screen positions and label areas per atom, line widths and spacing, rendering and bond
 * styles, and the drawn end points of each bond. TriangleShapeCalculator, for one, reads the end
 * points and stereo width from it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * The settings and screen geometry that the bond end point and shape calculators read. Lengths
 * are in screen pixels.
 */
public interface BondConfigurer {

    /**
     * The atom's position on the screen, in pixels.
     */
    Point2D getGraphicalLocation(MolAtom atom);

    /**
     * Returns whether the end points leave room for the line caps.
     *
     * @return true when strokes have round or square caps
     */
    boolean isCapCalculationNeeded();

    /**
     * Takes the bond, so widths can differ per bond. The bold width below takes no bond.
     */
    double getLineWidth(MolBond bond);

    double getBoldLineWidth();

    /**
     * Returns the width of a wedge at its wide end.
     *
     * @return the width of the wide end of a wedge
     */
    double getStereoLineWidth();

    double getLineSpacing();

    RenderingStyle getRenderingStyle();

    double getBallRadius();

    /**
     * Turns the given length into a screen length, in pixels.
     */
    double scaleToGraphicalLength(double d);

    /**
     * Whether a label is shown at atom 1 of the bond; the next method does the same for atom 2.
     */
    boolean isLabel1Visible(MolBond bond);

    boolean isLabel2Visible(MolBond bond);

    /**
     * Returns the area of the atom's label, where bonds end.
     *
     * @return the label area of the atom, empty when it has no label
     */
    Area getPatchForAtomLabel(MolAtom atom);

    /**
     * The flatness to give when curved outlines are flattened, such as the flatness argument of
     * BondGeometry's intersection methods.
     */
    double getDefaultFlattnesForPath();

    CoordinateBondStyle getCoordinateBondStyle();

    AnyBondStyle getAnyBondStyle();

    /**
     * Returns the end points of the bond on the screen.
     *
     * @return the two drawn end points of the bond
     */
    Point2D[] getEndingPoints(MolBond bond);
}
