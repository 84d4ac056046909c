/*
 * Collects the values of a bond painter context through chained setters, each storing one value
 * and returning the same builder, then creates the context in one step. Setters may be called in
 * any order or repeated, and the last value wins. Nothing is validated until
 * createDefaultBondPainterContext.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.util.Objects;

public class DefaultBondPainterContextBuilder {
    private GraphicalPointCalculator gpCalc;
    private Color backgroundColor;
    private FontSettings fontSettings;
    /**
     * Primitive fields stay 0 if their setters are never called; no check catches a missing scale
     * or line thickness.
     */
    private double scale;
    private double lineThickness;
    private ColorCollection colorCollection;
    private MolPainterCommon common;
    private MolPainterTransformations transformations;
    /**
     * Optional: left null unless set, and passed on unchecked.
     */
    private FogCalculator fogCalculator;

    /**
     * Package-private, so outside this package a builder is obtained only from
     * DefaultBondPainterContext.builder().
     */
    DefaultBondPainterContextBuilder() {
    }

    public DefaultBondPainterContextBuilder setGpCalc(GraphicalPointCalculator gpCalc) {
        this.gpCalc = gpCalc;
        return this;
    }

    public DefaultBondPainterContextBuilder setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public DefaultBondPainterContextBuilder setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
        return this;
    }

    public DefaultBondPainterContextBuilder setScale(double scale) {
        this.scale = scale;
        return this;
    }

    public DefaultBondPainterContextBuilder setLineThickness(double lineThickness) {
        this.lineThickness = lineThickness;
        return this;
    }

    public DefaultBondPainterContextBuilder setColorCollection(ColorCollection colorCollection) {
        this.colorCollection = colorCollection;
        return this;
    }

    public DefaultBondPainterContextBuilder setCommon(MolPainterCommon common) {
        this.common = common;
        return this;
    }

    public DefaultBondPainterContextBuilder setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    public DefaultBondPainterContextBuilder setFogCalculator(FogCalculator fogCalculator) {
        this.fogCalculator = fogCalculator;
        return this;
    }

    /**
     * Throws a NullPointerException naming the first missing field, in the order checked below.
     * The builder stays usable afterwards, and each call yields a new context.
     */
    public DefaultBondPainterContext createDefaultBondPainterContext() {
        Objects.requireNonNull(gpCalc, "'gpCalc' must be not null!");
        Objects.requireNonNull(backgroundColor, "'backgroundColor' must be not null!");
        Objects.requireNonNull(fontSettings, "'fontSettings' must be not null!");
        Objects.requireNonNull(colorCollection, "'colorCollection' must be not null!");
        Objects.requireNonNull(common, "'common' must be not null!");
        Objects.requireNonNull(transformations, "'transformations' must be not null!");
        // Argument order must match the constructor's parameters; scale and lineThickness are both
        // doubles, so a swap would still compile.
        return new DefaultBondPainterContext(gpCalc, backgroundColor, fontSettings, scale, lineThickness, colorCollection, common, transformations, fogCalculator);
    }

}
