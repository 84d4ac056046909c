// In-memory stand-in of the IJC desktop host (absent): a data tree; each edge names the field of the child entity that
// holds the id of the parent record.
package com.im.df.mem;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MemDataTree implements DFDataTree {

    private final MemSchema schema;
    private final String id;
    private final String name;
    private final MemVertex root;

    MemDataTree(MemSchema schema, String id, String name, MemEntity rootEntity) {
        this.schema = schema;
        this.id = id;
        this.name = name;
        this.root = new MemVertex(rootEntity, null);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public MemVertex getRootVertex() {
        return root;
    }

    public final class MemVertex implements DFDataTree.Vertex {

        private final MemEntity entity;
        private final MemEdge incoming;
        private final List<DFDataTree.Edge> edges = new ArrayList<>();

        private MemVertex(MemEntity entity, MemEdge incoming) {
            this.entity = entity;
            this.incoming = incoming;
        }

        /**
         * Adds a child vertex below this one.
         *
         * @param linkFieldId the field of the child entity that holds the id of this vertex's record
         * @return the vertex of the child entity below this one
         */
        public MemVertex addChild(MemEntity child, String linkFieldId) {
            MemEdge edge = new MemEdge(this, linkFieldId);
            edge.destination = new MemVertex(child, edge);
            edges.add(edge);
            return edge.destination;
        }

        @Override
        public DFEntity getEntity() {
            return entity;
        }

        @Override
        public DFDataTree getDataTree() {
            return MemDataTree.this;
        }

        @Override
        public MemEdge getIncomingEdge() {
            return incoming;
        }

        @Override
        public List<DFDataTree.Edge> getEdges() {
            return Collections.unmodifiableList(edges);
        }
    }

    public static final class MemEdge implements DFDataTree.Edge {

        private final MemVertex origin;
        private final String linkFieldId;
        private MemVertex destination;

        private MemEdge(MemVertex origin, String linkFieldId) {
            this.origin = origin;
            this.linkFieldId = linkFieldId;
        }

        @Override
        public MemVertex getOrigin() {
            return origin;
        }

        @Override
        public MemVertex getDestination() {
            return destination;
        }

        /** Returns the field of the child entity that holds the parent record's id. */
        public String getLinkFieldId() {
            return linkFieldId;
        }
    }
}
