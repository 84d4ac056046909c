// In-memory stand-in of the IJC desktop host (absent): a result set, the current ids of the root vertex of a data tree
// (child vertices have no state: their rows are not restricted).
package com.im.df.mem;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MemResultSet implements DFResultSet {

    private final DFDataTree dataTree;
    private final Map<DFDataTree.Vertex, VertexState> states = new HashMap<>();

    public MemResultSet(DFDataTree dataTree, List<? extends Comparable<?>> rootIds) {
        this.dataTree = dataTree;
        final DFDataTree.Vertex vertex = dataTree.getRootVertex();
        final List<Comparable<?>> copy = new ArrayList<>(rootIds);
        states.put(vertex, new VertexState() {
            @Override
            public DFDataTree.Vertex getVertex() {
                return vertex;
            }

            @Override
            public List<? extends Comparable<?>> getIds() {
                return copy;
            }
        });
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public VertexState getRootVertexState() {
        return states.get(dataTree.getRootVertex());
    }

    @Override
    public VertexState getVertexState(DFDataTree.Vertex vertex) {
        return states.get(vertex);
    }
}
