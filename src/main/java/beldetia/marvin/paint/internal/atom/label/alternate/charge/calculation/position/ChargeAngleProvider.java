/*
 * Picks the angle for an atom's charge sign from the candidates 30, 45 and 75 degrees. It returns
 * the first one the superclass does not report as having a conflicting ligand, with 15 degrees
 * passed as the threshold.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ChargeAngleProvider extends AngleProvider {

    private static final double THRESHOLD_ANGLE = Angles.ANGLE_15.asRadian();

    ChargeAngleProvider(LabelingSubject atomWrapper) {
        super(atomWrapper, THRESHOLD_ANGLE);
    }

    @Override
    public double getAngle() {
        List<Double> angles = getSelectedAnglesForCharge();
        double defaultValue = Angles.ANGLE_30.asRadian();
        for (Double angle : angles) {
            if (!hasConflictingLigand(angle)) {
                return angle;
            }
        }

        // If every candidate conflicts, the fallback is 30 degrees, the same as the first
        // candidate.
        return defaultValue;
    }

    /**
     * Order matters, because getAngle tries the angles from first to last.
     */
    private List<Double> getSelectedAnglesForCharge() {
        List<Double> angles = new ArrayList<>();
        angles.add(Angles.ANGLE_30.asRadian());
        angles.add(Angles.ANGLE_45.asRadian());
        angles.add(Angles.ANGLE_75.asRadian());

        return Collections.unmodifiableList(angles);
    }
}
