package beldetia.struc;

/**
 * A document holding a main molecule graph.
 */
public class MDocument {

    private final MoleculeGraph main;

    public MDocument(Molecule mol) {
        main = mol;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }
}
