package beldetia.struc;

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
    MoleculeGraph parent;
    List<MolBond> bonds = new ArrayList<>();
    MolAtom[] stereoLigands;
    int chirality;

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
     * @return the mass number, 0 = natural isotope mix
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
     * @return the atom-map number, 0 = unmapped
     */
    public int getAtomMap() {
        return map;
    }

    public void setAtomMap(int map) {
        this.map = map;
    }

    /**
     * @return the number of unpaired electrons
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    /**
     * @return for atomic number 138 the attachment order (1, 2, ...), otherwise 0
     */
    public int getRgroupAttachmentPointOrder() {
        return attachOrder;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        attachOrder = order;
    }

    /**
     * @return the alias label, or null
     */
    public String getAliasstr() {
        return alias;
    }

    public void setAliasstr(String alias) {
        this.alias = alias;
    }

    /**
     * @return the SMARTS expression of a query atom, or null for a plain atom
     */
    public String getQueryString() {
        return query;
    }

    public void setQueryString(String smarts) {
        query = smarts;
    }

    /**
     * @return the location, a new point on every call
     */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void setLocation(DPoint3 p) {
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
     * @return the graph holding the atom, or null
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
        stereoLigands = chirality == 0 ? null : ligands.clone();
        this.chirality = chirality;
    }

    public MolAtom[] getStereoLigands() {
        return stereoLigands == null ? null : stereoLigands.clone();
    }

    public int getChirality() {
        return chirality;
    }

    @Override
    protected MolAtom clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            a.parent = null;
            a.bonds = new ArrayList<>();
            return a;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
