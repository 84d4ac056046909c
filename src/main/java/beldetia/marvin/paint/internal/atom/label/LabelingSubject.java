/*
 * Wraps a MolAtom for label placement: location, ligand, charge and bond-weight queries are passed
 * to the atom, and bond-shape questions to MolAtomQueries. sprout attaches a new atom to the
 * atom's parent molecule. getBondWeights turns the atom's raw bond weights into an offset of half
 * the scale pointing away from them, and getPlacementForAttach adds that offset to a point.
 * Equality and hashing use atomic number and location, not atom identity.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Wrapper object around MolAtom to handle them in Sets and use atom as a Map Key.
 */
public class LabelingSubject {
    private final MolAtom atom;
    private final MolAtomQueries molAtomQueries;

    /**
     * MolAtomQueries rejects a null atom, so a subject cannot be built around null.
     */
    public LabelingSubject(MolAtom atom) {
        this.atom = atom;
        molAtomQueries = new MolAtomQueries(atom);
    }

    public MolAtom get() {
        return atom;
    }

    public beldetia.struc.DPoint3 getLocation() {
        return atom.getLocation();
    }

    public MolAtom[] getLigands() {
        return atom.getLigands();
    }

    public boolean hasOnlyBoldLigandsAround() {
        return molAtomQueries.hasOnlyBoldLigandsAround();
    }

    public boolean hasWiderBondStart(MolAtom atom) {
        return molAtomQueries.hasWiderBondStart(atom);
    }

    public boolean isBondWiderThanSingle(MolAtom ligandAtom) {
        return molAtomQueries.isBondWiderThanSingle(ligandAtom);
    }

    public void bondWeights(double[] bondWeights, beldetia.struc.CTransform3D transformMatrix) {
        atom.bondweights(bondWeights, transformMatrix);
    }

    public boolean hasCharge() {
        return atom.hasCharge();
    }

    public boolean isChargeAngleSet() {
        return atom.isChargeAngleSet();
    }

    public double getChargeAngle() {
        return atom.getChargeAngle();
    }

    public void sprout(MolAtom other) {
        sprout(other, 1);
    }

    public boolean hasWiderLigandAround(double angleAsDegree) {
        return molAtomQueries.hasWiderLigandAround(angleAsDegree);
    }

    /**
     * The atom's parent must be a Molecule, or the cast throws ClassCastException; the new atom is
     * added before the bond that joins it.
     */
    public void sprout(MolAtom other, int bondFlags) {
        final Molecule mol = (Molecule) atom.getParent();
        mol.add(other);
        mol.add(new MolBond(atom, other, bondFlags));
    }

    /**
     * Only x and y are shifted; z is copied from atomPoint.
     */
    public DPoint3 getPlacementForAttach(DPoint3 atomPoint, CTransform3D transformMatrix, double scale) {
        final double[] bondWeights = getBondWeights(transformMatrix, scale);
        final double x = atomPoint.x + bondWeights[0];
        final double y = atomPoint.y + bondWeights[1];
        final double z = atomPoint.z;
        return new DPoint3(x, y, z);
    }

    /**
     * Raw weights (3, 4, 0) give r = 5; with scale 20, c = −2, so the result is (−6, −8, 0), of
     * length 10 and pointing the opposite way. When r ≤ 1e−3 there is no usable direction, so it
     * falls back to (0, −0.5·scale, 0).
     */
    public double[] getBondWeights(CTransform3D transformMatrix, double scale) {
        final double[] bondWeights = new double[3];
        bondWeights(bondWeights, transformMatrix);

        double r = Math.sqrt(bondWeights[0] * bondWeights[0] + bondWeights[1] * bondWeights[1] + bondWeights[2] * bondWeights[2]);
        if (r <= 1e-3) {
            bondWeights[0] = 0;
            bondWeights[1] = -0.5 * scale;
            bondWeights[2] = 0;
        } else {
            double c = -0.5 * scale / r;
            bondWeights[0] *= c;
            bondWeights[1] *= c;
            bondWeights[2] *= c;
        }
        return bondWeights;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LabelingSubject)) {
            return false;
        }
        LabelingSubject that = (LabelingSubject) o;
        // Two distinct atoms of the same element at equal locations count as the same subject.
        if (atom == null) {
            return that.atom == null;
        } else if (atom.getAtno() != that.atom.getAtno()) {
            return false;
        }
        return atom.getLocation().equals(that.atom.getLocation());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields equals compares, so equal subjects hash alike.
        int result = 7;
        result = result + this.atom.getAtno();
        result = 31 * result + this.atom.getLocation().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LabelingSubject{" + "atom=" + atom + '}';
    }
}
