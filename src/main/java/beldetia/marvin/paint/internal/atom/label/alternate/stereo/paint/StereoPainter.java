/*
 * Draws a precomputed stereo label string for an atom inside a rectangle supplied by a position
 * calculator. Before drawing, it records that rectangle with the context's label register,
 * together with the calculator's transformations.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position.StereoPainterAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class StereoPainter extends AtomLabelPainter {
    private final StereoPainterAtomLabelPositionCalculator positionCalculator;
    private final String stereoLabel;

    public Graphics2D graphics;

    public StereoPainter(GlobalPainterContext painterContext, Graphics2D graphics, StereoPainterAtomLabelPositionCalculator positionCalculator, String stereoLabel) {
        super(painterContext);
        this.graphics = graphics;
        this.positionCalculator = positionCalculator;
        this.stereoLabel = stereoLabel;
    }

    @Override
    public void paintTo(LabelingSubject atom) {
        Rectangle2D alignedRectangle = positionCalculator.getAlignedRectangle();
        // Registration happens before drawing and uses the same rectangle the text is drawn in.
        painterContext.getLabelRegister().registerRectangle(atom, alignedRectangle, positionCalculator.getTransformations());
        // The baseline sits one fifth of the height above the rectangle's bottom: with y 10 and
        // height 20, the text is drawn at y 26.
        double yCorrection = alignedRectangle.getHeight() / 5;
        float x = (float) alignedRectangle.getX();
        float y = (float) (alignedRectangle.getY() + alignedRectangle.getHeight() - yCorrection);
        graphics.drawString(stereoLabel, x, y);
    }
}
