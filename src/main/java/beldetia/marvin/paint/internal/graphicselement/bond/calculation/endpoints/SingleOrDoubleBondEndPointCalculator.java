package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;

import java.awt.geom.Point2D;

/**
 * Calculates the endpoints of {@link beldetia.struc.MolBond}s which are drawn as single or double line.
 * <p>
 * The side lines are checked from a point moved by 13 percent of the bond length towards the target.
 */


public class SingleOrDoubleBondEndPointCalculator extends TripleBondEndpointCalculator {
    public static final SingleOrDoubleBondEndPointCalculator INSTANCE = new SingleOrDoubleBondEndPointCalculator();

    SingleOrDoubleBondEndPointCalculator() {
        // nop
    }


    @Override
    double getLineSpacing(BondConfigurer configurer) {
        // Unlike the triple bond, the spacing is not doubled here, so the tested outer edges lie
        // at ±(spacing + width)/2.
        return configurer.getLineSpacing();
    }

    @Override
    Point2D getSideStartPointToCheck(Point2D source, Point2D target, double rad) {
        double d = source.distance(target);
        // The side check starts 13 percent of the distance toward the target: for a length of 100
        // it starts 13 units in.
        double correction = (d / 100d) * 13d;
        double xr = source.getX() + Math.cos(rad) * correction;
        double yr = source.getY() + Math.sin(rad) * correction;

        return new Point2D.Double(xr, yr);
    }
}
