/*
 * Builds a bond painter context from the shared global painter context. Each call reads the common
 * helpers, paint settings, transformations, colours and fog calculator, derives scale-dependent
 * font settings and line thickness, and passes everything through the builder, whose last step
 * rejects missing required values.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

public class BondPainterContextDerivator {

    private final GlobalPainterContext globalPainterContext;

    public BondPainterContextDerivator(GlobalPainterContext globalPainterContext) {
        this.globalPainterContext = globalPainterContext;
    }

    public BondPainterContext derive() {
        MolPainterCommon common = globalPainterContext.getCommon();
        PaintSettings paintSettings = globalPainterContext.getPaintSettings();
        MolPainterTransformations transformations = globalPainterContext.getTransformations();

        DefaultBondPainterContextBuilder context = DefaultBondPainterContext.builder();
        context.setBackgroundColor(globalPainterContext.getColorCollection().getBackground());
        // One scale value feeds the font settings, the line thickness and the stored scale, so all
        // three match within a call; the second argument is passed as null.
        context.setFontSettings(common.getStereoFontSettingsFor(paintSettings.getScale(), null));
        context.setGpCalc(new GraphicalPointCalculator(common, transformations));
        context.setLineThickness(common.getLineThicknessForScale(paintSettings.getScale()));
        context.setScale(paintSettings.getScale());
        context.setTransformations(transformations);
        context.setCommon(common);
        // The background colour is used twice: stored directly and handed to reuseColorCollection,
        // so the context's colours are tied to that background.
        context.setColorCollection(common.reuseColorCollection(globalPainterContext.getColorCollection().getBackground()));
        // May be null; the builder does not check the fog calculator.
        context.setFogCalculator(globalPainterContext.getFogCalculator());

        return context.createDefaultBondPainterContext();
    }
}
