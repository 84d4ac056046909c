/*
 * Finds where one template of the reaction matches a target molecule and turns each match into
 * HitData. The template at the given index is a product when the reverse option is set, otherwise
 * a reactant. The searcher is built once in the constructor and keeps its place between calls, so
 * nextHit hands out hits in order until it returns null; findAll drains a fresh searcher into a
 * list.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.List;

class ReactantSearcher {

    private final ReactorConfig config;
    private final SimpleSearcher searcher;
    private final int index;

    ReactantSearcher(int index, Molecule target, ReactorConfig config) {
        this.index = index;
        this.config = config;
        this.searcher = createSearcher(index, config, target);
    }

    static List<HitData> findAll(int index, Molecule target, ReactorConfig config) throws ReactionException {
        ReactantSearcher searcher = new ReactantSearcher(index, target, config);
        List<HitData> results = new ArrayList<HitData>();
        // Stops at the first null, which marks the end of the hits.
        for (HitData hd = searcher.nextHit(); hd != null; hd = searcher.nextHit()) {
            results.add(hd);
        }
        return results;
    }

    HitData nextHit() throws ReactionException {
        try {
            SearchHit searchHit = searcher.findNextHit();
            return searchHit != null
                    ? config.getReaction().convert(searchHit.getSingleHit(), index, config.getOptions().isReverse())
                    : null;
        } catch (SearchException e) {
            // Wrapped so callers only handle ReactionException.
            throw new ReactionException(e);
        }
    }

    private static SimpleSearcher createSearcher(int index, ReactorConfig config, Molecule target) {
        // The same reverse flag is passed to convert, so the query side and the hit conversion
        // agree.
        Molecule query = config.getOptions().isReverse()
                ? config.getReaction().getProduct(index)
                : config.getReaction().getReactant(index);
        SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, config.getOptions().getSearchOptions());
        searcher.setQuery(query);
        searcher.setTarget(target);
        return searcher;
    }
}
