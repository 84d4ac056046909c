/*
 * Groups the electrons drawn at one atom, with a flag for drawing a pair as a line. The electron
 * array is copied on construction. Callers walk it by index through getPointRefCount and
 * getPointRef, and getRadius supplies the line width.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;

/**
 * The radical or lone-pair electrons of an atom.
 */
public class MElectronContainer extends MObject {

    private final MolAtom atom;
    private final MElectron[] electrons;
    private final boolean asLine;

    /**
     * Creates a container of the electrons drawn at the atom.
     *
     * @param asLine true to draw a pair as a line
     */
    public MElectronContainer(MolAtom atom, boolean asLine, MElectron... electrons) {
        this.atom = atom;
        this.asLine = asLine;
        this.electrons = electrons.clone();
    }

    public MolAtom getAtom() {
        return atom;
    }

    public int getPointRefCount() {
        return electrons.length;
    }

    /**
     * Returns the electron at index i.
     *
     * @param t not used: the electron gives transformed locations itself
     */
    public MElectron getPointRef(int i, CTransform3D t) {
        return electrons[i];
    }

    /**
     * Returns the stroke width of the line form: the radius of the electrons.
     */
    public double getRadius() {
        // An empty container gives 0; otherwise only the first electron's radius is read.
        return electrons.length == 0 ? 0 : electrons[0].getRadius();
    }

    public boolean isLonePairsAsLines() {
        return asLine;
    }
}
