/*
 * Answers questions about the bonds between one central atom and its ligands, each via getBondTo.
 * A missing bond counts as not bold, not a wider wedge start, and of type SINGLE. LabelingSubject
 * forwards its bond-shape queries here.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Objects;

class MolAtomQueries {
    private final MolAtom atom;

    MolAtomQueries(MolAtom atom) {
        Objects.requireNonNull(atom, "'atom' must be not null!");
        this.atom = atom;
    }


    /**
     * The first ligand must itself be bold; each later ligand may be bold or have a wider wedge
     * start. No ligands gives false.
     */
    boolean hasOnlyBoldLigandsAround() {
        final MolAtom[] ligands = atom.getLigands();
        if (ligands.length > 0) {
            boolean hasOnlyBondLigandsAround = isBoldBond(ligands[0]);
            for (MolAtom ligand : ligands) {
                hasOnlyBondLigandsAround &= isBoldBond(ligand) || hasWiderBondStart(ligand);
            }
            return hasOnlyBondLigandsAround;
        }
        return false;
    }

    /**
     * Identify if a bond is directional and the needed name is attached to bond's widest head.
     *
     * @param atom ligand of central atom.
     * @return true if bond direction points towards the label on bond widest part.
     */
    boolean hasWiderBondStart(MolAtom atom) {
        final MolBond bondTo = this.atom.getBondTo(atom);
        if (bondTo == null) {
            return false;
        }
        final int flags = bondTo.getFlags();
        final boolean isUp = (flags & MolBond.UP) == MolBond.UP;
        final boolean isDown = (flags & MolBond.DOWN) == MolBond.DOWN;

        // It returns true only when the bond flags and the stereo value seen from this atom name
        // opposite directions, UP with DOWN or DOWN with UP.
        final int wedgeBondType = bondTo.getStereo1(this.atom);
        if (isUp && (MolBond.DOWN == wedgeBondType)) {
            return true;
        }
        return isDown && (MolBond.UP == wedgeBondType);
    }

    /**
     * Double, triple and the three listed query types count as wider, as does any bold bond; a
     * missing bond falls back to SINGLE and is not bold, so it gives false.
     */
    boolean isBondWiderThanSingle(MolAtom ligandAtom) {
        final BondType bondType = getBondType(ligandAtom);
        final boolean boldBond = isBoldBond(ligandAtom);
        return BondType.DOUBLE.equals(bondType)
                || BondType.TRIPLE.equals(bondType)
                || BondType.SINGLE_OR_AROMATIC.equals(bondType)
                || BondType.SINGLE_OR_DOUBLE.equals(bondType)
                || BondType.DOUBLE_OR_AROMATIC.equals(bondType) || boldBond;
    }

    private BondType getBondType(MolAtom atom) {
        final MolBond bondTo = this.atom.getBondTo(atom);
        if (bondTo == null) {
            return BondType.SINGLE;
        }
        return bondTo.getBondType();
    }

    boolean isBoldBond(MolAtom atom) {
        final MolBond bondTo = this.atom.getBondTo(atom);
        return bondTo != null && bondTo.isBold();
    }

    /**
     * Each ligand's direction is the ligand-to-atom angle turned by π, i.e. atom to ligand, in
     * degrees. The request matches when it lies strictly within 90° of it. The first matching
     * ligand decides the result, and later ones are not checked.
     */
    boolean hasWiderLigandAround(double angleAsDegree) {
        for (MolAtom ligandAtom : this.atom.getLigands()) {
            final double angle = getLigandAtomAngle(ligandAtom);
            final double ligandAtomAngle = Math.toDegrees(Angles.normalizeAngle(angle + Math.PI));
            if ((ligandAtomAngle + 90) > angleAsDegree && (ligandAtomAngle - 90) < angleAsDegree) {
                return isBoldBond(ligandAtom) || isBondWiderThanSingle(ligandAtom);
            }
        }
        return false;
    }

    /**
     * This is the angle of the vector from the ligand to this atom, from atan2 on its y and x
     * components.
     */
    private double getLigandAtomAngle(MolAtom ligandAtom) {
        final DPoint3 atomLocation = this.atom.getLocation();
        atomLocation.subtract(ligandAtom.getLocation());
        return Math.atan2(atomLocation.y, atomLocation.x);
    }

}
