/*
 * Abstract base for painters that draw an atom's label onto Graphics2D. Subclasses implement
 * paintTo for one labelling subject. They use the shared painter context and, when the
 * three-argument constructor was used, the graphics configured once at construction.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.GraphicsContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

import java.awt.Graphics2D;

public abstract class AtomLabelPainter {
    /**
     * Set once from the configurator; null when the single-argument constructor is used.
     */
    protected final Graphics2D configuredGraphics;
    protected final GlobalPainterContext painterContext;

    protected AtomLabelPainter(GlobalPainterContext painterContext, GraphicsConfigurator graphicsConfigurator,
            GraphicsContext graphicsContext) {
        this.painterContext = painterContext;
        this.configuredGraphics = graphicsConfigurator.createGraphics(graphicsContext);
    }

    protected AtomLabelPainter(GlobalPainterContext painterContext) {
        this.painterContext = painterContext;
        this.configuredGraphics = null;
    }

    protected abstract void paintTo(LabelingSubject labelingSubject);

}
