package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;
import java.util.ArrayList;

/**
 * Wrapper class for a list of ring areas calculated for a molecule graph.
 */
public class RingAreas extends ArrayList<Area> implements Cacheable {

    /**
     * Set once at construction; names the graph whose rings the listed areas belong to.
     */
    private final MoleculeGraph moleculeGraph;

    public RingAreas(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph;
    }

    @Override
    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

}
