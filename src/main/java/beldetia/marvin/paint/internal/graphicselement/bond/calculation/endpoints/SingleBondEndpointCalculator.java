package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

public class SingleBondEndpointCalculator extends AbstractEndPointCalculator {

    public static final SingleBondEndpointCalculator INSTANCE = new SingleBondEndpointCalculator();

    SingleBondEndpointCalculator() {
        //nop
    }

    /**
     * The result is the larger of the stroke-edge distance and the centre-line distance, so
     * neither the edges nor the centre enter the label.
     */
    @Override
    double getIntersectionDistance(BondConfigurer configurer, MolBond bond, MolAtom atom,
                                   Point2D source, Point2D target, double rad) {

        Area areaOfAtomLabel = configurer.getPatchForAtomLabel(atom);
        double width = getWidth(configurer, bond, atom);

        //calculates the biggest distance of the endpoints rotated at their own width for cap compensation.
        double rCorner = getBiggerIntersectionDistanceFromSides(source, target, areaOfAtomLabel, rad,
                configurer.getDefaultFlattnesForPath(), width);
        //calculates the middle line offset.
        double rCenter = getIntersectionDistance(0.0, areaOfAtomLabel, source, target, rad,
                configurer.getDefaultFlattnesForPath());

        //Stereo bonds are also checked at half of their width.
        if ((bond.getFlags() & 0x3f0) != 0) {
            double rHalfCorner = getBiggerIntersectionDistanceFromSides(source, target, areaOfAtomLabel, rad,
                    configurer.getDefaultFlattnesForPath(), width / 2.0);
            rCorner = Math.max(rCorner, rHalfCorner);
        }

        return Math.max(rCorner, rCenter);

    }

    /**
     * Determines the width of the line to endpoint calculation.
     *
     * @param configurer the graphical data and parameters.
     * @param bond       the bond that should has its endpoint.
     * @param atom       the atom at the examined end of the bond.
     * @return the width that use to used to calculate the endpoints.
     */
    double getWidth(BondConfigurer configurer, MolBond bond, MolAtom atom) {
        //Line width of bonds with both stereo bits set.
        if ((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.STEREO1_MASK) {
            // With both bits set, a stereo width of 3 and a line width of 1 give 3.5.
            return configurer.getStereoLineWidth() + configurer.getLineWidth(bond) / 2.0f;

        } else if (BondTypeUtil.isConsideredBoldBondAtAtom(bond, atom)) {

            //Preferring the stereo line width.
            if ((bond.getFlags() & 0x3f0) != 0) {
                return configurer.getStereoLineWidth();
            } else {
                return configurer.getBoldLineWidth();
            }

        } else {
            // This is the plain line width, used when neither the stereo nor the bold condition
            // holds.
            return configurer.getLineWidth(bond);
        }
    }


}
