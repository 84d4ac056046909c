/*
 * Supplies the candidate angles for placing an atom-mapping label around an atom, extending
 * AngleProvider with ANGLE_300 as the default.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AtomMappingAngleProvider extends AngleProvider {

	public AtomMappingAngleProvider(LabelingSubject atom, double threshold) {
		super(atom, threshold);
	}

	Angles getDefaultAngle() {
		return Angles.ANGLE_300;
	}

	/**
	 * The main directions come first, counter-clockwise from 300°. Each is then repeated shifted
	 * by half of 15°, so 300° also gives 307.5°. The result cannot be modified.
	 */
	List<Double> getAnglesForAtomMap() {
		List<Double> angles = new ArrayList<>();
		List<Angles> valuesBeginWith = Angles.counterClockwiseValuesBeginWith(Angles.ANGLE_300);
		for (Angles value : valuesBeginWith) {
			angles.add(value.asRadian());
		}
		for (Angles value : valuesBeginWith) {
			double sevenPointFiveDegree = value.asRadian() + (Angles.ANGLE_15.asRadian() / 2);
			double normalizeAngle = Angles.normalizeAngle(sevenPointFiveDegree);
			angles.add(normalizeAngle);
		}
		return Collections.unmodifiableList(angles);
	}

	/**
	 * A single angle is not supported; callers use the candidate list instead.
	 */
	@Override
	public double getAngle() {
		throw new UnsupportedOperationException("getAngle is not used");
	}

}
