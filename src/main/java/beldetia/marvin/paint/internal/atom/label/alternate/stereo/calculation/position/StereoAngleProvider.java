/*
 * Picks the direction for an atom's stereo label: zero radians when no ligand conflicts there,
 * otherwise the first conflict-free angle from a fixed oscillating list, falling back to zero.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StereoAngleProvider extends AngleProvider {
    private static final int TRESHOLD_ANGLE = 35;
    /**
     * The 35-degree threshold is handed to the superclass in radians, about 0.611, for its
     * conflict test.
     */
    private static final double TRESHOLD_ANGLE_AS_RADIAN = Math.toRadians(TRESHOLD_ANGLE);

    StereoAngleProvider(final MolAtom atom) {
        super(new LabelingSubject(atom), TRESHOLD_ANGLE_AS_RADIAN);
    }

    StereoAngleProvider(final LabelingSubject atomWrapper) {
        super(atomWrapper, TRESHOLD_ANGLE_AS_RADIAN);
    }

    @Override
    public double getAngle() {
        final List<Double> angles = getOscillatedAnglesForStereo();
        final double defaultAngle = Angles.ANGLE_0.asRadian();
        final boolean thereIsNoConflictingLigand = !hasConflictingLigand(defaultAngle);
        if (thereIsNoConflictingLigand) {
            return defaultAngle;
        }
        // Candidates are tried in list order, so smaller deviations win: 15 degrees, then its
        // opposite, then 30, and so on.
        for (final Double angle : angles) {
            if (!hasConflictingLigand(angle)) {
                return angle;
            }
        }
        // Reached only when every candidate conflicts too; zero is used even though it also
        // conflicts.
        return defaultAngle;
    }

    /**
     * Provides the candidate angles as radian: each listed angle followed by its normalized opposite.
     */
    private List<Double> getOscillatedAnglesForStereo() {
        final List<Double> angles = new ArrayList<Double>();
        // 60 degrees is not among the candidates; each value yields two entries, giving 20 in
        // increasing order.
        final Angles[] values = {Angles.ANGLE_15, Angles.ANGLE_30, Angles.ANGLE_45, Angles.ANGLE_75, Angles.ANGLE_90,
                Angles.ANGLE_105, Angles.ANGLE_120, Angles.ANGLE_135, Angles.ANGLE_150, Angles.ANGLE_165};
        for (final Angles value : values) {
            angles.add(value.asRadian());
            angles.add(Angles.normalizeAngle(value.asOppositeRadian()));
        }
        return Collections.unmodifiableList(angles);
    }
}
