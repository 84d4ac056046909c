/*
 * Gathers in one interface the view transformations, shared painting state, scale, screen-point
 * calculator, colours, line thickness, fonts, background and depth cueing that a bond painter
 * reads. It has only getters, so a painter can take this one context instead of a long argument
 * list.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The values that bond painting needs.
 */
public interface BondPainterContext {

    MolPainterTransformations getTransformations();

    MolPainterCommon getCommon();

    double getScale();

    GraphicalPointCalculator getGpCalc();

    ColorCollection getColors();

    double getLineThickness();

    /**
     * Takes the graphics being drawn on, so the returned font settings may depend on that
     * graphics.
     */
    FontSettings getFontSettings(Graphics2D g);

    Color getBackground();

    /**
     * Returns the depth cueing of the paint.
     *
     * @return the depth cueing, or null
     */
    FogCalculator getFogCalculator();
}
