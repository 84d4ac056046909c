package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;

/**
 * Class that is for referencing the atoms of reactant and product molecules during
 * the reaction. The idea is to assign a permanent identifier to all reactant molecule
 * atoms participating in a reaction and use this identifier to refer them in the
 * product (and in the copy or intermediate molecules) as well.
 *
 */
@PublicApi
public class AtomIdentifier implements Comparable<AtomIdentifier> {

    private final int moleculeIndex;
    private final int atomIndex;
    /**
     * Integer that stores the extended mapping number (such as '[*:25]') from
     * the input reaction, which can be used to track reacting atoms.
     *
     */
    private int reactionSchemaMap;

    public AtomIdentifier(int moleculeIndex, int atomIndex) {
        this.moleculeIndex = moleculeIndex;
        this.atomIndex = atomIndex;
    }

    public AtomIdentifier(int moleculeIndex, int atomIndex, int reactionSchemaMap) {
        this(moleculeIndex, atomIndex);
        this.reactionSchemaMap = reactionSchemaMap;
    }

    public void setReactionSchemaMap(int mapIndex) {
        this.reactionSchemaMap = mapIndex;
    }

    public int getMoleculeIndex() {
        return moleculeIndex;
    }

    public int getAtomIndex() {
        return atomIndex;
    }

    public int getReactionSchemaMap() {
        return reactionSchemaMap;
    }

    public String toString() {
        return String.format("[Molecule %d, Atom %d, MapIndex %d]", moleculeIndex, atomIndex, reactionSchemaMap);
    }

    /**
     * Identity is the molecule and atom index only; the reaction schema map number is ignored here
     * and in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + atomIndex;
        result = prime * result + moleculeIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AtomIdentifier other = (AtomIdentifier) obj;
        if (atomIndex != other.atomIndex) {
            return false;
        }
        // A negative molecule index never equals another instance, even one with the same indices;
        // only the same instance matches.
        if (moleculeIndex < 0 || other.moleculeIndex < 0 || moleculeIndex != other.moleculeIndex) {
            return false;
        }
        return true;
    }

    public MolAtom getAtom(Molecule[] outputMolecules) {
        if (isOrphanAtom()) {
            return null;
        }
        return outputMolecules[moleculeIndex].getAtom(atomIndex);
    }

    @Override
    public int compareTo(AtomIdentifier other) {
        // Against null this returns -1.
        if (other == null) {
            return -1;
        }
        if (other.moleculeIndex != moleculeIndex) {
            // Orders by molecule index first, then by atom index.
            return moleculeIndex - other.moleculeIndex;
        }
        if (other.atomIndex != atomIndex) {
            return atomIndex - other.atomIndex;
        }
        return 0;
    }

    /**
     * Either index negative counts as orphan, so explicitized hydrogens are orphans too and
     * getAtom returns null for them.
     */
    public boolean isOrphanAtom() {
        return moleculeIndex < 0 || atomIndex < 0;
    }

    public boolean isVirginAtom(Molecule[] outputMolecules) {
        // A non-orphan atom whose parent is null counts as virgin.
        return !isOrphanAtom() && getAtom(outputMolecules).getParent() == null;
    }

    public boolean isExplicitizedHydrogen() {
        return moleculeIndex >= 0 && atomIndex < 0;
    }

}
