// Stand-in for com.im.df.api.dml.DFResultSet of the IJC desktop host (absent): the current rows of a data tree, the
// ids of each vertex.
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;

import java.util.List;

public interface DFResultSet {

    DFDataTree getDataTree();

    VertexState getRootVertexState();

    /** Returns the state of the vertex, null when the result set holds no ids for it. */
    VertexState getVertexState(DFDataTree.Vertex vertex);

    interface VertexState {

        DFDataTree.Vertex getVertex();

        /** Returns the current ids of the vertex. */
        List<? extends Comparable<?>> getIds();
    }
}
