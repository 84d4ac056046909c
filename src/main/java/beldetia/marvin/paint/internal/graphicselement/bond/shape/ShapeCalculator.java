/*
 * Contract for the filled outline of a bond in its own frame: the end point at atom 1 is the
 * origin, x runs to atom 2's end point, and the width lies along y.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;

/**
 * Gives the filled shape of a bond in a bond-local frame: the end point at atom 1 at the origin,
 * the x axis towards atom 2's end point, the width along y.
 */
public interface ShapeCalculator {

    Shape getShape(MolBond bond, BondConfigurer configuration);
}
