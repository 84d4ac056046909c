/*
 * Ties one molecule to a document and keeps graphical objects in the order they were added. The
 * constructor sets the molecule's back reference, so getDocument on that molecule returns this
 * document.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A document holding a main molecule graph and graphical objects.
 */
public class MDocument {

    private final MoleculeGraph main;
    private final List<MObject> objects = new ArrayList<>();

    /**
     * Makes this document the molecule's document.
     */
    public MDocument(Molecule mol) {
        main = mol;
        // Any earlier document of the molecule is replaced. It keeps its own reference to the
        // molecule.
        mol.document = this;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    /**
     * Returns the graphical objects, read-only.
     */
    public List<MObject> getObjects() {
        // Callers cannot add through the returned list, so addObject is the only way in.
        return java.util.Collections.unmodifiableList(objects);
    }

    /**
     * Returns the line thickness of a bond set, 0 = not set (this model has no bond sets).
     */
    public double getBondSetThickness(int set) {
        return 0;
    }
}
