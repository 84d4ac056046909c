/*
 * Finds how far a three-line bond must retreat from a labelled atom. It checks both edges of the
 * middle line from the source. It then checks the outer and inner edges of the side lines from
 * getSideStartPointToCheck and returns the largest reach. The single-or-double calculator reuses
 * this flow by overriding the spacing and the start point.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Point2D;

/**
 * Calculates the endpoints of {@link beldetia.struc.MolBond}s which are drawn as three parallel lines.
 */

public class TripleBondEndpointCalculator extends AbstractEndPointCalculator {
    public static final TripleBondEndpointCalculator INSTANCE = new TripleBondEndpointCalculator();

    TripleBondEndpointCalculator() {
        // nop
    }

    @Override
    double getIntersectionDistance(BondConfigurer configurer, MolBond bond, MolAtom atom,
                                   Point2D source, Point2D target, double rad) {

        double lineWidth = configurer.getLineWidth(bond);
        double lineSpacing = getLineSpacing(configurer);
        double flatness = configurer.getDefaultFlattnesForPath();

        //calculates the biggest distance of the two sides of the middle line.
        double rMiddle = getBiggerIntersectionDistanceFromSides(source, target, configurer.getPatchForAtomLabel(atom), rad,
                flatness, lineWidth);

        Point2D sideStartPointToCheck = getSideStartPointToCheck(source, target, rad);
        // getLineSpacing returns twice the per-line spacing, and the helper halves the width. With
        // a spacing of 3 and a width of 1, the probes lie at plus and minus 3.5, the outer edges
        // of the side lines.
        double rOuter = getBiggerIntersectionDistanceFromSides(sideStartPointToCheck, target,
                configurer.getPatchForAtomLabel(atom), rad, flatness, lineSpacing + lineWidth);


        // The same spacing and width give probes at plus and minus 2.5, the inner edges of the
        // side lines.
        double rInner = getBiggerIntersectionDistanceFromSides(sideStartPointToCheck, target,
                configurer.getPatchForAtomLabel(atom), rad, flatness, lineSpacing - lineWidth);

        return Math.max(Math.max(rMiddle, rOuter), rInner);
    }

    double getLineSpacing(BondConfigurer configurer) {
        // Doubled because the side probes halve it, which places the side lines one spacing away
        // from the axis.
        return configurer.getLineSpacing() * 2.0d;
    }

    /**
     * By default the side lines are checked starting from the atom location itself.
     */
    Point2D getSideStartPointToCheck(Point2D source, Point2D target, double rad) {
        return source;
    }
}
