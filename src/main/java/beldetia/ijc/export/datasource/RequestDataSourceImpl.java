package beldetia.ijc.export.datasource;

import beldetia.ijc.export.api.PlainExportDataSource;

import com.beldetia.ijc.commons.datarequest.api.EntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataResponse;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.friend.data.filter.ResultsFilter;
import com.im.df.api.friend.data.request.RelationalDataRequests;
import com.im.df.api.friend.security.AccessControls;
import com.im.df.api.support.CannotExportDataException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This extension of PlainExportDataSource provides input for an exporter using the request API,
 * built either from a vertex with a list of IDs and a query, or from a result set.
 *
 */
public class RequestDataSourceImpl extends PlainExportDataSource {
    /**
     * True when built from a vertex; then vertex, ids and query are set and resultSet is null.
     * When false, only resultSet is set.
     */
    private final boolean madeFromVertex;
    private final DFDataTree.Vertex vertex;


    /**
     * In order to plainly export data we will need the DataTree IDs of the instances
     */
    private final List<? extends Comparable<?>> ids;
    private final DFResultSet resultSet;
    private final DFTermExpression query;

    /**
     * Creates a data source for the given vertex.
     * @param vertex the vertex for which data will be returned.
     * @param fields the list of fields for which data will be returned.
     * @param ids the IDs of the exported rows
     * @param query the query used to filter the returned data
     */
    public RequestDataSourceImpl(final DFDataTree.Vertex vertex, final List<? extends DFField> fields, List<? extends Comparable<?>> ids, final DFTermExpression query) {
        super(vertex.getEntity(), fields, vertex.getDataTree());
        madeFromVertex = true;
        this.vertex = vertex;
        this.ids = ids;
        this.query = query;
        this.resultSet = null;
    }

    /**
     * Creates a data source for the given result set.
     * @param rs the current result set, containing filters and such.
     * @param fields the list of fields for which data will be returned.
     */
    public RequestDataSourceImpl(final DFResultSet rs, final List<? extends DFField> fields) {
        super(rs.getRootVertexState().getVertex().getEntity(), fields, rs.getDataTree());
        madeFromVertex = false;
        this.vertex = null;
        this.ids = null;
        this.query = null;
        this.resultSet = rs;
    }

    @Override
    public List<? extends Comparable<?>> getIds( final DFEnvironmentRO env) {
        if(madeFromVertex){
            // A vertex-built source always returns the ids given at construction, as a read-only
            // view. A result-set source reads the current ids of the master vertex state on every
            // call.
            return Collections.<Comparable<?>>unmodifiableList(ids);
        }
        return resultSet.getVertexState(getMasterVertex()).getIds();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getSize() {
        // Every size query fetches the full id list just to count it.
        return getIds(DFEnvironmentRO.DEV_NULL).size();
    }

    @Override
    public String getName() {
        return this.getDataTree().getName();
    }

    @Override
    public synchronized DFDataTree.Vertex getMasterVertex() {
        // Picks the vertex given at construction, or else the root vertex of the data tree.
        return madeFromVertex ? this.vertex : getDataTree().getRootVertex();
    }


    @Override
    public RelationalData getData(final List<? extends Comparable<?>> ids, final DFEnvironmentRO env) {
        final DFSchema schema = getDataTree().getSchema();
        // The export permission is checked before any request is prepared, so a denied schema
        // never reaches the data layer.
        if (!AccessControls.canExportData(schema)) {
            throw new CannotExportDataException();
        }
        
        // For a vertex-built source resultSet is null here. The query is applied only later,
        // through the filter branch below.
        final Pair<RelationalDataRequest, MultiEntityDataResponse> pair = RelationalDataRequests.prepare(resultSet, getMasterVertex(), ids, this.entitiesToFields);
        final RelationalDataRequest request = pair.first;
        final RelationalDataResponse response = RelationalDataRequests.process(schema, request, null);
        final Iterator<EntityDataResponse> responseIterator;
        // A result-set source filters with the result set itself. A vertex source builds a
        // ResultsFilter from the query, on the data tree named by the request's tree id.
        if(resultSet != null){
             responseIterator = RelationalDataRequests.filterResponse(response, resultSet).getResponses();
        } else {
            final DFDataTree dataTree = schema.getDataTrees().findItemById(request.getDataTreeId());
            final ResultsFilter filter = ResultsFilter.createResultsFilter(dataTree);
            filter.update(query);
            responseIterator = RelationalDataRequests.filterResponse(response, schema, filter).getResponses();
        }
        final MultiEntityDataResponse medr = pair.second;
        // The filtered responses are added to the multi-entity response that was prepared with the
        // request, and then merged into one result.
        while (responseIterator.hasNext()) {
            medr.add(responseIterator.next());
        }
        return medr.merge();
    }
}
