/*
 * Prepares a Graphics2D for drawing the map/index label. setup applies a color chosen by the color
 * scheme and the context font enlarged 1.1×. It then takes the label position from the calculator,
 * registers the label's rectangle with the LabelRegister, and translates the graphics to the text
 * origin. The text bounds rectangle comes from the painter context and is repositioned in place
 * during setup.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.GraphicsContext;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AtomMappingGraphicsContext implements GraphicsContext {

    private static final double MAGIC_NUMBER_LABEL_WIDTH_CORRECTION_FACTOR = 1.8;
    private static final int MAGIC_NUMBER_LABEL_HEIGHT_CORRECTION_FACTOR = 3;
    private static final float MAGIC_NUMBER_FONT_SIZE_CORRECTION_FACTOR = 1.1f;

    private final LabelingSubject labelingSubject;
    private final LabelPositionCalculator labelPositionCalculator;

    private final AtomMappingPainterContext atomMappingPainterContext;
    private final GlobalPainterContext globalPainterContext;

    public AtomMappingGraphicsContext(
        LabelingSubject labelingSubject,
        AtomMappingPainterContext atomMappingPainterContext,
        LabelPositionCalculator labelPositionCalculator,
        GlobalPainterContext globalPainterContext
    ) {
        this.labelingSubject = labelingSubject;
        this.atomMappingPainterContext = atomMappingPainterContext;
        this.labelPositionCalculator = labelPositionCalculator;
        this.globalPainterContext = globalPainterContext;
    }

    @Override
    public void setup(Graphics2D contextual) {
        contextual.setColor(getColor());
        contextual.setFont(getFont());

        Point2D labelPosition = labelPositionCalculator.getPosition(labelingSubject);
        Rectangle2D labelTextBounds = atomMappingPainterContext.getLabelTextBounds();

        // The width and height corrections shift the text origin left and down from the label
        // position. For example, with bounds 18×12 at position (100, 50): x = 100 - 18/1.8 = 90
        // and y = 50 + 12/3 = 54.
        double widthWithCorrection = labelTextBounds.getWidth() / MAGIC_NUMBER_LABEL_WIDTH_CORRECTION_FACTOR;
        double heightWithCorrection = labelTextBounds.getHeight() / MAGIC_NUMBER_LABEL_HEIGHT_CORRECTION_FACTOR;
        double x = labelPosition.getX() - widthWithCorrection;
        double y = labelPosition.getY() + heightWithCorrection;

        // Runs after x and y are computed. It only moves the rectangle's origin, not its size, so
        // those values stay valid. With the example above, the registered rectangle is (91, 44,
        // 18, 12), centred on the label position.
        registerRectangle(labelPosition);

        contextual.translate(x, y);
    }

    private Color getColor() {
        String colorScheme = globalPainterContext.getCommon().getColorScheme();
        // Only the exact scheme name "mono" selects the monochrome color; any other value uses the
        // normal extra label color.
        if (colorScheme.equals("mono")) {
            return globalPainterContext.getColorCollection().getExtraLabelColorMonochrome();
        }
        return globalPainterContext.getColorCollection().getExtraLabelColor();
    }

    private Font getFont() {
        Font font = atomMappingPainterContext.getFont();
        // getSize returns the integer point size, so a 10.5-point font becomes 10 × 1.1 = 11.
        float newFontSize = font.getSize() * MAGIC_NUMBER_FONT_SIZE_CORRECTION_FACTOR;
        return font.deriveFont(newFontSize);
    }

    private void registerRectangle(Point2D labelPosition) {
        Rectangle2D labelTextBounds = atomMappingPainterContext.getLabelTextBounds();
        double x = labelPosition.getX() - labelTextBounds.getWidth() / 2.0;
        double y = labelPosition.getY() - labelTextBounds.getHeight() / 2.0;

        // This writes into the rectangle returned by the painter context, so anyone else holding
        // that rectangle sees the centred position afterwards.
        labelTextBounds.setRect(x, y, labelTextBounds.getWidth(), labelTextBounds.getHeight());

        LabelRegister labelRegister = atomMappingPainterContext.getLabelRegister();
        labelRegister.registerRectangle(labelingSubject, labelTextBounds, atomMappingPainterContext.getTransformation());
    }

    public String getLabel() {
        return atomMappingPainterContext.getLabel();
    }

}
