package beldetia.marvin.paint.cache;

import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class RingAreasCache extends PaintCache<RingAreas> {

    private RingAreasCache() {
    }

    /**
     * A single shared instance; being a ThreadLocal, it still keeps a separate map per thread.
     */
    private static final RingAreasCache INSTANCE = new RingAreasCache();

    public static RingAreasCache getInstance() {
        return INSTANCE;
    }

    public RingAreas getRingAreas(MoleculeGraph molGraph) {
        return get().get(molGraph);
    }

    /**
     * Check if ring areas cache contains this molGraph. If not recalculate the areas.
     *
     * @param atom to decide if to recalculate or not
     */
    public void updateRingArea(GlobalPainterContext context, MolAtom atom) {
        // Entries are keyed by the atom's parent graph, so all atoms of one graph share one entry.
        MoleculeGraph molGraph = atom.getParent();
        RingAreas areas = getMoleculeCache(molGraph);
        // Ring areas are computed at most once per graph on each thread; later calls reuse the
        // stored list.
        if (areas == null) {
            areas = context.getAtomMappingPainterContextDerivator().getAreasForRingSet(molGraph, molGraph.getSSSR());
            get().put(molGraph, areas);
        }
    }
}
