// Stand-in for com.im.df.api.ddl.DFFields of the IJC desktop host (absent): tests of the kind of a field, made from
// its capabilities and its data type name.
package com.im.df.api.ddl;

import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.util.DIFUtilities;

public final class DFFields {

    private DFFields() {
    }

    public static boolean isStructure(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null;
    }

    public static boolean isFloat(DFField field) {
        return "FLOAT".equalsIgnoreCase(field.getType());
    }

    public static boolean isInteger(DFField field) {
        return "INTEGER".equalsIgnoreCase(field.getType());
    }

    public static boolean isDate(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldDateCapability.class) != null;
    }

    /** A URL field is a text field too. */
    public static boolean isText(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldTextCapability.class) != null;
    }

    public static boolean isURL(DFField field) {
        return "URL".equalsIgnoreCase(field.getType());
    }
}
