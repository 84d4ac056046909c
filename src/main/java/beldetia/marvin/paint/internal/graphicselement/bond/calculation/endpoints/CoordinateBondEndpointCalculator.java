/*
 * Shortens coordinate bonds exactly as single bonds do, except that with the arrow style the cap
 * space at the second atom is cut to a third, so the arrow end stays closer to its label.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * This class calculates the endpoint of a coordinate bond.
 */
public class CoordinateBondEndpointCalculator extends SingleBondEndpointCalculator {

    public static final CoordinateBondEndpointCalculator INSTANCE = new CoordinateBondEndpointCalculator();

    CoordinateBondEndpointCalculator() {
        //nop
    }

    @Override
    double transformSpareSpaceToBond(double spareSpace, MolBond bond, MolAtom atom, BondConfigurer configurer) {
        // Only the second atom's end is affected; with a cap space of 6 it becomes 2 there, while
        // the first atom's end keeps 6.
        if ((atom.equals(bond.getAtom2())) && configurer.getCoordinateBondStyle().equals(CoordinateBondStyle.ARROW)) {
            return spareSpace / 3.0;
        }
        return spareSpace;
    }
}
