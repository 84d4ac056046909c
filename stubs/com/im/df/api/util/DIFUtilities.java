// Stand-in for com.im.df.api.util.DIFUtilities of the IJC desktop host (absent): capability and data tree look-ups.
// A field has a capability when it implements the capability's interface.
package com.im.df.api.util;

import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

public final class DIFUtilities {

    private DIFUtilities() {
    }

    /** Returns the capability of the field, null when it has none of that type. */
    public static <T> T findCapability(DFField field, Class<T> type) {
        return type.isInstance(field) ? type.cast(field) : null;
    }

    /** Returns the mime type set in the field's extra attributes, or null. */
    public static String findMimeType(DFField field) {
        XAttributeCapability x = findCapability(field, XAttributeCapability.class);
        return x == null ? null : x.getXAttribute("FieldMimeTypeProperty");
    }

    /** Returns the first vertex (depth first from root) of the entity, null when it is not in the tree. */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex root, DFEntity entity) {
        if (root.getEntity().equals(entity)) {
            return root;
        }
        for (DFDataTree.Edge edge : root.getEdges()) {
            DFDataTree.Vertex v = findEntityInDataTree(edge.getDestination(), entity);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
