package beldetia.marvin.paint.internal.graphicselement.bond.calculation.bondoffset;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.MolBond;

/**
 * This class computes the offsets of the four line ends of a double bond. The offsets depend on the angles of the
 * bonds connecting to the two atoms of the double bond and on the {@link DoubleBondAlignment.Value} of the bond
 * (ALIGN_CENTER, ALIGN_LEFT or ALIGN_RIGHT).
 * <br/>
 * Line ends at atoms with visible labels get no offset from the connecting bonds. Finally the offsets are
 * corrected with half of the line width where the line caps require it.
 */

public class DoubleBondOffsetCalculator {

    private final MolBond bond;
    private final DoubleBondAlignment.Value alignment;

    private final double bondWidth;
    private final double spacing;
    private final boolean label1Visible;
    private final boolean label2Visible;


    /**
     * Constructor of this calculator object. This will also check, whether the given bond is can identified as
     * double bond with the help of BondTypeUtil class.
     * <br/><br/>
     * Every value except the bond is covered from the BondConfigurer.
     * @param bond the double bond to this calculator works on.
     * @param alignment the alignment can change the offsets in the two lines of the double bond.
     * @param configuration the holder of the lineWidth, lineSpacing and atom labels. This will also needed for the calculation.
     */
    public DoubleBondOffsetCalculator(MolBond bond, DoubleBondAlignment.Value alignment, BondConfigurer configuration) {
        // Any bond that BondTypeUtil does not report as a double line is rejected here, before any
        // field is set.
        if (!BondTypeUtil.isDoubleLine(bond)) {
            throw new IllegalArgumentException("MolBond " + bond + " is not suitable to use with this class.");
        }

        this.bond = bond;
        this.alignment = alignment;
        // The configuration is read only once, so later changes to the configurer do not reach
        // this calculator.
        this.bondWidth = configuration.getLineWidth(bond);
        this.spacing = configuration.getLineSpacing();
        this.label1Visible = configuration.isLabel1Visible(bond);
        this.label2Visible = configuration.isLabel2Visible(bond);
    }

    /**
     * Method that calculates the offsets for every linejoins, you can use the values of the array in the following order:
     * 0 - startYLeft, 1 - endYLeft, 2 - startYRight, 3 - endYRight.
     * @return an array that contains four double values that can be used to the graphical line. In the order, 0 - startYLeft,
     * 1 - endYLeft, 2 - startYRight, 3 - endYRight.
     */
    public double[] getOffsets() {
        // An end whose atom label is visible keeps zero from the connecting bonds, but it can
        // still get the line cap correction below.
        double[] offsets = new double[]{0, 0, 0, 0};

        if (!label1Visible) {
            double[] angles = BondGeometry.getConnectingBondsRelativeTangent(bond, bond.getAtom1());
            double[] s = calculateOffsets(angles);
            // The end at atom1 fills the start slots: 0 for the left line and 2 for the right
            // line.
            offsets[0] = s[0];
            offsets[2] = s[1];
        }
        if (!label2Visible) {
            double[] angles = BondGeometry.getConnectingBondsRelativeTangentInverse(bond, bond.getAtom2());
            double[] s = calculateOffsets(angles);
            // The end at atom2 fills the end slots: 1 for the left line and 3 for the right line.
            offsets[1] = s[0];
            offsets[3] = s[1];
        }

        // The cap correction runs after both ends are set and is added on top of them.
        conformWithLineCaps(offsets);

        return offsets;
    }

    private double[] calculateOffsets(double[] angles) {
        double[] offsets = new double[2];

        // This returns -1.0 when no angle is positive, so the "> 0" tests below mean a bond was
        // found on that side.
        double minPositiveAngle = searchMinPositive(angles);
        // Checks whether the given max negative angle is smaller than zero. If not, this returns 1.0. Means no change.
        double maxNegativeAngle = searchMaxNegative(angles);

        // With centre alignment each line takes the offset from its own side. Left alignment sets
        // only slot 0 and prefers the positive side. Right alignment sets only slot 1 and prefers
        // the negative side.
        if (alignment == DoubleBondAlignment.Value.ALIGN_CENTER) {
            if (minPositiveAngle > 0) {
                offsets[0] = calculateCenteredOffset(minPositiveAngle);
            }
            if (maxNegativeAngle < 0) {
                offsets[1] = calculateCenteredOffset(-maxNegativeAngle);
            }
        } else if (alignment == DoubleBondAlignment.Value.ALIGN_LEFT) {
            if (minPositiveAngle > 0) {
                offsets[0] = calculateAlignedOffset(minPositiveAngle);
            } else if (maxNegativeAngle < 0) {
                offsets[0] = calculateAlignedOffset(-maxNegativeAngle);
            }
        } else {
            if (maxNegativeAngle < 0) {
                offsets[1] = calculateAlignedOffset(-maxNegativeAngle);
            } else if (minPositiveAngle > 0) {
                offsets[1] = calculateAlignedOffset(minPositiveAngle);
            }
        }


        return offsets;
    }

