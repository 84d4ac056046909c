/*
 * Paints the combined atom map, reaction stereo and index label next to an atom. Callers set the
 * graphics and the painter context through the fluent setters before calling paintFor. paintFor
 * checks both are non-null and paints only when the atom has a nonzero reaction stereo value or a
 * visible index or map. For each painted atom it builds a new 45° angle provider, position
 * calculator, graphics context and AtomMapPainter.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.paint.AtomMapPainter;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.MolAtom;

import java.awt.Graphics2D;
import java.util.Objects;

public class AtomMapAndIndexPainter {

    private final GlobalPainterContext painterContext;
    /**
     * Mutable and unset until configured, and kept for later paintFor calls. Painting before
     * graphics(...) and context(...) are called fails the null checks.
     */
    private Graphics2D graphics;
    private AtomMappingPainterContext context;

    public AtomMapAndIndexPainter(
        GlobalPainterContext painterContext
    ) {
        this.painterContext = painterContext;
    }

    public AtomMapAndIndexPainter graphics(Graphics2D graphics) {
        this.graphics = graphics;
        return this;
    }

    public AtomMapAndIndexPainter context(AtomMappingPainterContext context) {
        this.context = context;
        return this;
    }

    public void paintFor(MolAtom atom) {
        Objects.requireNonNull(atom, "'atom' must be not null!");
        Objects.requireNonNull(graphics, "'graphics' must be not null!");
        Objects.requireNonNull(context, "'context' must be not null!");

        AtomMappingStateChecker mapStateChecker = context.getAtomMappingStateChecker();
        AtomIndexStateChecker indexStateChecker = context.getAtomIndexStateChecker();

        // These are the same three conditions under which IndexAndMapLabelProvider appends a part.
        // An atom with none of them is skipped, so no empty label is painted.
        if (atom.getReactionStereo() != 0 ||
            indexStateChecker.isVisibleFor(atom) ||
            mapStateChecker.isVisibleFor(atom)
        ) {
            paintFor(new LabelingSubject(atom));
        }
    }

    private void paintFor(LabelingSubject labelingSubject) {

        AtomMappingAngleProvider angleProvider = new AtomMappingAngleProvider(labelingSubject, Angles.ANGLE_45.asRadian());
        LabelPositionCalculator mappingLabelPositionCalculator = new AtomMappingPositionCalculator(this.context, angleProvider);

        // This local variable hides the field of the same name: this.context is the painter
        // context, while this local is the graphics context that sets up drawing.
        AtomMappingGraphicsContext context =
            new AtomMappingGraphicsContext(
                labelingSubject,
                this.context,
                mappingLabelPositionCalculator,
                painterContext
            );

        GraphicsConfigurator graphicsConfigurator = new GraphicsConfigurator(graphics);

        AtomMapPainter painter = new AtomMapPainter(painterContext, graphicsConfigurator, context);
        painter.paintTo(labelingSubject);
    }

}
