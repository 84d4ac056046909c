/*
 * Holds the values a bond painter needs and hands them out through the BondPainterContext
 * interface. Outside this package, instances come only from the builder, because the constructor
 * is package-private. Every field is final, so a context never changes after creation. The objects
 * it refers to are the same references the builder received, not its own.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Graphics2D;

class DefaultBondPainterContext implements BondPainterContext {

    private final GraphicalPointCalculator gpCalc;
    private final Color backgroundColor;
    private final FontSettings fontSettings;
    private final double scale;
    private final double lineThickness;
    private final ColorCollection colorCollection;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final FogCalculator fogCalculator;

    /**
     * Arguments are stored as given; the null checks for all but the fog calculator run in the
     * builder before this, and scale and line thickness are not checked at all.
     */
    DefaultBondPainterContext(GraphicalPointCalculator gpCalc, Color backgroundColor, FontSettings fontSettings, double scale, double lineThickness, ColorCollection colorCollection, MolPainterCommon common, MolPainterTransformations transformations, FogCalculator fogCalculator) {
        this.gpCalc = gpCalc;
        this.backgroundColor = backgroundColor;
        this.fontSettings = fontSettings;
        this.scale = scale;
        this.lineThickness = lineThickness;
        this.colorCollection = colorCollection;
        this.common = common;
        this.transformations = transformations;
        this.fogCalculator = fogCalculator;
    }

    /**
     * Each call returns a fresh builder with all references null and both numbers 0.
     */
    public static DefaultBondPainterContextBuilder builder() {
        return new DefaultBondPainterContextBuilder();
    }

    @Override
    public MolPainterTransformations getTransformations() {
        return this.transformations;
    }

    @Override
    public MolPainterCommon getCommon() {
        return this.common;
    }

    @Override
    public double getScale() {
        return this.scale;
    }

    @Override
    public GraphicalPointCalculator getGpCalc() {
        return gpCalc;
    }

    @Override
    public ColorCollection getColors() {
        return colorCollection;
    }

    @Override
    public double getLineThickness() {
        return lineThickness;
    }

    /**
     * The Graphics2D argument is ignored: the font settings fixed at build time come back for any
     * graphics, including null.
     */
    @Override
    public FontSettings getFontSettings(Graphics2D g) {
        return this.fontSettings;
    }

    @Override
    public Color getBackground() {
        return backgroundColor;
    }

    /**
     * Can return null, because the builder accepts a missing fog calculator.
     */
    @Override
    public FogCalculator getFogCalculator() {
        return this.fogCalculator;
    }

    /**
     * Lists all nine fields; nested objects print through their own toString.
     */
    @Override
    public String toString() {
        return "DefaultBondPainterContext{" +
                "gpCalc=" + gpCalc +
                ", backgroundColor=" + backgroundColor +
                ", fontSettings=" + fontSettings +
                ", scale=" + scale +
                ", lineThickness=" + lineThickness +
                ", colorCollection=" + colorCollection +
                ", common=" + common +
                ", transformations=" + transformations +
                ", fogCalculator=" + fogCalculator +
                '}';
    }
}
