/*
 * Paints an atom's map label as a plain string taken from the mapping graphics context, ignoring
 * the labeling subject passed in.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.paint;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingGraphicsContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

public class AtomMapPainter extends AtomLabelPainter {
    private final AtomMappingGraphicsContext context;

    public AtomMapPainter(final GlobalPainterContext painterContext,
                          final GraphicsConfigurator graphicsConfigurator,
                          final AtomMappingGraphicsContext context) {
        super(painterContext, graphicsConfigurator, context);
        this.context = context;
    }

    @Override
    public void paintTo(final LabelingSubject atom) {
        // Drawn at the origin, so the label's placement depends entirely on the transform already
        // set on configuredGraphics; it is disposed right after, so nothing should draw with it
        // again.
        configuredGraphics.drawString(context.getLabel(), 0, 0);
        configuredGraphics.dispose();
    }
}
