/*
 * Implements the reaction search factory by building a new ReactionSearch or
 * ReactingCenterComparator on every call, returned under their base types.
 */
package beldetia.sss.search.reaction;

import beldetia.sss.search.ExtendedSearcherBase;
import beldetia.sss.search.MolComparator;
import beldetia.sss.search.ReactingCenterComparator;
import beldetia.sss.search.ReactionSearch;
import beldetia.sss.search.ReactionSearchFactory;

public class ReactionSearchFactoryImpl implements ReactionSearchFactory {

    @Override
    public ExtendedSearcherBase newReactionSearch() {
        // Callers receive only the ExtendedSearcherBase view.
        return  new ReactionSearch();
    }

    @Override
    public MolComparator newReactingCenterComparator() {
        return new ReactingCenterComparator();
    }
}
