// Stand-in for com.im.df.api.friend.data.request.RelationalDataRequests of the IJC desktop host (absent): the request
// engine. It reads the rows of the in-memory host (com.im.df.mem): the master records of the requested ids, below them
// the records whose link field holds the id of a parent record, and merges them into one row per master id.
package com.im.df.api.friend.data.request;

import com.beldetia.ijc.commons.datarequest.api.EntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataResponse;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.filter.ResultsFilter;
import com.im.df.mem.MemDataTree;
import com.im.df.mem.MemEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class RelationalDataRequests {

    private RelationalDataRequests() {
    }

    /**
     * Prepares a request for the given fields of the records of the given ids.
     *
     * @param rs the result set of the data source, null for a data source made from a vertex
     * @param fields the requested fields per vertex; the vertices must lie below the master (or be it)
     * @return the request (with the id fields of every entity from the master down to each requested vertex) and an
     *         empty response for it
     */
    public static Pair<RelationalDataRequest, MultiEntityDataResponse> prepare(DFResultSet rs, DFDataTree.Vertex master,
            List<? extends Comparable<?>> ids, SetMultimap<DFDataTree.Vertex, DFField> fields) {
        Request request = new Request(master, ids);
        request.fields.put(master, master.getEntity().getIdField().getId());
        for (Map.Entry<DFDataTree.Vertex, Collection<DFField>> e : fields.asMap().entrySet()) {
            for (DFDataTree.Vertex v = e.getKey(); v != master; v = v.getIncomingEdge().getOrigin()) {
                if (v.getIncomingEdge() == null) {
                    throw new IllegalArgumentException(e.getKey() + " is not below " + master);
                }
                request.fields.put(v, v.getEntity().getIdField().getId());
            }
            for (DFField f : e.getValue()) {
                request.fields.put(e.getKey(), f.getId());
            }
        }
        return Pair.of(request, new Merger());
    }

    /**
     * Reads the requested records from the in-memory entities.
     *
     * @return one response per requested vertex, parents before children
     */
    public static RelationalDataResponse process(DFSchema schema, RelationalDataRequest request, DFEnvironmentRO env) {
        Request r = (Request) request;
        List<EntityDataResponse> out = new ArrayList<>();
        collect(r, r.master, null, out);
        return out::iterator;
    }

    private static void collect(Request r, DFDataTree.Vertex vertex, VertexResponse parent, List<EntityDataResponse> out) {
        if (!r.fields.containsKey(vertex)) {
            return;
        }
        MemEntity entity = (MemEntity) vertex.getEntity();
        String idField = entity.getIdField().getId();
        VertexResponse resp = new VertexResponse(vertex, parent == null, r.fields.get(vertex));
        if (parent == null) {
            Map<Object, Map<String, Object>> byId = new HashMap<>();
            for (Map<String, Object> row : entity.getRows()) {
                byId.put(row.get(idField), row);
            }
            for (Comparable<?> id : r.ids) {
                Map<String, Object> row = byId.get(id);
                if (row != null) {
                    resp.add(id, null, row);
                }
            }
        } else {
            String link = ((MemDataTree.MemEdge) vertex.getIncomingEdge()).getLinkFieldId();
            Set<Comparable<?>> parentIds = new HashSet<>();
            for (Record rec : parent.records) {
                parentIds.add(rec.id);
            }
            for (Map<String, Object> row : entity.getRows()) {
                if (parentIds.contains(row.get(link))) {
                    resp.add((Comparable<?>) row.get(idField), (Comparable<?>) row.get(link), row);
                }
            }
        }
        out.add(resp);
        for (DFDataTree.Edge e : vertex.getEdges()) {
            collect(r, e.getDestination(), resp, out);
        }
    }

    /**
     * Filters a response by the ids of a result set.
     *
     * @return the response as it is: an in-memory result set holds ids of the root vertex only, and master records
     *         are kept
     */
    public static RelationalDataResponse filterResponse(RelationalDataResponse response, DFResultSet rs) {
        return response;
    }

    /**
     * Filters a response through a results filter.
     *
     * @return the response as it is: the filter passes every record (see {@link ResultsFilter})
     */
    public static RelationalDataResponse filterResponse(RelationalDataResponse response, DFSchema schema, ResultsFilter filter) {
        return response;
    }

    private static final class Request implements RelationalDataRequest {

        private final DFDataTree.Vertex master;
        private final List<Comparable<?>> ids;
        private final SetMultimap<DFDataTree.Vertex, String> fields = LinkedHashMultimap.create();

        Request(DFDataTree.Vertex master, List<? extends Comparable<?>> ids) {
            this.master = master;
            this.ids = new ArrayList<>(ids);
        }

        @Override
        public String getDataTreeId() {
            return master.getDataTree().getId();
        }
    }

    private record Record(Comparable<?> id, Comparable<?> parentId, Map<String, Object> values) {
    }

    private static final class VertexResponse implements EntityDataResponse {

        private final DFDataTree.Vertex vertex;
        private final boolean master;
        private final Set<String> fieldIds;
        private final List<Record> records = new ArrayList<>();

        VertexResponse(DFDataTree.Vertex vertex, boolean master, Set<String> fieldIds) {
            this.vertex = vertex;
            this.master = master;
            this.fieldIds = fieldIds;
        }

        void add(Comparable<?> id, Comparable<?> parentId, Map<String, Object> row) {
            Map<String, Object> values = new HashMap<>();
            for (String f : fieldIds) {
                values.put(f, row.get(f));
            }
            records.add(new Record(id, parentId, values));
        }
    }

    private static final class Merger implements MultiEntityDataResponse {

        private final List<VertexResponse> responses = new ArrayList<>();

        @Override
        public void add(EntityDataResponse response) {
            responses.add((VertexResponse) response);
        }

        /**
         * One row per master record, in request order: master fields hold their values, fields below the master a
         * LinkedListMultimap from the parent record's id to the values. A record whose parent is not there is left out.
         */
        @Override
        public RelationalData merge() {
            Set<String> fieldIds = new LinkedHashSet<>();
            Map<DFDataTree.Vertex, Map<Comparable<?>, Comparable<?>>> masterOf = new HashMap<>();
            Map<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();
            for (VertexResponse vr : responses) {
                fieldIds.addAll(vr.fieldIds);
                Map<Comparable<?>, Comparable<?>> mine = new HashMap<>();
                masterOf.put(vr.vertex, mine);
                if (vr.master) {
                    for (Record rec : vr.records) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        rec.values.forEach((f, v) -> {
                            if (v != null) {
                                row.put(f, v);
                            }
                        });
                        rows.put(rec.id, row);
                        mine.put(rec.id, rec.id);
                    }
                    continue;
                }
                for (Map<String, Object> row : rows.values()) {
                    for (String f : vr.fieldIds) {
                        row.put(f, LinkedListMultimap.create());
                    }
                }
                Map<Comparable<?>, Comparable<?>> parents = masterOf.getOrDefault(
                        vr.vertex.getIncomingEdge().getOrigin(), Collections.emptyMap());
                for (Record rec : vr.records) {
                    Comparable<?> masterId = parents.get(rec.parentId);
                    if (masterId == null) {
                        continue;
                    }
                    mine.put(rec.id, masterId);
                    Map<String, Object> row = rows.get(masterId);
                    for (String f : vr.fieldIds) {
                        @SuppressWarnings("unchecked")
                        Multimap<Comparable<?>, Object> values = (Multimap<Comparable<?>, Object>) row.get(f);
                        values.put(rec.parentId, rec.values.get(f));
                    }
                }
            }
            return new MapData(new ArrayList<>(fieldIds), rows);
        }
    }

    private record MapCell(String fieldId, Object value) implements RelationalData.Cell {
    }

    private static final class MapData implements RelationalData {

        private final List<String> fieldIds;
        private final Map<Comparable<?>, Map<String, Object>> rows;

        MapData(List<String> fieldIds, Map<Comparable<?>, Map<String, Object>> rows) {
            this.fieldIds = Collections.unmodifiableList(fieldIds);
            this.rows = rows;
        }

        @Override
        public Row row(Comparable<?> id) {
            final Map<String, Object> values = rows.get(id);
            if (values == null) {
                return null;
            }
            return new Row() {
                @Override
                public Object value(String fieldId) {
                    return values.get(fieldId);
                }

                @Override
                public Collection<String> fieldIds() {
                    return fieldIds;
                }
            };
        }

        @Override
        public Iterable<? extends Comparable<?>> rowIds() {
            return Collections.unmodifiableSet(rows.keySet());
        }

        @Override
        public Collection<String> fieldIds() {
            return fieldIds;
        }

        @Override
        public RelationalData mapCells(Function<Cell, Object> f, Collection<String> mappedFieldIds) {
            Map<Comparable<?>, Map<String, Object>> mapped = new LinkedHashMap<>();
            for (Map.Entry<Comparable<?>, Map<String, Object>> row : rows.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>(row.getValue());
                for (Map.Entry<String, Object> cell : values.entrySet()) {
                    if (mappedFieldIds.contains(cell.getKey())) {
                        cell.setValue(f.apply(new MapCell(cell.getKey(), cell.getValue())));
                    }
                }
                mapped.put(row.getKey(), values);
            }
            return new MapData(fieldIds, mapped);
        }
    }
}
