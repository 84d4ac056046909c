/*
 * Picks the paint for one atom's label from a shared colour collection, chosen by the
 * colour-scheme string in the common painting state. The atom, state and colours are fixed when
 * the object is built. The scheme is read on every call, so the result follows the scheme that is
 * current at that moment.
 */
package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;

import java.awt.Paint;

/**
 * The colour of an atom's label under the colour scheme.
 */
public class LabelColorProvider {

    private final MolAtom atom;
    private final MolPainterCommon common;
    private final ColorCollection colors;

    public LabelColorProvider(MolAtom atom, MolPainterCommon common, ColorCollection colors) {
        this.atom = atom;
        this.common = common;
        this.colors = colors;
    }

    /**
     * Returns the colour of the atom's label under the colour scheme.
     *
     * @return a java.awt.Color
     */
    public Paint getColoredPaint() {
        // The switch on the string is case-sensitive, so "CPK" in upper case falls to the
        // foreground colour. A null scheme throws NullPointerException.
        return switch (common.getColorScheme()) {
        case "cpk" -> colors.getElemColor(atom.getAtno());
        case "shapely" -> colors.getResidueTypeColor(atom.getResidueType());
        case "group" -> colors.getResidueSeqColor(atom.getResidueSeq());
        default -> colors.getForeground();
        };
    }
}
