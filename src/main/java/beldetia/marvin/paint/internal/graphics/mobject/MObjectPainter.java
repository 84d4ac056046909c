/*
 * Routes a document object to the first painter in a fixed list that accepts it. accept reports
 * whether any painter does, and paint hands the object to that same first painter, so an object
 * that accept rejects is skipped by paint without any drawing.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

public class MObjectPainter {

    /**
     * Order matters: an object accepted by several painters is drawn only by the earliest one in
     * this list.
     */
    private static final List<Painter> painters = Arrays.asList(new AtomSetPainter(), new TextBoxPainter(),
            new ArrowPainter(), new BracketPainter(), new ShapePainter(), new LinePainter(), new ElectronPainter());

    public boolean accept(MObject o) {
        for (Painter painter: painters) {
            if (painter.accept(o)) {
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common, MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {
        for (Painter painter: painters) {
            if (painter.accept(o)) {
                painter.paint(g, doc, paintSettings, common, transformations, o, lonePairsArePainted);
                return;
            }
        }
    }
}
