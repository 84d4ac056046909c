/*
 * Derives bond line thickness and bond spacing for a drawing scale.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;

public class BondDrawingUtil {

    private BondDrawingUtil() {
    }

    public static double getBondThickness(MolBond bond, MolPainterCommon common, double scale) {
        if (bond.getParent() != null) {
            MDocument doc = bond.getParent().getDocument();
            if (doc != null) {

                // A non-zero thickness set for the bond's set is written into common and stays
                // there for later calls; zero leaves the current wire thickness unchanged.
                if (doc.getBondSetThickness(bond.getSetSeq()) != 0) {
                    common.setWireThickness(doc.getBondSetThickness(bond
                            .getSetSeq()));
                }
            }
        }
        return common.getLineThicknessForScale(scale);
    }

    public static double getBondSpacing(MolPainterCommon common, double scale) {
        // With spacing 0.154 and scale 20 this gives 2.0.
        return (common.getBondSpacing() * scale / 1.54);
    }
}
