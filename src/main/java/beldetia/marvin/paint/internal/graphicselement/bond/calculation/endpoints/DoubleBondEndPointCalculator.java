/*
 * Finds how far a double bond must retreat from a labelled atom. It probes five lines parallel to
 * the bond axis against the label area: both edges of each of the two drawn lines and the middle
 * between them. It returns the largest reach. Where the lines lie depends on the alignment, and
 * for left or right aligned bold bonds the main line uses the bold width.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * This class calculates the endpoints of a double bond. The terms are:
 * The width of the lines.
 * The line spacing between the two lines.
 * And the offset based on the alignment value.
 */
public class DoubleBondEndPointCalculator extends AbstractEndPointCalculator {
    public static final DoubleBondEndPointCalculator INSTANCE = new DoubleBondEndPointCalculator();

    DoubleBondEndPointCalculator() {
    }

    @Override
    double getIntersectionDistance(BondConfigurer configurer, MolBond bond, MolAtom atom,
                                   Point2D source, Point2D target, double rad) {


        Area atomPath = configurer.getPatchForAtomLabel(atom);
        DoubleBondAlignment.Value alignment = DoubleBondAlignment.getAlignmentOf(bond,
                configurer.isLabel1Visible(bond), configurer.isLabel2Visible(bond));

        double lineSpacing = configurer.getLineSpacing();
        // Centered bonds keep offset 0, so the lines sit at plus and minus half the spacing. With
        // a spacing of 4, left alignment puts the lines at 0 and 4, and right alignment puts them
        // at -4 and 0.
        double offset = 0.0;
        double flatness = configurer.getDefaultFlattnesForPath();
        double lowerBondOffset = getMainLineWidth(configurer, bond, alignment) / 2.0;
        double upperBondOffset = configurer.getLineWidth(bond) / 2.0f;

        if (alignment.equals(DoubleBondAlignment.Value.ALIGN_LEFT)) {
            offset = lineSpacing / 2.0;
        } else if (alignment.equals(DoubleBondAlignment.Value.ALIGN_RIGHT)) {
            offset = -lineSpacing / 2.0;

            // In right alignment the upper line sits on the axis, so the widths swap and the main
            // line's width moves to that line.
            double temp = lowerBondOffset;
            lowerBondOffset = upperBondOffset;
            upperBondOffset = temp;
        }

        double rLowerBond = getIntersectionDistance(offset - lineSpacing / 2.0 - lowerBondOffset, atomPath, source,
                target, rad, flatness);
        double rLowerBondUp = getIntersectionDistance(offset - lineSpacing / 2.0 + lowerBondOffset, atomPath, source,
                target, rad, flatness);
        double rMiddle = getIntersectionDistance(offset, atomPath, source, target, rad, flatness);
        double rUpperBondUp = getIntersectionDistance(offset + lineSpacing / 2.0 - upperBondOffset, atomPath, source,
                target, rad, flatness);
        double rUpperBondDown = getIntersectionDistance(offset + lineSpacing / 2.0 + upperBondOffset, atomPath, source,
                target, rad, flatness);

        // The largest of the five reaches wins, so no edge of either line reaches into the label.
        return Math.max(Math.max(Math.max(Math.max(rLowerBond, rLowerBondUp), rMiddle), rUpperBondUp), rUpperBondDown);
    }

    /**
     * The bold width applies only to a bold bond that is not centered; otherwise the normal line
     * width is used.
     */
    double getMainLineWidth(BondConfigurer configurer, MolBond bond, DoubleBondAlignment.Value alignment) {
        if (!alignment.equals(DoubleBondAlignment.Value.ALIGN_CENTER)) {
            if (bond.isBold()) {
                return configurer.getBoldLineWidth();
            }
        }
        return configurer.getLineWidth(bond);
    }

}
