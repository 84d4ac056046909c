// Stand-in for com.im.df.api.friend.commons.DFFieldsUtils of the IJC desktop host (absent): the header groups of a
// field in the host's grid view; the in-memory host has no grid view, so no field is grouped.
package com.im.df.api.friend.commons;

import com.im.df.api.ddl.DFField;

import java.util.Collections;
import java.util.List;

public final class DFFieldsUtils {

    private DFFieldsUtils() {
    }

    /** Returns the header group path of the field, outermost first; empty when the field is not grouped. */
    public static List<Comparable<?>> getFieldGroups(DFField field) {
        return Collections.emptyList();
    }
}
