/*
 * Makes a wedge outline in the bond frame. The apex is at the origin and the base, as wide as the
 * stereo width, lies at the far end point. It also overrides the bold offsets so the wedge runs
 * exactly between the two end points.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * The wedge of a stereo bond: its apex at atom 1, its base of the stereo width at atom 2.
 */
public class TriangleShapeCalculator extends BoldShapeCalculator {

    @Override
    public Shape getShape(MolBond bond, BondConfigurer configuration) {
        // The length is the distance between the drawn end points; getEndingPoints is called once
        // for each.
        double length = configuration.getEndingPoints(bond)[0].distance(configuration.getEndingPoints(bond)[1]);
        double w = configuration.getStereoLineWidth();
        Path2D p = new Path2D.Double();
        p.moveTo(0, 0);
        // Example: length 40 and width 6 give the corners (0,0), (40,-3) and (40,3).
        p.lineTo(length, -w / 2);
        p.lineTo(length, w / 2);
        p.closePath();
        return p;
    }

    /**
     * The 8 offsets of the bold shape: the wedge reaches neither end past its end points.
     */
    @Override
    protected double[] getOffsets(MolBond bond, BondConfigurer configuration) {
        // Eight zeros, a fresh array on every call.
        return new double[8];
    }
}
