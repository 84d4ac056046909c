/*
 * Draws a bracket object by stroking every shape it returns for the current transform. It uses the
 * bracket's own line color, or the foreground color when the bracket has none.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

class BracketPainter implements Painter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MBracket;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings,
                      MolPainterCommon common, MolPainterTransformations transformations, MObject o,
                      boolean lonePairsArePainted) {
        Graphics2D graphics = (Graphics2D) g.create();
        MBracket mb = (MBracket)o;
        if (mb.getLineColor() != null) {
            graphics.setColor(mb.getLineColor());
        } else {
            graphics.setColor(paintSettings.getColors().getForeground());
        }
        // Width is the bracket's thickness times the absolute scale, because BasicStroke rejects a
        // negative width; thickness 0.05 with scale -40 gives 2.0 pixels.
        double strokeWidth = mb.getThickness() * Math.abs(paintSettings.getScale());
        Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
        graphics.setStroke(stroke);

        List<Shape> shapes = mb.getShapes(transformations.getTransformMatrix());
        // Each shape is stroked, not filled, with square caps and miter joins.
        for (Shape s: shapes) {
            graphics.draw(s);
        }
        graphics.dispose();
    }

}
