/*
 * Paints plain polylines that are not arrows, leaving arrow polylines to other painters.
 * LineRepresentationFactory builds a representation whose shape, taken in screen coordinates, is
 * filled with the polyline's color or the foreground color.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentation;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics2D;
import java.awt.Shape;

class LinePainter implements Painter {

    @Override
    public boolean accept(MObject o) {
        // The isArrow check keeps this painter from claiming arrow polylines.
        return o instanceof MPolyline && !((MPolyline)o).isArrow();
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings,
                      MolPainterCommon common, MolPainterTransformations transformations, MObject o,
                      boolean lonePairsArePainted) {
        MPolyline polyline = (MPolyline) o;
        LineRepresentation lineRepresentation = LineRepresentationFactory.createRepresentation(polyline);
        Shape s = lineRepresentation.getShape(transformations.getTransformMatrix());

        Graphics2D graphics = (Graphics2D) g.create();
        if (polyline.getLineColor() != null) {
            graphics.setColor(polyline.getLineColor());
        } else {
            graphics.setColor(paintSettings.getColors().getForeground());
        }
        // The shape is filled rather than stroked, so the visible line width has to come from the
        // shape itself.
        graphics.fill(s);
        graphics.dispose();
    }

}
