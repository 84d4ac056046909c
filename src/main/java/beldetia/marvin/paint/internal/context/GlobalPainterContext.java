/*
 * Holds the objects shared for one whole paint pass: a label register, the shared painter state,
 * transformations, paint settings, a color collection for the configured background color, and an
 * optional fog calculator. The constructor builds two derivators and hands each this context, so
 * atom mapping and bond painter contexts come from the same shared state. Callers ask this class
 * for those contexts instead of building them. Font settings are computed on demand from the
 * current scale and graphics, and the stereo variant is also written back into the paint settings.
 */
package beldetia.marvin.paint.internal.context;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.context.atommapping.AtomMappingPainterContextDerivator;
import beldetia.marvin.paint.internal.context.bond.BondPainterContextDerivator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.awt.geom.Area;

/**
 * Container for objects that should live through the whole painting process.
 *
 */
public class GlobalPainterContext {

    /**
     * One register serves the whole pass, and every atom mapping context derived here receives
     * this same instance.
     */
    private final LabelRegister labelRegister;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final PaintSettings paintSettings;
    private final ColorCollection colorCollection;
    /**
     * The constructor does not set this field, so it stays null until setFogCalculator is called.
     */
    private FogCalculator fogCalculator;
    private final AtomMappingPainterContextDerivator atomMappingPainterContextDerivator;
    private final BondPainterContextDerivator bondPainterContextDerivator;

    public GlobalPainterContext(final MolPainterCommon common,
                                final MolPainterTransformations transformations,
                                final PaintSettings paintSettings) {

        this.labelRegister = new LabelRegister();
        this.common = common;
        // The color collection is requested from the shared painter state for the configured
        // background color rather than created here.
        this.colorCollection = common.reuseColorCollection(paintSettings.getColors().getBackground());
        this.transformations = transformations;
        this.paintSettings = paintSettings;
        // This must come after common and transformations are assigned, because the atom mapping
        // derivator reads both through this context in its constructor and would otherwise capture
        // null.
        this.atomMappingPainterContextDerivator = new AtomMappingPainterContextDerivator(this);
        this.bondPainterContextDerivator = new BondPainterContextDerivator(this);
    }

    public void setFogCalculator(final FogCalculator fogCalculator) {
        this.fogCalculator = fogCalculator;
    }

    public FogCalculator getFogCalculator() {
        return fogCalculator;
    }

    public LabelRegister getLabelRegister() {
        return labelRegister;
    }

    /**
     * Creates an AtomMappingPainterContext object based on the MolPainterCommon object and some other
     * transient parameters.
     *
     * @param fontSettings font variation (short and long font)
     * @param moleculeGraph the molecule data container
     * @param atom the atom to get the information for
     * @param atomLabelArea the Area of the atom's label
     * @return a valid AtomMappingPainterContext object
     */
    public AtomMappingPainterContext getAtomMappingPainterContext(final FontSettings fontSettings,
                                                                  final MoleculeGraph moleculeGraph,
                                                                  final MolAtom atom,
                                                                  final Area atomLabelArea) {

        // The derivator is shared across calls: it builds its index label provider from the
        // molecule graph of the first call and reuses that provider afterwards.
        return atomMappingPainterContextDerivator.derive(fontSettings, moleculeGraph, atom, atomLabelArea);
    }

    public FontSettings getFontSettings(final Graphics2D g) {
        return getPaintSettings().getFontSettings(
                getCommon().getFontSettingsFor(getPaintSettings().getScale(), g));
    }

    public FontSettings getStereoFontSettings(final Graphics2D g) {
        final FontSettings fs = getCommon().getStereoFontSettingsFor(getPaintSettings().getScale(), g);
        // As a side effect, the computed stereo font settings replace those stored in the paint
        // settings, so later readers there see the values from the latest call.
        getPaintSettings().setStereoFontSettings(fs);
        return fs;
    }

    public BondPainterContext getBondPainterContext() {
        return bondPainterContextDerivator.derive();
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    public PaintSettings getPaintSettings() {
        return paintSettings;
    }

    public ColorCollection getColorCollection() {
        return colorCollection;
    }

    public AtomMappingPainterContextDerivator getAtomMappingPainterContextDerivator() {
        return atomMappingPainterContextDerivator;
    }
}
