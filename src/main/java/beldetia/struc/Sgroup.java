package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group of atoms of a molecule with a special meaning (abbreviation, data, ...).
 */
public class Sgroup implements Cloneable {

    List<MolAtom> atoms = new ArrayList<>();
    Molecule parent;

    public Sgroup(Molecule parent) {
        this.parent = parent;
    }

    public Molecule getParentMolecule() {
        return parent;
    }

    /**
     * Returns the kind of the group.
     */
    public SgroupType getSgroupType() {
        return SgroupType.GENERIC;
    }

    /**
     * Returns where the charge is shown: 2 on the group, otherwise on the atoms (always here).
     */
    public int getChargeLocation() {
        return 0;
    }

    public boolean isVisible() {
        return true;
    }

    public void add(MolAtom a) {
        atoms.add(a);
    }

    /**
     * Returns the atoms of the group, a new array.
     */
    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    /**
     * Returns a copy of the same class for the copy of the molecule, the map giving the new atom
     * for each old one.
     */
    protected Sgroup copy(Map<Object, Object> map) {
        try {
            Sgroup n = (Sgroup) super.clone();
            n.atoms = new ArrayList<>(List.of(MoleculeGraph.remap(atoms.toArray(new MolAtom[0]), map)));
            return n;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
