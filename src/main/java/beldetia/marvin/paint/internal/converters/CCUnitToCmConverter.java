/*
 * setBase(p) stores p / 72 * 2.54 rather than p, so setBase(18) gives 0.635, the same factor the
 * constructor sets. convert then multiplies by it: convert(2) returns 1.27.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToCmConverter extends AbstractUnitConverter {

    private static CCUnitToCmConverter INSTANCE;
    private static final int PTI = 72;
    private static final double CM_INCH_RATIO = 2.54;

    private CCUnitToCmConverter() {
        base = 0.635;
    }

    @Override
    public void setBase(double base) {
        this.base = base / PTI * CM_INCH_RATIO;
    }

    @Override
    public String toString() {
        return "cm";
    }

    public static CCUnitToCmConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToCmConverter();
        }
        return INSTANCE;
    }

}
