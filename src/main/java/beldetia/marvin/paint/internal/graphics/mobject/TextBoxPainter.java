/*
 * A Painter that accepts no object and draws nothing, whatever arguments it is given.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;

/**
 * Paints text boxes. The model has no such objects, so it accepts none.
 */
class TextBoxPainter implements Painter {

    @Override
    public boolean accept(MObject o) {
        // Always false for any o, null included, and the argument is never read.
        return false;
    }

    /**
     * The body is empty: a call draws nothing and does not touch the graphics.
     */
    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common,
            MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {
    }
}
