/*
 * Pairs an atom of an abbreviation group with an attachment order; both are fixed at construction,
 * and SuperatomSgroup looks points up by that order.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * An attachment point of an abbreviation group: the atom inside that bonds outwards, and its order.
 */
public class AttachmentPoint {

    private final MolAtom atom;
    private final int order;

    public AttachmentPoint(MolAtom atom, int order) {
        this.atom = atom;
        this.order = order;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public int getOrder() {
        return order;
    }
}
