// Stand-in for com.im.df.api.friend.security.AccessControls of the IJC desktop host (absent): the user's permissions
// (not licences). Data export follows the switch of the in-memory schema; structure export is always permitted.
package com.im.df.api.friend.security;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.mem.MemSchema;

public final class AccessControls {

    private AccessControls() {
    }

    public static boolean canExportData(DFSchema schema) {
        return !(schema instanceof MemSchema) || ((MemSchema) schema).isExportAllowed();
    }

    public static boolean canExportStructures(DFEntity entity) {
        return true;
    }
}
