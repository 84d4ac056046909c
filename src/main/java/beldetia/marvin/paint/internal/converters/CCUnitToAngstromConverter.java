/*
 * Lazily created single instance that converts by a factor of 1.54, so 2 units become 3.08;
 * setBase on it changes the factor for every caller.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToAngstromConverter extends AbstractUnitConverter {

    private static CCUnitToAngstromConverter INSTANCE;

    private CCUnitToAngstromConverter() {
        base = 1.54;
    }

    @Override
    public String toString() {
        return "Å";
    }

    public static CCUnitToAngstromConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToAngstromConverter();
        }
        return INSTANCE;
    }

}
