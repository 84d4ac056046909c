/*
 * A stateful searcher: the caller sets a query and a target, then calls findNextHit until it
 * returns null, and setting either molecule again starts over from the first hit.
 */
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Enumerates the hits of a query in a target. A new query or target restarts the enumeration.
 */
public interface SimpleSearcher {

    void setQuery(Molecule query);

    void setTarget(Molecule target);

    /**
     * Finds the next hit.
     *
     * @return the next hit, null when there are no more
     */
    SearchHit findNextHit() throws SearchException;
}
