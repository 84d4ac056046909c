// In-memory stand-in of the IJC desktop host (absent): a schema of entities, with their rows, and data trees; the
// request engine (RelationalDataRequests) reads the rows. Whether data may be exported is a switch (AccessControls).
package com.im.df.mem;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFSchema;

public final class MemSchema implements DFSchema {

    private final MemItems<DFDataTree> dataTrees = new MemItems<>(DFDataTree::getId);
    private boolean exportAllowed = true;

    /** Creates an entity whose id field (type INTEGER) is {@code idFieldId}. */
    public MemEntity createEntity(String id, String name, String idFieldId) {
        return new MemEntity(id, name, idFieldId);
    }

    /** Creates a data tree with the entity at its root and adds it to the schema. */
    public MemDataTree createDataTree(String id, String name, MemEntity root) {
        MemDataTree tree = new MemDataTree(this, id, name, root);
        dataTrees.add(tree);
        return tree;
    }

    @Override
    public DFItems<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    public boolean isExportAllowed() {
        return exportAllowed;
    }

    public void setExportAllowed(boolean exportAllowed) {
        this.exportAllowed = exportAllowed;
    }
}
