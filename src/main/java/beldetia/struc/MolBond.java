/*
 * Holds one bond as two atoms, a flag word combining type code and wedge, an optional SMARTS
 * query, cis/trans data and a reacting-centre code. Creating a bond does not attach it anywhere:
 * Molecule.add lists it at both atoms and sets its parent, and removeBond undoes that. Wedge
 * direction depends on atom order, so swap and getStereo1 must be read together. The cis/trans
 * partner bonds are remapped to the copies by MoleculeGraph.clone.
 */
package beldetia.struc;

/**
 * A bond. Flags: bits 0x0F the type (1 single, 2 double, 3 triple, 4 aromatic, query kinds
 * 5 single or double, 6 single or aromatic, 7 double or aromatic, 8 any, 9 coordinate,
 * 10 hydrogen); 0x30 the wedge at atom 1 (UP, DOWN, both = either).
 * Bonds keep identity equality.
 */
public class MolBond implements Cloneable {

    public static final int TYPE_MASK = 0x0F;
    public static final int UP = 0x10;
    public static final int DOWN = 0x20;
    public static final int STEREO1_MASK = 0x30;

    MolAtom atom1;
    MolAtom atom2;
    int flags;
    String query;
    MoleculeGraph parent;
    MolBond[] stereoBonds;
    int cisTrans;
    int reactingCenter;

    public MolBond(MolAtom a1, MolAtom a2) {
        // Flags 1 mean a plain single bond with no wedge.
        this(a1, a2, 1);
    }

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        // Any atom other than atom1, even one not in this bond, yields atom1: for a bond (a, b),
        // getOtherAtom(c) gives a.
        return a == atom1 ? atom2 : atom1;
    }

    /**
     * Exchanges the two atoms: the narrow end of a wedge moves to the other atom.
     */
    public void swap() {
        // The flags are left unchanged, so a wedge reported as UP from the old atom1 is now
        // reported as DOWN from it.
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getType() {
        // Flags 0x12 give type 2, a double bond, with the UP bit ignored.
        return flags & TYPE_MASK;
    }

    public BondType getBondType() {
        return BondType.of(getType());
    }

    /**
     * Returns the wedge flags (UP, DOWN) seen from the atom: UP and DOWN swap at atom 2.
     */
    public int getStereo1(MolAtom a) {
        int w = flags & STEREO1_MASK;
        // For flags 0x11, atom1 sees UP and atom2 sees DOWN. Flags 0x31 read the same from either
        // end. Any atom that is not atom1 is treated like atom2.
        return a == atom1 || w == STEREO1_MASK ? w : w == UP ? DOWN : w == DOWN ? UP : 0;
    }

    /**
     * Returns the bond set number, 0 = none (no bond sets in this model).
     */
    public int getSetSeq() {
        return 0;
    }

    /**
     * Returns true for a bold display; this model has no such display flag.
     */
    public boolean isBold() {
        return false;
    }

    /**
     * Returns true for a hashed (non-stereo) display; this model has no such display flag.
     */
    public boolean isHashed() {
        return false;
    }

    /**
     * Returns the SMARTS expression of a query bond, or null for a plain bond.
     */
    public String getQueryString() {
        return query;
    }

    public void setQueryString(String smarts) {
        query = smarts;
    }

    /**
     * Returns the graph holding the bond, or null.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    /**
     * Sets the double-bond configuration without coordinates: the two given bonds, one at each
     * end of this bond, lie on opposite sides (1) or together (2). 0 removes it.
     */
    public void setCisTrans(MolBond[] bonds, int config) {
        // The bonds are copied so later changes to the caller's array have no effect. With config
        // 0 they are ignored, so null is allowed.
        stereoBonds = config == 0 ? null : bonds.clone();
        cisTrans = config;
    }

    public MolBond[] getCisTransBonds() {
        // A copy, so callers cannot change the stored configuration.
        return stereoBonds == null ? null : stereoBonds.clone();
    }

    public int getCisTrans() {
        return cisTrans;
    }

    /**
     * Returns the reacting-centre code of a reaction component bond (the RXN bond field): 0 none,
     * 4 made or broken, 8 order changed.
     */
    public int getReactingCenter() {
        return reactingCenter;
    }

    public void setReactingCenter(int code) {
        reactingCenter = code;
    }

    @Override
    protected MolBond clone() {
        try {
            MolBond b = (MolBond) super.clone();
            // atom1, atom2 and the stereo array still refer to the original graph's objects until
            // MoleculeGraph.clone replaces them.
            b.parent = null;
            return b;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
