/*
 * Converts by a factor that starts at 18 and that setBase replaces directly; convert(2) returns
 * 36, and all callers share one instance.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToPtConverter extends AbstractUnitConverter {

    private static CCUnitToPtConverter INSTANCE;

    private CCUnitToPtConverter() {
        base = 18;
    }

    @Override
    public String toString() {
        return "pt";
    }

    public static CCUnitToPtConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToPtConverter();
        }
        return INSTANCE;
    }

}
