/*
 * Stores the coordinate-bond style, solid or arrow, as a single bit at position 9 of a packed
 * display-options int, converting between that bit, the ordinal flag and lowercase names.
 */
package beldetia.marvin.paint.constants;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
public enum CoordinateBondStyle {
    SOLID, ARROW;

    /**
     * With offset 9 the mask is 0x200.
     */
    @SuppressWarnings("JavadocReference")
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x1;

    /**
     * this is the offset of the property related to Coordinate Bond style in
     * dispopts field from {@link MolDispData#dispopts}
     */
    @SuppressWarnings("JavadocReference")
    private static final int DISPOPTS_OFFSET = 9;
    private static String[] styles;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    /**
     * @return the part related to this property of dispopts field
     * from {@link MolDispData#dispopts}
     */
    public int toInt() {
        // ARROW yields 1 << 9, that is 512.
        return ordinal() << getDispOptsOffset();
    }
    
    public int toFlag() {
        return ordinal();
    }

    public int set(int dispopts) {
        // ARROW.set(0x100) keeps bit 8 and adds bit 9, giving 0x300.
        return (dispopts & ~getDispOptsMask()) | toInt();
    }

    public static String[] styles() {
        // Filled lazily on the first call and then returned as the same array each time.
        if (styles == null) {
            CoordinateBondStyle[] vals = values();
            styles = new String[vals.length]; 
            for (int i = 0; i < vals.length; i++) {
                styles[i] = vals[i].toString();
            }
        }
        return styles;
    }

    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }

    public static int getDispOptsMask() {
        return (DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset());
    }

    public static CoordinateBondStyle get(int dispopts) {
        // The masked bit is shifted down to 0 or 1, always a valid ordinal.
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    public static CoordinateBondStyle getFromFlag(int flag) {
        if (flag >= 0 && flag < values().length) {
            return values()[flag];
        } else {
            throw new IllegalArgumentException("Invalid dispopts! Coordinate Bond style value " + flag + " does not exsits.");
        }
    }

    public static CoordinateBondStyle toCoordinateBondStyle(String str) {
        // Accepts names in any case; an unknown name makes valueOf throw IllegalArgumentException.
        return valueOf(str.toUpperCase());
    }

    public static int getValueCount() {
        return values().length;
    }
}
