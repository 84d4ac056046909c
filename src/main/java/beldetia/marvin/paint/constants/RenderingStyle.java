/*
 * Encodes the molecule rendering style in a three-bit field at bit 17 of a packed display-options
 * int, and parses it from names, falling back to wireframe with a logged warning. The declaration
 * order doubles as the stored value and as the ranking used by lt and lessOrEquals.
 */
package beldetia.marvin.paint.constants;

import beldetia.common.util.Lazy;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
public enum RenderingStyle {

    WIREFRAME, STICKS, BALLSTICK, SPACEFILL;

    private static final System.Logger logger = System.getLogger(RenderingStyle.class.getName());

    /**
     * Three bits hold 0 to 7, but only four styles exist, so stored values 4 to 7 make get throw.
     */
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x7;

    /**
     * this is the offset of the property related to rendering style in dispopts field
     * from {@link beldetia.struc.MolDispData#dispopts}
     */
    private static final int DISPOPTS_OFFSET = 17;
    /**
     * Lowercase names, computed on the first styles call and shared afterwards.
     */
    private static final Lazy<String[]> styles = Lazy.of(() -> {
            RenderingStyle[] vals = values();
            String[] result = new String[vals.length];
            for (int i = 0; i < vals.length; i++) {
                result[i] = vals[i].toString();
            }
            return result;
        }
    );

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    /**
     * @return the part related to this property of dispopts field from
     * {@link beldetia.struc.MolDispData#dispopts}
     */
    public int toInt() {
        return ordinal() << getDispOptsOffset();
    }

    public int set(int dispopts) {
        return (dispopts & ~getDispOptsMask()) | toInt();
    }

    public boolean lt(RenderingStyle style){
        // Compares by declaration order, so WIREFRAME < STICKS < BALLSTICK < SPACEFILL; for
        // example STICKS.lt(SPACEFILL) is true.
        return ordinal() < style.ordinal();
    }

    public boolean lessOrEquals(RenderingStyle style){
        return ordinal() <= style.ordinal();
    }

    public static String[] styles() {
        return styles.get();
    }

    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }

    public static int getDispOptsMask() {
        return (DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset());
    }

    public static RenderingStyle get(int dispopts) {
        // Masking with 7 << 17 and then shifting down gives 0 to 7; the sign bit is outside the
        // mask, so the index is never negative.
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    public static RenderingStyle toRenderingStyle(String str) {
        try {
            return valueOf(str.toUpperCase());
        } catch (IllegalArgumentException e) {
            final RenderingStyle rs = getDefaultRenderingStyle();
            // The message is built by a supplier, only if WARNING is enabled.
            logger.log(System.Logger.Level.WARNING,
                () -> "Rendering style \""
                    + str
                    + "\" is not supported. Using by default \""
                    + rs.toString()
                    + "\"."
            );
            return rs;
        }
    }

    public static RenderingStyle getFromFlag(int flag) {
        if(flag >= RenderingStyle.values().length) {
            throw new IllegalArgumentException("Invalid dispopts! Rendering style value " + flag + " does not exsits.");
        }
        return RenderingStyle.values()[flag];
    }

    static RenderingStyle getDefaultRenderingStyle() {
        return WIREFRAME;
    }
}
