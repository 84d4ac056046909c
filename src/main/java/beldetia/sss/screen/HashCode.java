/*
 * Computes a structure hash by converting the molecule to a CDK container and running CDK's hash
 * generator with elements, charges, isotopes and an extra per-atom encoder for implicit hydrogens
 * and pseudo atom labels. The 64-bit result is folded into an int.
 */
package beldetia.sss.screen;

import beldetia.formats.CdkConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.hash.AtomEncoder;
import org.openscience.cdk.hash.HashGeneratorMaker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;

/**
 * A structure hash: structures that the identity search finds the same hash equal. It takes
 * elements, charges, mass numbers, implicit hydrogen counts, pseudo atom labels and the
 * connectivity, no bond orders.
 */
public class HashCode {

    /**
     * AtomRef.deref unwraps the atom so the pseudo atom check sees the real atom. The value is 31
     * times the hydrogen count (null as 0) plus the label's hash; a plain atom with two hydrogens
     * gives 62.
     */
    private static final AtomEncoder HYDROGENS_AND_LABEL = (atom, container) -> {
        IAtom a = AtomRef.deref(atom);
        Integer h = a.getImplicitHydrogenCount();
        String label = a instanceof IPseudoAtom p ? p.getLabel() : null;
        return 31 * (h == null ? 0 : h) + (label == null ? 0 : label.hashCode());
    };

    public HashCode() {
    }

    /**
     * Returns the structure hash of the molecule.
     *
     * @param depth the number of neighbour shells taken into an atom's value
     */
    public int getHashCode(Molecule mol, int depth) {
        long h = new HashGeneratorMaker().depth(depth).elemental().charged().isotopic()
                .encode(HYDROGENS_AND_LABEL).molecular().generate(CdkConverter.toCdk(mol, false));
        // XORs the high 32 bits into the low ones, as Long.hashCode does, so both halves affect
        // the int.
        return (int) (h ^ (h >>> 32));
    }
}
