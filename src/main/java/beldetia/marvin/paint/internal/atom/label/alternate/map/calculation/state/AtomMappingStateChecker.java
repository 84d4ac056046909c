/*
 * Shows an atom's map number only when mapping display is on, the pointer is not interacting with
 * the atom, the map number is nonzero and the query label fails the pattern tested in
 * isInQueryLabel.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.marvin.paint.internal.atom.label.StateChecker;
import beldetia.struc.MolAtom;

public class AtomMappingStateChecker implements StateChecker {
    private final boolean isAtomMappingVisible;

    public AtomMappingStateChecker(final boolean isAtomMappingVisible) {
        this.isAtomMappingVisible = isAtomMappingVisible;
    }

    @Override
    public boolean isVisibleFor(final MolAtom atom) {
        if (!isAtomMappingVisible) {
            return false;
        }
        if (AtomIndexStateChecker.check(atom)) {
            return false;
        }
        final int atomMapNumber = atom.getAtomMap();
        final boolean hasAtomMapNumber = atomMapNumber != 0;
        return hasAtomMapNumber && !isInQueryLabel(atom);
    }

    /**
     * Example: "C:12" has length 4, the char at index 2 is '1' and a ':' is present, so this
     * returns true and the map number is hidden; the ':' may sit anywhere in the label.
     */
    private boolean isInQueryLabel(final MolAtom atom) {
        final String queryLabel = atom.getQueryLabel();
        final boolean hasQueryLabel = queryLabel != null;
        //if the queryLabel length less than 2, then none of the following suffice the criterias
        return hasQueryLabel && queryLabel.length() >= 2
                && Character.isDigit(queryLabel.charAt(queryLabel.length() - 2)) && queryLabel.lastIndexOf(':') != -1;
    }
}
