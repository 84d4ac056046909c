package beldetia.struc;

/**
 * A selection of atoms and bonds of another graph.
 */
public class SelectionMolecule extends MoleculeGraph {
}