    /**
     * For spacing 4 and an angle of 60 degrees, tan(30°)·2 ≈ 1.155. At 90 degrees the result is 0,
     * and at 120 degrees it is about -1.155.
     */
    protected double calculateCenteredOffset(double angle) {
        // Only angles between 15 and 165 degrees shift the line end.
        if (angle > 0 && angle >= 0.2617993877991494 && angle <= 2.8797932657906435) {
            return (Math.tan(Math.PI / 2 - angle) * spacing / 2.0);
        }
        return 0;
    }

    /**
     * Angles up to 90 degrees give the full spacing. Above that the result is tan((π -
     * angle)/2)·spacing: about 0.577·spacing at 120 degrees and 0 at 180 degrees. The two branches
     * meet at 90 degrees, where tan(45°) = 1.
     */
    private double calculateAlignedOffset(double angle) {
        if (angle > Math.PI / 2) {
            return Math.tan((Math.PI - angle) / 2) * spacing;
        } else if (angle > 0 && angle <= Math.PI / 2) {
            return spacing;
        }
        return 0;
    }

    /**
     * Search the bigger negative angle between -165 and -15 degrees.
     * @param array the candidate angles
     * @return The bigger negative angle or 1.0 if there is no such negative.
     */
    private double searchMaxNegative(double[] array) {
        // -165 degrees
        double maxNegativeValue = -2.8797932657906435;
        boolean hasNegativeValue = false;
        for (double v : array) {
            // at most -15 degrees
            if (v > maxNegativeValue && v <= -0.2617993877991494) {
                maxNegativeValue = v;
                hasNegativeValue = true;
            }
        }
        return hasNegativeValue ? maxNegativeValue : 1.0;
    }

    /**
     * Angles at or below 1e-11 are ignored, so a collinear bond at 0 does not count. There is no
     * upper bound here; the 165 degree limit applies only in calculateCenteredOffset.
     */
    private double searchMinPositive(double[] array) {
        double minPositiveValue = Double.MAX_VALUE;
        boolean hasPositiveValue = false;
        for (double v : array) {
            if (v < minPositiveValue && v > 0.00000000001) {
                minPositiveValue = v;
                hasPositiveValue = true;
            }
        }
        return hasPositiveValue ? minPositiveValue : -1.0;
    }

    /**
     * Modifies the offsets with the respect to the covered lineCaps.
     *
     * @param offsets the calculated offsets to modify.
     */
    private void conformWithLineCaps(double[] offsets) {
        // Left alignment, or butt caps without right alignment, widens slots 0 and 1. Right
        // alignment widens slots 2 and 3. Centre alignment without butt caps gets no correction. A
        // terminal atom with a single bond gets none unless the caps are butt.
        if (alignment == DoubleBondAlignment.Value.ALIGN_LEFT
                || (isCapButt() && alignment != DoubleBondAlignment.Value.ALIGN_RIGHT)) {
            if ((!label1Visible && bond.getAtom1().getBondCount() != 1) || isCapButt()) {
                offsets[0] += bondWidth / 2.0;
            }
            if ((!label2Visible && bond.getAtom2().getBondCount() != 1) || isCapButt()) {
                offsets[1] += bondWidth / 2.0;
            }
        }
        if (alignment == DoubleBondAlignment.Value.ALIGN_RIGHT) {
            if ((!label1Visible && bond.getAtom1().getBondCount() != 1) || isCapButt()) {
                offsets[2] += bondWidth / 2.0;
            }
            if ((!label2Visible && bond.getAtom2().getBondCount() != 1) || isCapButt()) {
                offsets[3] += bondWidth / 2.0;
            }
        }
    }

    /**
     * Query that can be used to decide whether the bond is the type of bond that requires the line cap to be at butt
     * form. (Bold, hashed bond, stereo markings)
     * @return true if line cap needs to be a butt form.
     */
    private boolean isCapButt() {
        // Setting either of the bits 0x10 or 0x20 is enough to require butt caps.
        int stereoFlags = bond.getFlags() & MolBond.STEREO1_MASK;
        return (bond.isBold() || bond.isHashed() ||
                (stereoFlags & MolBond.UP) != 0 || (stereoFlags & MolBond.DOWN) != 0);
    }
}
