package beldetia.marvin.paint.internal.converters;

/**
 * For the same base, convert and invert undo each other. How setBase reads its argument differs:
 * the cm and inch converters expect points.
 */
public interface UnitConverter {

    /**
     * Set base unit (number of points per unit)
     * @param base
     */
    void setBase(double base);

    /**
     * Conversion value from total bond length
     * @param CCUnitValue
     * @return double
     */
    double convert(double CCUnitValue);

    /**
     * Inverse conversion to total bond length.
     * @param converterValue
     * @return double
     */
    double invert(double converterValue);

    /**
     * Returns unit name
     * @return String
     */
    String toString();

}
