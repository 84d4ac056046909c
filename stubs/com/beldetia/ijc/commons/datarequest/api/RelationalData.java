// Stand-in for com.beldetia.ijc.commons.datarequest.api.RelationalData of the IJC desktop host (absent): the rows of
// a request, one per master id. In a row, a field of the master entity holds its value; a field of an entity below
// the master holds a Multimap from the parent record's id to the values, in row order.
package com.beldetia.ijc.commons.datarequest.api;

import java.util.Collection;
import java.util.function.Function;

public interface RelationalData {

    /** Returns the row of the master id, null when there is no data for it. */
    Row row(Comparable<?> id);

    /** Returns the master ids that have rows, in request order. */
    Iterable<? extends Comparable<?>> rowIds();

    Collection<String> fieldIds();

    /**
     * Returns a copy with the cells of the given fields mapped.
     *
     * @return a copy in which every non-null cell of the given fields holds {@code f(cell)}; a Multimap cell is passed
     *         whole
     */
    RelationalData mapCells(Function<RelationalData.Cell, Object> f, Collection<String> fieldIds);

    interface Row {

        Object value(String fieldId);

        Collection<String> fieldIds();
    }

    interface Cell {

        String fieldId();

        Object value();
    }
}
