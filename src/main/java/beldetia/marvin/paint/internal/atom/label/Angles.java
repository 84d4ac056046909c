/*
 * Fixed angles in 15-degree steps from 0 to 360, stored as radians, plus static helpers for label
 * placement. normalizeAngle maps any finite angle into [0, 2π]. The quadrant lookup and the
 * point-angle helper both use it. counterClockwiseValuesBeginWith gives the constants in
 * declaration order, rotated to start at a chosen one.
 */
package beldetia.marvin.paint.internal.atom.label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public enum  Angles {

    ANGLE_0(0.0),
    ANGLE_15(0.2617993877991494),
    ANGLE_30(0.5235987755982988),
    ANGLE_45(0.7853981633974483),
    ANGLE_60(1.0471975511965976),
    ANGLE_75(1.3089969389957472),
    ANGLE_90(1.5707963267948966),
    ANGLE_105(1.832595714594046),
    ANGLE_120(2.0943951023931953),
    ANGLE_135(2.356194490192345),
    ANGLE_150(2.6179938779914944),
    ANGLE_165(2.8797932657906435),
    ANGLE_180(3.141592653589793),
    ANGLE_195(3.4033920413889427),
    ANGLE_210(3.665191429188092),
    ANGLE_225(3.9269908169872414),
    ANGLE_240(4.1887902047863905),
    ANGLE_255(4.4505895925855405),
    ANGLE_270(4.71238898038469),
    ANGLE_285(4.974188368183839),
    ANGLE_300(5.235987755982989),
    ANGLE_315(5.497787143782138),
    ANGLE_330(5.759586531581287),
    ANGLE_345(6.021385919380436),
    ANGLE_360(6.283185307179586);


    /**
     * Angle in radians, for example π/12 for the 15-degree step.
     */
    private final double value;

    Angles(final double value) {
        this.value = value;
    }

    public double asRadian() {
        return value;
    }

    public double asOppositeRadian(){
        return -value;
    }

    /**
     * Returns all 25 constants as a read-only rotated list. For ANGLE_345 the list is 345, 360, 0,
     * 15 and so on up to 330, so 0 and 360 both appear.
     */
    public static List<Angles> counterClockwiseValuesBeginWith(Angles subjectAngle) {
        Objects.requireNonNull(subjectAngle, "subjectAngle must be not null!");
        List<Angles> angles = new ArrayList<>();
        Angles[] enumValues = values();
        for (int i = subjectAngle.ordinal(); i <= enumValues.length - 1; i++) {
            angles.add(enumValues[i]);
        }
        for (int i = 0; i < subjectAngle.ordinal(); i++) {
            angles.add(enumValues[i]);
        }
        return Collections.unmodifiableList(angles);
    }

    public static double angleBetweenTwoPointsWithFixedPoint(double point1X, double point1Y, double point2X,
            double point2Y, double fixedX, double fixedY) {
        // The y differences are taken as fixed minus point, which flips the y axis. On a y-down
        // screen, angles therefore grow counterclockwise as seen.
        double angle1 = Math.atan2(fixedY - point1Y, point1X - fixedX);
        double angle2 = Math.atan2(fixedY - point2Y, point2X - fixedX);
        return normalizeAngle(angle1 - angle2);
    }

    /**
     * Recursively adds or subtracts 2π until the value lies in [0, 2π], both ends included. For
     * example -π/2 gives 3π/2, and 7 gives about 0.717. NaN is returned unchanged.
     */
    public static double normalizeAngle(double subjectAngleAsRadian) {
        if (Double.isNaN(subjectAngleAsRadian)) {
            return subjectAngleAsRadian;
        }
        if (subjectAngleAsRadian >= ANGLE_0.asRadian()) {
            if (subjectAngleAsRadian > ANGLE_360.asRadian()) {
                return normalizeAngle(subjectAngleAsRadian - ANGLE_360.asRadian());
            } else {
                return subjectAngleAsRadian;
            }
        } else {
            return normalizeAngle(subjectAngleAsRadian + ANGLE_360.asRadian());
        }
    }

    /**
     *
     * @param angleInRadian not normalized
     */
    public static Quadrants getQuadrantByAngle(double angleInRadian){
        double normalizedDegree = Angles.normalizeAngle(angleInRadian);
        return Angles.getQuadrants(normalizedDegree);
    }

    private static Quadrants getQuadrants(double normalizedAngle) {
        if (normalizedAngle <= ANGLE_90.asRadian()) {
            return Quadrants.I;
        } else if (normalizedAngle <= ANGLE_180.asRadian()) {
            return Quadrants.II;
        } else if (normalizedAngle <= ANGLE_270.asRadian()) {
            return Quadrants.III;
        } else {
            return Quadrants.IV;
        }
    }

}
