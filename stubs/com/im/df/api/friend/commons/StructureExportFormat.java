// Stand-in for com.im.df.api.friend.commons.StructureExportFormat of the IJC desktop host (absent): the host's policy
// that may restrict structure export to molfile formats; the stand-in does not restrict it.
package com.im.df.api.friend.commons;

public final class StructureExportFormat {

    private StructureExportFormat() {
    }

    public static boolean isExportMolOnly() {
        return false;
    }
}
