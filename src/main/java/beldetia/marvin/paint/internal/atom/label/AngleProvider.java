/*
 * Tests whether a proposed label angle around an atom comes too close to any bond leading to the
 * atom's neighbours. Each neighbour's direction is taken with atan2 from the subject atom's
 * location and normalized with Angles.normalizeAngle. It is then compared with the normalized
 * candidate against a threshold, with the wrap-around near 2π handled on both sides. Bonds wider
 * than single, or with a wide bond start, get the threshold widened by 20 degrees. Subclasses
 * supply the candidate through getAngle.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

public abstract class AngleProvider {

    private final LabelingSubject atomWrapper;
    /**
     * Extra 20 degrees, in radians, added to the threshold for wide bonds.
     */
    private final double THRESHOLD_ADJUSTMENT = Math.toRadians(20d);

    /**
     * Half-width, in radians, of the forbidden sector around each ligand direction.
     */
    private final double threshold;

    protected AngleProvider(LabelingSubject atomWrapper, double threshold) {
        this.atomWrapper = atomWrapper;
        this.threshold = threshold;
    }

    /**
     * Decides if the candidate angle is well-separated from the angles of the other ligands or not.
     *
     * @param candidateAngle
     *         candidate angle as radian
     * @return true if the angle of one of the ligands falls into the specified threshold interval, otherwise returns
     * false
     */
    public boolean hasConflictingLigand(double candidateAngle) {
        double normalizedCandidateAngle = Angles.normalizeAngle(candidateAngle);
        DPoint3 thisAtomLocation = atomWrapper.getLocation();

        for (MolAtom ligandAtom : atomWrapper.getLigands()) {
            // Bonds drawn wider than a single bond take up more room, so they use the widened
            // threshold.
            boolean shouldExtendThreshold = atomWrapper.isBondWiderThanSingle(ligandAtom)
                    || atomWrapper.hasWiderBondStart(ligandAtom);
            final double normalizedLigandAtomAngle = getNormalizedLigandAtomAngle(thisAtomLocation, ligandAtom);
            // Both angles lie in [0, 2π], so the difference lies in [0, 2π]. Directions just
            // either side of 0 give a difference near 2π, which the second test in each check
            // catches.
            double absoluteDifferenceBetweenAngles = Math.abs(normalizedCandidateAngle - normalizedLigandAtomAngle);
            if (shouldExtendThreshold) { // check with extended threshold
                if (checkExtendedAngleDifference(absoluteDifferenceBetweenAngles)) {
                    return true;
                }
            } else {
                if (checkAngleDifference(absoluteDifferenceBetweenAngles)) {
                    return true;
                }
            }
        }
        // Reached when no ligand is within range, including when the atom has no ligands.
        return false;
    }

    private boolean checkExtendedAngleDifference(double absoluteDifferenceBetweenAngles) {
        return isLessThanExtendedThresholdAngle(absoluteDifferenceBetweenAngles) || isGreaterThanSubtractionOf360AndExtendedThreshold(
                absoluteDifferenceBetweenAngles);
    }

    private boolean checkAngleDifference(double absoluteDifferenceBetweenAngles) {
        return isLessThanThresholdAngle(absoluteDifferenceBetweenAngles) || isGreaterThanSubtractionOf360AndThreshold(
                absoluteDifferenceBetweenAngles);
    }

    /**
     * Wrap-around case: with a threshold of 30 degrees, a candidate at 350 and a ligand at 10
     * differ by 340 degrees. That is more than 330, so they conflict.
     */
    private boolean isGreaterThanSubtractionOf360AndThreshold(double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles > Angles.ANGLE_360.asRadian() - threshold;
    }

    private boolean isGreaterThanSubtractionOf360AndExtendedThreshold(double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles > Angles.ANGLE_360.asRadian() - (threshold + THRESHOLD_ADJUSTMENT);
    }

    private boolean isLessThanThresholdAngle(double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles < threshold;
    }

    private boolean isLessThanExtendedThresholdAngle(double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles < threshold + THRESHOLD_ADJUSTMENT;
    }

    private double getNormalizedLigandAtomAngle(DPoint3 thisAtomLocation, MolAtom ligandAtom) {
        double ligandAtomAngle = getLigandAtomAngle(thisAtomLocation, ligandAtom);
        return Angles.normalizeAngle(ligandAtomAngle);
    }

    /**
     * atan2 of the vector from the subject atom to the ligand gives an angle in (-π, π] measured
     * from the +x axis.
     */
    private double getLigandAtomAngle(DPoint3 thisAtomLocation, MolAtom ligandAtom) {
        DPoint3 atomLocation = ligandAtom.getLocation();
        atomLocation.subtract(thisAtomLocation);
        return Math.atan2(atomLocation.y, atomLocation.x);
    }

    /**
     * The candidate label angle proposed by the concrete subclass.
     */
    public abstract double getAngle();
}
