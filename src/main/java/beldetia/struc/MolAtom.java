/*
 * Holds one atom's element, charge, isotope, hydrogens, map number, radical, labels, coordinates
 * and stereo data. Its fields are package-private: Molecule and MoleculeGraph set parent and the
 * bond list directly when atoms and bonds are added, removed or cloned. The bond list gives
 * neighbour order for getBond, getLigands and bondweights. Chirality refers to other atoms of the
 * same graph, which MoleculeGraph.clone remaps to the copies. Several getters return fixed values
 * because this model has no charge angle, residues, sets or selection.
 */
package beldetia.struc;

import org.openscience.cdk.config.Elements;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/**
 * An atom. Special atomic numbers: 136 = pseudo atom labelled by its alias, 137 = atom whose
 * bond ends stay at its centre, 138 = R-group attachment point.
 * Atoms keep identity equality: they serve as map keys.
 */
public class MolAtom implements Cloneable {

    int atno;
    int charge;
    int massno;
    int implicitH;
    int map;
    int radical;
    int attachOrder;
    double x;
    double y;
    double z;
    String alias;
    String query;
    /**
     * Set by Molecule.add, cleared by Molecule.removeAtom and by clone.
     */
    MoleculeGraph parent;
    /**
     * Filled by Molecule.add(MolBond) and MoleculeGraph.clone, emptied by removeBond. Its order is
     * the neighbour order.
     */
    List<MolBond> bonds = new ArrayList<>();
    /**
     * Atoms of the same graph, or null when no configuration is set.
     */
    MolAtom[] stereoLigands;
    int chirality;
    /**
     * In the same screen coordinates that insideLabel is given.
     */
    Shape labelBox;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * Returns the mass number, 0 = natural isotope mix.
     */
    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int count) {
        implicitH = count;
    }

    /**
     * Returns the atom-map number, 0 = unmapped.
     */
    public int getAtomMap() {
        return map;
    }

    public void setAtomMap(int map) {
        this.map = map;
    }

    /**
     * Returns the number of unpaired electrons.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    /**
     * Returns the attachment order (1, 2, ...) for atomic number 138, otherwise 0.
     */
    public int getRgroupAttachmentPointOrder() {
        return attachOrder;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        attachOrder = order;
    }

    /**
     * Returns the alias label, or null.
     */
    public String getAliasstr() {
        return alias;
    }

    public void setAliasstr(String alias) {
        this.alias = alias;
    }

    /**
     * Returns the SMARTS expression of a query atom, or null for a plain atom.
     */
    public String getQueryString() {
        return query;
    }

    public void setQueryString(String smarts) {
        query = smarts;
    }

    /**
     * Returns the location, a new point on every call.
     */
    public DPoint3 getLocation() {
        // A change to the returned point does not move the atom; setLocation does.
        return new DPoint3(x, y, z);
    }

    public void setLocation(DPoint3 p) {
        // The coordinates are copied, so the caller may reuse the point.
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Returns the graph holding the atom, or null.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * Sets the tetrahedral configuration without coordinates: looking from the first ligand,
     * the others turn clockwise (1) or anticlockwise (2). The atom itself stands for an implicit
     * hydrogen or lone pair. A chirality of 0 removes the configuration.
     */
    public void setChirality(MolAtom[] ligands, int chirality) {
        // Ligands are copied so later changes to the caller's array have no effect. With chirality
        // 0 they are ignored, so null is allowed. For example, ligands {a, b, c, this} with 1 mean
        // that, seen from a, the order b, c and the implicit hydrogen runs clockwise.
        stereoLigands = chirality == 0 ? null : ligands.clone();
        this.chirality = chirality;
    }

    public MolAtom[] getStereoLigands() {
        // A copy, so callers cannot change the stored configuration.
        return stereoLigands == null ? null : stereoLigands.clone();
    }

    public int getChirality() {
        return chirality;
    }

    /**
     * Returns the element symbol; the alias (or "*") for atomic numbers outside the periodic table.
     */
    public String getSymbol() {
        if (atno >= 1 && atno <= 118) {
            // Elements.ofNumber covers exactly the numbers 1 to 118.
            return Elements.ofNumber(atno).symbol();
        }
        // A null or empty alias falls back to "*"; atomic number 136 with alias "Ph" gives "Ph".
        return alias != null && !alias.isEmpty() ? alias : "*";
    }

    /**
     * Returns the covalent radius in Angstrom of the element (bond order is not used); 0.77 for
     * atomic numbers without a known radius.
     */
    public static double covalentRadiusOf(int atno, int order) {
        // The order argument is not used. Elements without a positive radius in CDK, and numbers
        // outside 1 to 118 such as 136, get 0.77.
        Double r = atno >= 1 && atno <= 118 ? Elements.ofNumber(atno).covalentRadius() : null;
        return r != null && r > 0 ? r : 0.77;
    }

    public boolean hasCharge() {
        return charge != 0;
    }

    /**
     * Returns the radical state by the number of unpaired electrons.
     */
    public AtomProperty.Radical getRadicalValue() {
        // Counts above 3 all map to TRIVALENT, so 4 gives index 3. A negative count has no index
        // and throws ArrayIndexOutOfBoundsException.
        return AtomProperty.Radical.values()[Math.min(radical, 3)];
    }

    /**
     * Returns the fixed angle of the charge label; no angle is fixed in this model.
     */
    public double getChargeAngle() {
        return 0;
    }

    public boolean isChargeAngleSet() {
        return false;
    }

    /**
     * Returns the query label shown for a query atom, null for a plain atom.
     */
    public String getQueryLabel() {
        // The label is the stored SMARTS text itself.
        return query;
    }

    /**
     * Returns the reaction stereo flag: 0 none, 1 inversion, 2 retention (none in this model).
     */
    public int getReactionStereo() {
        return 0;
    }

    /**
     * Returns the residue type code, 0 = none (no residues in this model).
     */
    public int getResidueType() {
        return 0;
    }

    /**
     * Returns the residue sequence number, 0 = none (no residues in this model).
     */
    public int getResidueSeq() {
        return 0;
    }

    /**
     * Returns the atom set number, 0 = none (no atom sets in this model).
     */
    public int getSetSeq() {
        return 0;
    }

    /**
     * Returns the selection flag; this model has no selection.
     */
    public boolean isSelected() {
        return false;
    }

    public boolean isTerminalAtom() {
        // Exactly one bond: an isolated atom is not terminal.
        return bonds.size() == 1;
    }

    /**
     * Returns the bond to the other atom, or null.
     */
    public MolBond getBondTo(MolAtom other) {
        // The first bond in bond order wins if two bonds join the same atoms. Without any bond to
        // the other atom the loop ends and null is returned.
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns the neighbours, in the order of {@link #getBond(int)}.
     */
    public MolAtom[] getLigands() {
        return ligands().toArray(new MolAtom[0]);
    }

    public List<MolAtom> ligands() {
        // A new list on every call. A neighbour joined by two bonds appears twice.
        List<MolAtom> l = new ArrayList<>();
        bonds.forEach(b -> l.add(b.getOtherAtom(this)));
        return l;
    }

    /**
     * Sums the unit vectors from the atom to its neighbours into w[0..2], both points transformed
     * by t first (null: no transform).
     */
    public void bondweights(double[] w, CTransform3D t) {
        // The sums are reset here, so the caller need not clear w.
        w[0] = w[1] = w[2] = 0;
        DPoint3 p = getLocation();
        if (t != null) {
            // Transforms the copy from getLocation, so the atom's coordinates stay unchanged.
            t.transform(p);
        }
        for (MolAtom a : ligands()) {
            DPoint3 q = a.getLocation();
            if (t != null) {
                t.transform(q);
            }
            double d = p.distance(q);
            // Neighbours at the same point are skipped to avoid dividing by zero. From (0,0,0)
            // with neighbours at (2,0,0) and (0,3,0), w becomes (1, 1, 0); with a y-flipping
            // transform the y sum changes sign.
            if (d > 0) {
                w[0] += (q.x - p.x) / d;
                w[1] += (q.y - p.y) / d;
                w[2] += (q.z - p.z) / d;
            }
        }
    }

    /**
     * Records the screen area of the label drawn for the atom (null: none).
     */
    public void setLabelBox(Shape box) {
        labelBox = box;
    }

    /**
     * Returns true when the screen point lies in the recorded label area.
     */
    public boolean insideLabel(double x, double y) {
        // False whenever no box has been recorded.
        return labelBox != null && labelBox.contains(x, y);
    }

    @Override
    protected MolAtom clone() {
        try {
            // A shallow copy: labelBox and the stereo array are still shared until
            // MoleculeGraph.clone remaps the stereo array.
            MolAtom a = (MolAtom) super.clone();
            a.parent = null;
            // The copy starts detached, with no graph and no bonds, so the original's bonds are
            // not listed on it.
            a.bonds = new ArrayList<>();
            return a;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
