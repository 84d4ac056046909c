/*
 * Builds the text shown in the atom map/index label. The atom map comes first, then the reaction
 * stereo as Inv, Ret or ???, then the index label from IndexLabelProvider. Each part is added only
 * when its checker reports it visible, or for stereo only when the value is nonzero, and parts are
 * joined by semicolons.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.MolAtom;

public class IndexAndMapLabelProvider {

    private static final String LABEL_INVERSION = "Inv";
    private static final String LABEL_RETENTION = "Ret";
    private static final String LABEL_ERROR = "???";

    private static final char SEPARATOR = ';';

    private final AtomMappingStateChecker mapStateChecker;
    private final AtomIndexStateChecker indexStateChecker;
    private final IndexLabelProvider indexLabelProvider;

    public IndexAndMapLabelProvider(
        AtomMappingStateChecker mapStateChecker,
        AtomIndexStateChecker indexStateChecker,
        IndexLabelProvider indexLabelProvider
    ) {
        this.mapStateChecker = mapStateChecker;
        this.indexStateChecker = indexStateChecker;
        this.indexLabelProvider = indexLabelProvider;
    }

    /**
     * Returns the actual label of the index/atommap of the atom.
     *
     * @param atom current atom
     * @return {@link String} of the form atomMap;stereo;index
     */
    public String getLabelFor(MolAtom atom) {
        StringBuilder label = new StringBuilder();

        // The order matters because a separator is only added when something precedes a part. For
        // example, a hidden map, stereo 2 and index "5" give "Ret;5", while a visible map 3 alone
        // gives "3".
        appendAtomMap(atom, label);
        appendReactionStereo(atom, label);
        appendAtomIndex(atom, label);

        return label.toString();
    }

    private void appendAtomIndex(MolAtom atom, StringBuilder label) {
        if (indexStateChecker.isVisibleFor(atom)) {
            appendSemiColon(label);
            label.append(indexLabelProvider.getLabel(atom));
        }
    }

    private void appendAtomMap(MolAtom atom, StringBuilder label) {
        if (mapStateChecker.isVisibleFor(atom)) {
            // The map is always the first part, so it needs no separator; it is written as the
            // atom's integer map number.
            label.append(atom.getAtomMap());
        }
    }

    private void appendReactionStereo(MolAtom atom, StringBuilder label) {
        if (atom.getReactionStereo() != 0) {
            appendSemiColon(label);
            switch (atom.getReactionStereo()) {
                case 1 -> label.append(LABEL_INVERSION);
                case 2 -> label.append(LABEL_RETENTION);
                // Any nonzero value other than 1 or 2, such as 3, shows "???".
                default -> label.append(LABEL_ERROR);
            }
        }
    }

    private void appendSemiColon(StringBuilder sb) {
        // Prevents a leading semicolon when the earlier parts were all skipped.
        if (sb.length() > 0) {
            sb.append(SEPARATOR);
        }
    }

}
