/*
 * Paints arrow-like document objects: electron-flow arrows, reaction arrows, and polylines marked
 * as arrows whose getArrowFlags(1) value is in a fixed set. ArrowRepresentationFactory turns the
 * object into a representation that supplies a main shape, an optional second shape with its own
 * paint, a label and control points. paint fills both shapes in screen coordinates with the
 * representation's color, or the foreground color when it has none, and then writes the label if
 * there is one.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

class ArrowPainter implements Painter {

    /**
     * Values accepted from getArrowFlags(1) of an arrow polyline; any other value makes accept
     * refuse the polyline.
     */
    private static final Integer[] acceptedHeads = {MPolyline.HEAD_FILLED, 128, 32, 16, 8, 0};

    @Override
    public boolean accept(MObject o) {
        if (o instanceof MEFlow) {
            return true;
        } else if (o instanceof MRArrow) {
            return true;
        } else if (o instanceof MPolyline) {
            MPolyline mpl = (MPolyline) o;
            if (mpl.isArrow()) {
                return Arrays.asList(acceptedHeads).contains(mpl.getArrowFlags(1));
            }
        }
        return false;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings settings,
                      MolPainterCommon common, MolPainterTransformations transformations, MObject o,
                      boolean lonePairsArePainted) {
        ArrowRepresentation representation = createRepresentationForMObject(o, transformations);
        // The factory may return null, and then nothing is drawn.
        if (representation != null) {
            // Drawing on a copy keeps the color, paint and font changes off the caller's Graphics;
            // the copy is disposed at the end.
            Graphics2D graphics = (Graphics2D) g.create();
            if (representation.getColor() != null) {
                graphics.setColor(representation.getColor());
            } else {
                graphics.setColor(settings.getColors().getForeground());
            }
            graphics.fill(representation.getShape(transformations.getTransformMatrix()));
            graphics.setPaint(representation.getOptionalShapeColor());
            graphics.fill(representation.getOptionalShape(transformations.getTransformMatrix()));
            graphics.setFont(settings.getFontSettings().getSmallFont());
            // The label is placed at the third control point and moved down by the small font's
            // height, so the text starts below that point. A non-empty label therefore needs at
            // least three control points.
            if (!representation.getLabel().isEmpty()) {
                graphics.drawString(representation.getLabel(), (int) Math.round(representation.getControlPoints().get(2).getX()), (int) Math.round(representation.getControlPoints().get(2).getY()) + settings.getFontSettings().getHeight("", FontType.Small));
            }
            graphics.dispose();
        }
    }

    private ArrowRepresentation createRepresentationForMObject(MObject o, MolPainterTransformations transformations) {
        return ArrowRepresentationFactory.createFor(o, transformations);
    }

}
