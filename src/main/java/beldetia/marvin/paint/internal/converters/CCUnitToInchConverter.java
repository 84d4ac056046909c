/*
 * setBase(p) stores p / 72, so setBase(18) gives the starting factor 0.25, and convert(2) then
 * returns 0.5.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToInchConverter extends AbstractUnitConverter {

    private static final int PTI = 72;
    private static CCUnitToInchConverter INSTANCE;

    private CCUnitToInchConverter() {
        base = 0.25;
    }

    @Override
    public void setBase(double base) {
        this.base = base / PTI;
    }

    @Override
    public String toString() {
        return "inch";
    }

    public static CCUnitToInchConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToInchConverter();
        }
        return INSTANCE;
    }

}
