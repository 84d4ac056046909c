/*
 * Holds one query-to-target atom mapping from a structure search and hands out copies of the
 * stored array.
 */
package beldetia.sss.search;

/**
 * One embedding of a query in a target.
 */
public class SearchHit {

    private final int[] hit;

    public SearchHit(int[] hit) {
        // The array is stored as given, so later changes the caller makes to it show up in this
        // hit.
        this.hit = hit;
    }

    /**
     * Returns the target atom index for each query atom, in query atom order; a query hydrogen
     * matched on an implicit hydrogen of target atom k is -k ({@link Integer#MIN_VALUE} for k = 0).
     */
    public int[] getSingleHit() {
        // A copy, so callers can change the result without altering the hit.
        return hit.clone();
    }
}
