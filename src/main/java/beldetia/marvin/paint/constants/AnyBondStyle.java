/*
 * Maps the any-bond drawing style to a two-bit field at bit 21 of a packed display-options int,
 * and picks a style from molecule properties. set and toInt write the field from the ordinal, and
 * get reads it back through getFromFlag, so the declaration order of the constants is the stored
 * encoding.
 */
package beldetia.marvin.paint.constants;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
public enum AnyBondStyle {
    AUTO, DASHED, SOLID;

    /**
     * The field is two bits wide, so it can hold 0 to 3 while only three styles exist; a stored 3
     * makes get throw.
     */
    @SuppressWarnings("JavadocReference")
    private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x3;

    /**
     * this is the offset of the property related to Any Bond display in dispopts field
     * from {@link MolDispData#dispopts}
     */
    @SuppressWarnings("JavadocReference")
    private static final int DISPOPTS_OFFSET = 21;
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
        // For example SOLID, ordinal 2, yields 2 << 21.
        return ordinal() << getDispOptsOffset();
    }
    
    public int toFlag() {
        return ordinal();
    }

    public int set(int dispopts) {
        // Clears the old field before OR-ing in the new one, so switching DASHED to AUTO leaves
        // zero there rather than mixed bits; other fields are untouched.
        return (dispopts & ~getDispOptsMask()) | toInt();
    }

    public static String[] styles() {
        // Built once on the first call; later calls return the same shared array.
        if (styles == null) {
            AnyBondStyle[] vals = values();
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

    public static AnyBondStyle get(int dispopts) {
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    public static AnyBondStyle getFromFlag(int flag) {
        if (flag >= 0 && flag < values().length) {
            return values()[flag];
        } else {
            throw new IllegalArgumentException("Invalid dispopts! Any Bond style value " + flag + " does not exsits.");
        }
    }

    public static AnyBondStyle toAnyBondStyle(String str) {
        return valueOf(str.toUpperCase());
    }

    public static int getValueCount() {
        return values().length;
    }

    public static AnyBondStyle getStyleFromPropertiesOf(MolBond bond) {
        boolean anyBondIsSolidLine = false;
        MoleculeGraph p = bond.getParent();
        // Walks up the parent chain while the parent is a Molecule; the nearest one defining
        // anyBondsFromCoords decides, and any value other than true means dashed. AUTO is never
        // returned.
        while (p != null && p instanceof Molecule) {
            String s = MPropHandler.getPropertyString(p, "anyBondsFromCoords");
            if (s != null) {
                anyBondIsSolidLine = s.equals("true");
                break;
            } else {
                p = p.getParent();
            }
        }
        if (anyBondIsSolidLine) {
            return SOLID;
        }

        return DASHED;
    }
}
