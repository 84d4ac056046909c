/*
 * Tells whether a given atom counts as visible; implementations define the test.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.MolAtom;

public interface StateChecker {
    boolean isVisibleFor(MolAtom atom);
}
