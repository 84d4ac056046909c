/*
 * Adds to MoleculeGraph the editing operations and S-groups. Adding and removing keep three links
 * in step: the graph's lists, each atom's bond list and every parent reference. Removing an atom
 * removes its bonds first and takes it out of each S-group. Cloning and clonecopy go through the
 * copyParts and takeParts hooks, so S-groups are copied or moved with the atoms.
 */
package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A molecule: atoms, bonds, S-groups, properties and a dimension (0 = no meaningful
 * coordinates, 2 or 3).
 */
public class Molecule extends MoleculeGraph {

    List<Sgroup> sgroups = new ArrayList<>();

    /**
     * Appends the atom and makes this molecule its parent.
     */
    public void add(MolAtom a) {
        // The atom is appended at the next index and is not removed from any graph it was in
        // before.
        a.parent = this;
        atoms.add(a);
    }

    /**
     * Appends the bond; both atoms must be in the molecule already.
     */
    public void add(MolBond b) {
        b.parent = this;
        bonds.add(b);
        // Listing the bond at both atoms is what lets getBondTo, getLigands and bondweights see
        // it.
        b.atom1.bonds.add(b);
        b.atom2.bonds.add(b);
    }

    /**
     * Removes the atom with its bonds; its S-groups lose it.
     */
    public void removeAtom(MolAtom a) {
        // Iterates over a copy, because removeBond shrinks a.bonds during the loop.
        for (MolBond b : new ArrayList<>(a.bonds)) {
            removeBond(b);
        }
        // S-groups left empty are kept.
        sgroups.forEach(sg -> sg.atoms.remove(a));
        atoms.remove(a);
        a.parent = null;
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.atom1.bonds.remove(b);
        b.atom2.bonds.remove(b);
        b.parent = null;
    }

    /**
     * Moves the atoms and bonds of the other molecule to the end of this one.
     */
    public void fuse(Molecule other) {
        // The atoms keep their own bond lists, so their bonds still connect once the bonds are
        // moved too.
        for (MolAtom a : other.atoms) {
            a.parent = this;
            atoms.add(a);
        }
        for (MolBond b : other.bonds) {
            b.parent = this;
            bonds.add(b);
        }
        // The other molecule is left without atoms or bonds. Its S-groups and properties stay with
        // it.
        other.atoms = new ArrayList<>();
        other.bonds = new ArrayList<>();
    }

    public void addSgroup(Sgroup sg) {
        sg.parent = this;
        sgroups.add(sg);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    /**
     * Returns the innermost S-groups holding the atom: those of the groups holding it that hold no
     * other group holding it.
     */
    public List<Sgroup> findSmallestSgroupsContaining(MolAtom a) {
        List<Sgroup> l = new ArrayList<>();
        for (Sgroup sg : sgroups) {
            if (sg.atoms.contains(a)) {
                l.add(sg);
            }
        }
        // A group is dropped when another group holding the atom lies strictly inside it. With A =
        // {1,2,3} and B = {1,2}, atom 1 gives only B; two equal-sized groups are both kept.
        l.removeIf(sg -> l.stream().anyMatch(o -> o != sg && sg.atoms.containsAll(o.atoms) && sg.atoms.size() > o.atoms.size()));
        return l;
    }

    /**
     * Returns true when there are no atoms.
     */
    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /**
     * Shows the atoms of every abbreviation group as plain atoms: the groups are dropped.
     */
    public void expandSgroups() {
        // Only superatom groups go. Their atoms were already part of the molecule, so nothing else
        // changes.
        sgroups.removeIf(SuperatomSgroup.class::isInstance);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Returns true exactly for reactions ({@link RxnMolecule}).
     */
    public boolean isReaction() {
        return false;
    }

    public void setProperty(String key, String value) {
        props.setObject(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        props.setObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return props.getObject(key);
    }

    public void clearProperties() {
        props.clear();
    }

    /**
     * Returns the average bond length, 1.54 when there are no bonds.
     */
    public double bondlength() {
        if (bonds.isEmpty()) {
            // The value returned with no bonds.
            return 1.54;
        }
        double sum = 0;
        for (MolBond b : bonds) {
            // Uses full 3D distances, so z counts even in 2D layouts.
            sum += b.atom1.getLocation().distance(b.atom2.getLocation());
        }
        return sum / bonds.size();
    }

    /**
     * Returns the geometric centre of the atoms, a new point.
     */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3(0, 0, 0);
        for (MolAtom a : atoms) {
            // Each term is divided separately, so an empty molecule skips the loop and yields
            // (0,0,0) without dividing by zero.
            c.x += a.x / atoms.size();
            c.y += a.y / atoms.size();
            c.z += a.z / atoms.size();
        }
        return c;
    }

    @Override
    public Molecule clone() {
        // The cast holds because Object.clone keeps the runtime class.
        return (Molecule) super.clone();
    }

    @Override
    void copyParts(Map<Object, Object> map) {
        // After the shallow clone this list is still the source's. A new list of copies keeps the
        // two molecules apart, and addSgroup makes the copy their parent.
        List<Sgroup> old = sgroups;
        sgroups = new ArrayList<>();
        for (Sgroup sg : old) {
            addSgroup(sg.copy(map));
        }
    }

    @Override
    void takeParts(MoleculeGraph c) {
        // The dropped copy's S-groups move here with their parent reset. They already refer to the
        // atoms this graph has just taken over.
        sgroups = new ArrayList<>();
        ((Molecule) c).sgroups.forEach(this::addSgroup);
    }
}
