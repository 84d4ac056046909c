// Stand-in for com.im.df.api.friend.data.filter.ResultsFilter of the IJC desktop host (absent): filters the detail
// records of a response by a query. The in-memory host evaluates no queries: with no query (null) every record passes,
// a query is refused.
package com.im.df.api.friend.data.filter;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFTermExpression;

public class ResultsFilter {

    private final DFDataTree dataTree;

    private ResultsFilter(DFDataTree dataTree) {
        this.dataTree = dataTree;
    }

    public static ResultsFilter createResultsFilter(DFDataTree dataTree) {
        return new ResultsFilter(dataTree);
    }

    /**
     * Updates the filter, which passes every record.
     *
     * @throws UnsupportedOperationException for a query: the in-memory host does not evaluate queries
     */
    public void update(DFTermExpression query) {
        if (query != null) {
            throw new UnsupportedOperationException("The in-memory host evaluates no queries (data tree " + dataTree.getName() + ")");
        }
    }
}
