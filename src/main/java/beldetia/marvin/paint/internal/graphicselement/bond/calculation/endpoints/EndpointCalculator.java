package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.geom.Point2D;

/**
 * This interface bounds together with the help of BondConfigurer the necessary parameters to calculate where
 * a particular bond should start and where should be end.
 */
public interface EndpointCalculator {

    /**
     * Calculates the endpoints of 'bond' respect with 'configurer'. Based on the actual rendering style, the
     * visible atom labels and the ball sizes the bond is shortened at its ends.
     *
     * @param bond       The bond data and terms which will be used for the calculation.
     * @param configurer The graphical configurations and parameters which will be used for the calculation.
     * @return The start and end point of the bond.
     */
    Point2D[] getEndPoints(MolBond bond, BondConfigurer configurer);
}
