/*
 * Lets cached paint data report the molecule graph it belongs to.
 */
package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

public interface Cacheable {
    MoleculeGraph getMoleculeGraph();
}
