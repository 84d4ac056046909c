/*
 * Decides whether an atom's index label is shown, hiding it while the pointer interacts with that
 * atom. The static check reads the shared MouseStateProvider singleton and is also reused by the
 * atom-map checker.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.marvin.paint.internal.MouseStateProvider;
import beldetia.marvin.paint.internal.atom.label.StateChecker;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomIndexStateChecker implements StateChecker {

    private final int atomNumberingType;

    public AtomIndexStateChecker(final int atomNumberingType) {
        this.atomNumberingType = atomNumberingType;
    }

    /**
     * True in three cases: the mouse is pressed while pointing at this atom; the pointer is on a
     * bond with this atom at either end, pressed or not; or the atom is selected while pressing in
     * selecting mode.
     */
    public static boolean check(final MolAtom atom) {
        final MouseStateProvider msp = MouseStateProvider.instance();
        final boolean mousePressing = msp.isMousePressing();
        if (msp.isPointingToAtomPO()) {
            final MolAtom pointedAtom = msp.getAtom();
            final boolean atomPointed = atom.equals(pointedAtom);
            if (atomPointed && mousePressing) {
                return true;
            }
        }
        if (msp.isPointingToBondPO()) {
            final MolBond pointedBond = msp.getBond();
            final boolean onPointedBond = atom.equals(pointedBond.getAtom1()) || atom.equals(pointedBond.getAtom2());
            if (onPointedBond) {
                return true;
            }
        }
        return atom.isSelected() && mousePressing && msp.isSelecting();
    }

    @Override
    public boolean isVisibleFor(final MolAtom atom) {
        if (check(atom)) { //pointer on atom, change atomlabel
            return false;
        } else { //no change
            // A numbering type of zero or below keeps the label hidden.
            return atomNumberingType > 0;
        }
    }
}
