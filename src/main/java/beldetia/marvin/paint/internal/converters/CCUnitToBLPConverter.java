/*
 * Expresses a value as a percentage of base, which starts at 1 + 5/9 (about 1.5556):
 * convert(1.5556) gives about 100 and invert(50) about 0.7778. setBase is not overridden, so it
 * replaces the divisor directly.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToBLPConverter extends AbstractUnitConverter {

    private static CCUnitToBLPConverter INSTANCE;

    private CCUnitToBLPConverter() {
        base = 1 + 5 / 9.0;
    }

    @Override
    public double convert(double CCUnitValue) {
        return CCUnitValue / base * 100;
    }

    @Override
    public double invert(double converterValue) {
        return converterValue / 100 * base;
    }

    @Override
    public String toString() {
        return "bl%";
    }

    public static CCUnitToBLPConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToBLPConverter();
        }
        return INSTANCE;
    }

}
