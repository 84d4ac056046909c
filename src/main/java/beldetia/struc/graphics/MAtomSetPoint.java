/*
 * Holds a fixed set of atoms; the array is copied on the way in and on the way out, so callers
 * cannot change the stored set.
 */
package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;

/**
 * A point standing for a set of atoms; two atoms are drawn as a line.
 */
public class MAtomSetPoint extends MObject {

    private final MolAtom[] atoms;

    public MAtomSetPoint(MolAtom... atoms) {
        this.atoms = atoms.clone();
    }

    public MolAtom[] getAtoms() {
        return atoms.clone();
    }
}
