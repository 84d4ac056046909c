// Stand-in for com.im.df.api.ddl.DFDataTree of the IJC desktop host (absent): a tree of entities, the master entity at
// the root and detail entities below it.
package com.im.df.api.ddl;

import java.util.List;

public interface DFDataTree {

    String getId();

    String getName();

    DFSchema getSchema();

    Vertex getRootVertex();

    interface Vertex {

        DFEntity getEntity();

        DFDataTree getDataTree();

        /** Returns the edge from the parent vertex, null for the root. */
        Edge getIncomingEdge();

        /** Returns the edges to the child vertices. */
        List<DFDataTree.Edge> getEdges();
    }

    interface Edge {

        /** Returns the parent vertex. */
        Vertex getOrigin();

        /** Returns the child vertex. */
        Vertex getDestination();
    }
}
