/*
 * Shortens a bond at each end so that it stops at the edge of the atom's ball or visible label.
 * getEndPoints starts from both graphical atom locations. In ball-and-stick style it clips each
 * end against a circle around its own atom; otherwise, for each end with a visible label, it asks
 * the subclass's getIntersectionDistance how far along the bond the label reaches and moves the
 * end that far. A cap space is then added, which subclasses may rescale through
 * transformSpareSpaceToBond. The shared helpers intersect lines shifted sideways from the bond
 * axis with a label area.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * This class serves the purpose to hold the same calculations for different bond endpoints of different bond types.
 * Intersection calculations and spacing calculations happen here.
 */
public abstract class AbstractEndPointCalculator implements EndpointCalculator {
    AbstractEndPointCalculator() {
        // nop
    }


    /**
     * Final, so subclasses can change only the reach and the spare space, never the order of the
     * steps.
     */
    @Override
    public final Point2D[] getEndPoints(MolBond bond, BondConfigurer configurer) {

        Point2D atom1 = configurer.getGraphicalLocation(bond.getAtom1());
        Point2D atom2 = configurer.getGraphicalLocation(bond.getAtom2());

        // Stays zero unless caps need room; with a line width of 2, correction is 1 and capSpace
        // is 4, twice the line width.
        double capSpace = 0.0;
        if (configurer.isCapCalculationNeeded()) {
            double correction = configurer.getLineWidth(bond) / 2.0f;
            capSpace = correction * 4.0;
        }

        if (configurer.getRenderingStyle().equals(RenderingStyle.BALLSTICK)) {

            double ballRadius1 = MolAtom.covalentRadiusOf(bond.getAtom1().getAtno(), 1) * configurer.getBallRadius();
            double ballRadius2 = MolAtom.covalentRadiusOf(bond.getAtom2().getAtno(), 1) * configurer.getBallRadius();

            atom1 = cutBondWithBall(configurer, atom1, atom2, ballRadius1, capSpace);
            // The target here is the already clipped first end, which still lies on the same line
            // between the two atoms.
            atom2 = cutBondWithBall(configurer, atom2, atom1, ballRadius2, capSpace);

        } else {
            boolean label1Visible = configurer.isLabel1Visible(bond);
            boolean label2Visible = configurer.isLabel2Visible(bond);

            if (label1Visible || label2Visible) {
                // An atom whose atomic number is 137 keeps its location even with a visible label.
                if (label1Visible && bond.getAtom1().getAtno() != 137) {
                    atom1 = calculateBondPoint(configurer, bond, bond.getAtom1(), atom1, atom2, capSpace);
                }
                if (label2Visible && bond.getAtom2().getAtno() != 137) {
                    // The target is the possibly moved first end; it lies on the original line, so
                    // the direction rad is the same.
                    atom2 = calculateBondPoint(configurer, bond, bond.getAtom2(), atom2, atom1, capSpace);
                }
            }
        }
        // Index 0 is the end at the first atom, index 1 the end at the second atom.
        return new Point2D[]{atom1, atom2};
    }

    /**
     * Probes both edges of a line of the given width, half the width to each side, and keeps the
     * larger reach so that neither corner overlaps the label; a width of 2 probes at +1 and -1.
     */
    double getBiggerIntersectionDistanceFromSides(Point2D source, Point2D target,
                                                  Area areaOfAtomLabel, double rad, double flatness, double lineWidth) {
        double distanceFromPositiveSide = getIntersectionDistance(lineWidth / 2.0, areaOfAtomLabel,
                source, target, rad, flatness);
        double distanceFromNegativeSide = getIntersectionDistance(-lineWidth / 2.0, areaOfAtomLabel,
                source, target, rad, flatness);
        return Math.max(distanceFromPositiveSide, distanceFromNegativeSide);
    }

    /**
     * Subclass hook that returns how far from source, in the direction rad, the drawn lines of
     * this bond type stay inside the atom's label area.
     */
    abstract double getIntersectionDistance(BondConfigurer configurer, MolBond bond, MolAtom atom,
                                            Point2D source, Point2D target, double rad);

    /**
     * Moves the whole segment perpendicular to rad by distanceFromLineCenter; with rad 0 and a
     * distance of 1 the segment moves by (0, 1). The result is measured from the moved source, and
     * a line that misses the area gives 0, so the end does not move.
     */
    double getIntersectionDistance(double distanceFromLineCenter, Area areaOfAtomLabel, Point2D source,
                                   Point2D target, double rad, double flatness) {
        double xCorrection = Math.cos(rad + Math.PI / 2) * distanceFromLineCenter;
        double yCorrection = Math.sin(rad + Math.PI / 2) * distanceFromLineCenter;
        double modifiedSourceX = source.getX() + xCorrection;
        double modifiedSourceY = source.getY() + yCorrection;
        Line2D shiftedLine = new Line2D.Double(modifiedSourceX, modifiedSourceY, target.getX() + xCorrection,
                target.getY() + yCorrection);

        Point2D iPoint = BondGeometry.getFurthestIntersectionPointFromLineP1(areaOfAtomLabel, shiftedLine, flatness);
        if (iPoint != null) {
            return iPoint.distance(modifiedSourceX, modifiedSourceY);
        }
        return 0;
    }

    /**
     * By default the cap space is used unchanged at either atom.
     */
    double transformSpareSpaceToBond(double spareSpace, MolBond bond, MolAtom atom, BondConfigurer configurer) {
        return spareSpace;
    }

    private Point2D addSpareSpace(double spareSpace, double rad, Point2D point) {
        double xPoint = point.getX() + spareSpace * Math.cos(rad);
        double yPoint = point.getY() + spareSpace * Math.sin(rad);
        return new Point2D.Double(xPoint, yPoint);
    }

    /**
     * rad points from source toward target, so a positive reach moves the end inward along the
     * bond.
     */
    private Point2D calculateBondPoint(BondConfigurer configurer, MolBond bond, MolAtom atom, Point2D source, Point2D target, double spareSpace) {
        double rad = Math.atan2(target.getY() - source.getY(), target.getX() - source.getX());
        double r = getIntersectionDistance(configurer, bond, atom, source, target, rad);
        Point2D candidateForEnd = new Point2D.Double(source.getX() + r * Math.cos(rad), source.getY() + r * Math.sin(rad));

        return addSpareSpace(transformSpareSpaceToBond(spareSpace, bond, atom, configurer), rad, candidateForEnd);
    }

    private Point2D cutBondWithBall(BondConfigurer configurer, Point2D source, Point2D target, double r,
                                    double spareSpace) {
        // The covalent-radius-based radius is converted to graphical length before the circle is
        // built around the source atom.
        double radius = configurer.scaleToGraphicalLength(r);
        Ellipse2D ballPath = new Ellipse2D.Double(source.getX() - radius, source.getY() - radius, radius * 2.0d, radius * 2.0d);
        Point2D ip = BondGeometry.getFurthestIntersectionPointFromLineP1(ballPath, new Line2D.Double(source, target), configurer.getDefaultFlattnesForPath());

        // If the line does not cross the circle, the end stays at the atom centre and no cap space
        // is added.
        if (ip == null) return source;

        double rad = Math.atan2(target.getY() - source.getY(), target.getX() - source.getX());
        return addSpareSpace(spareSpace, rad, ip);
    }
}
