/*
 * Base of molecules: ordered atom and bond lists, properties, dimension, and links to an enclosing
 * graph and a document. Indices are list positions, so removing an atom shifts all later indices.
 * clone builds a deep copy in three passes: atoms, then bonds wired to the new atoms through an
 * identity map, then stereo references remapped. The subclass hook copyParts runs last, when the
 * map is complete. clonecopy reuses clone and then takes over the copy's parts through takeParts.
 */
package beldetia.struc;

import beldetia.formats.CdkConverter;
import org.openscience.cdk.graph.Cycles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph of atoms and bonds with properties. Atom and bond indices follow the order of
 * addition and survive {@link #clone()}. Graphs keep identity equality.
 */
public abstract class MoleculeGraph implements Cloneable {

    List<MolAtom> atoms = new ArrayList<>();
    List<MolBond> bonds = new ArrayList<>();
    MPropertyContainer props = new MPropertyContainer();
    MoleculeGraph parent;
    /**
     * Set by the MDocument constructor. clone leaves this reference as it is, so a copy points at
     * the same document.
     */
    MDocument document;
    int dim;

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    /**
     * Returns the atoms in index order, read-only.
     */
    public List<MolAtom> atoms() {
        return Collections.unmodifiableList(atoms);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    /**
     * Returns the document holding this graph, or null.
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Returns this graph with the members of its R-group definitions; a plain graph is itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Returns the connected fragment of each atom: atoms joined by bonds share an id.
     *
     * @param type 1: connected components over all bonds (the only type)
     * @return a fragment id for each atom index
     */
    public int[] getFragIds(int type) {
        int[] id = new int[atoms.size()];
        for (int i = 0; i < id.length; i++) {
            id[i] = i;
        }
        // Labels spread along bonds until no bond joins different labels. Each atom ends with the
        // smallest index in its fragment. For atoms 0, 1, 2 with bonds (1,2) and (0,1), the first
        // pass gives {0,0,1} and the second {0,0,0}. The type argument is not read.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (MolBond b : bonds) {
                int i = atoms.indexOf(b.atom1);
                int j = atoms.indexOf(b.atom2);
                if (id[i] != id[j]) {
                    id[i] = id[j] = Math.min(id[i], id[j]);
                    changed = true;
                }
            }
        }
        return id;
    }

    /**
     * Returns a number that changes when atoms, bonds or their kinds change.
     */
    public long getGrinvCC() {
        // Depends on atom order, atomic numbers, bond flags and bond endpoints only; coordinates,
        // charges and properties do not change it.
        long h = atoms.size();
        for (MolAtom a : atoms) {
            h = 31 * h + a.atno;
        }
        for (MolBond b : bonds) {
            h = (31 * h + b.flags) * 31 + atoms.indexOf(b.atom1) * 1009L + atoms.indexOf(b.atom2);
        }
        return h;
    }

    /**
     * Returns the smallest set of smallest rings: for each ring the atom indices in order round
     * the ring.
     */
    public int[][] getSSSR() {
        // A temporary molecule shares the lists without re-parenting the atoms, only so that the
        // converter can read them.
        Molecule m = new Molecule();
        m.atoms = atoms;
        m.bonds = bonds;
        int[][] paths = Cycles.sssr(CdkConverter.toCdk(m, false)).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            // CDK paths repeat the first atom at the end, so the last entry is dropped: [0,1,2,0]
            // becomes [0,1,2].
            rings[i] = java.util.Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /**
     * Returns the index of the atom, or -1 when it is not in this graph.
     */
    public int indexOf(MolAtom a) {
        // Checking parent first gives -1 for atoms of other graphs without searching the list.
        return a.parent == this ? atoms.indexOf(a) : -1;
    }

    public MPropertyContainer properties() {
        return props;
    }

    /**
     * Returns the enclosing graph (the reaction of a reaction component), or null.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    /**
     * Returns a deep copy of the same class: new atoms, bonds and properties in the same order.
     */
    @Override
    public MoleculeGraph clone() {
        MoleculeGraph c;
        try {
            c = (MoleculeGraph) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        // The copy has no enclosing graph but keeps dim and document from the shallow clone.
        c.parent = null;
        c.atoms = new ArrayList<>(atoms.size());
        c.bonds = new ArrayList<>(bonds.size());
        c.props = new MPropertyContainer();
        // New properties, so changes to the copy's properties do not reach the original.
        c.props.copyFrom(props);
        // Identity keys, because atoms and bonds both go in this map and neither overrides equals.
        Map<Object, Object> map = new IdentityHashMap<>();
        for (MolAtom a : atoms) {
            MolAtom n = a.clone();
            n.parent = c;
            c.atoms.add(n);
            map.put(a, n);
        }
        for (MolBond b : bonds) {
            MolBond n = b.clone();
            n.atom1 = (MolAtom) map.get(b.atom1);
            n.atom2 = (MolAtom) map.get(b.atom2);
            n.parent = c;
            // Bonds attach to the new atoms in bond-list order, filling the empty bond lists left
            // by MolAtom.clone.
            n.atom1.bonds.add(n);
            n.atom2.bonds.add(n);
            c.bonds.add(n);
            map.put(b, n);
        }
        // Stereo references are remapped only after every atom and bond exists, since they may
        // point anywhere in the graph.
        for (MolAtom a : c.atoms) {
            if (a.stereoLigands != null) {
                a.stereoLigands = remap(a.stereoLigands, map);
            }
        }
        for (MolBond b : c.bonds) {
            if (b.stereoBonds != null) {
                b.stereoBonds = remap(b.stereoBonds, map);
            }
        }
        // Called last so the hook sees a map covering every atom and bond.
        c.copyParts(map);
        return c;
    }

    /**
     * Makes this graph a deep copy of the other, which is of the same class.
     */
    public void clonecopy(MoleculeGraph src) {
        // The copy's lists are taken over rather than copied again, and its atoms and bonds are
        // re-parented to this graph. This graph's own parent and document stay as they were.
        MoleculeGraph c = src.clone();
        atoms = c.atoms;
        bonds = c.bonds;
        props = c.props;
        dim = c.dim;
        atoms.forEach(a -> a.parent = this);
        bonds.forEach(b -> b.parent = this);
        // Runs after the lists are in place, so moved S-groups refer to atoms now in this graph.
        takeParts(c);
    }

    /**
     * Takes the parts beyond atoms and bonds from a copy that is dropped afterwards.
     */
    void takeParts(MoleculeGraph c) {
    }

    /**
     * Called on a new copy: replaces the shared parts beyond atoms and bonds by copies, the map
     * giving the new atom or bond for each old one.
     */
    void copyParts(Map<Object, Object> map) {
    }

    @SuppressWarnings("unchecked")
    static <T> T[] remap(T[] a, Map<Object, Object> map) {
        // array clone keeps the runtime element type. Entries missing from the map become null.
        T[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] = (T) map.get(r[i]);
        }
        return r;
    }
}
