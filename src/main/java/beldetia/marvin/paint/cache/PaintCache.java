package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * This thread specific cache can be used to store calculated objects (which
 * implements the {@link Cacheable} interface) by their molecule graph.
 */
public abstract class PaintCache<C extends Cacheable> extends ThreadLocal<Map<MoleculeGraph, C>> {

    /**
     * Get the cached object associated with the molecule graph.
     */
    public final C getMoleculeCache(MoleculeGraph moleculeGraph) {
        // Returns null when the current thread has nothing cached for this graph.
        return get().get(moleculeGraph);
    }

    /**
     * Adds or updates the cached object associated with the molecule graph.
     */
    public final void putMoleculeCache(MoleculeGraph moleculeGraph, C cacheable) {
        get().put(moleculeGraph, cacheable);
    }

    /**
     * Get the size of this cache.
     */
    public final int size() {
        return get().size();
    }

    @Override
    protected final Map<MoleculeGraph, C> initialValue() {
        // Each thread starts with its own empty map, so entries put on one thread are never
        // visible on another.
        return new HashMap<>();
    }
}
