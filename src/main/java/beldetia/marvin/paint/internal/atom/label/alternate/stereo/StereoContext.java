/*
 * Bundles what stereo label positioning needs for one atom: the atom, its label area, view
 * transformations, scale and font measurement. Values are fixed at construction and returned as
 * given; StereoPainterAtomLabelPositionCalculator reads the atom to choose an angle, the label
 * area and font bounds to size the offset, and the transformations for drawing.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class StereoContext implements PositionCalculatorContext {

    private final MolAtom atom;
    private final MolPainterTransformations transformations;
    private final Area atomLabelArea;
    private final MolPainterCommon common;
    private final PaintSettings paintSettings;

    public StereoContext(final MolAtom atom,
                         final MolPainterTransformations transformations,
                         final Area atomLabelArea,
                         final MolPainterCommon common,
                         final PaintSettings paintSettings) {
        this.atom = atom;
        this.transformations = transformations;
        this.atomLabelArea = atomLabelArea;
        this.common = common;
        this.paintSettings = paintSettings;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public CTransform3D getViewTransform() {
        // Read through the held transformations on each call rather than stored at construction.
        return transformations.getTransformMatrix();
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    @Override
    public double getScale() {
        return paintSettings.getScale();
    }

    public Rectangle2D getFontBounds(final String label) {
        // Font settings follow the current paint scale, and the label is measured in the Small
        // font type, giving the size a small stereo label would take.
        final FontSettings fontSettingsFor = common.getFontSettingsFor(getScale(), null);
        return fontSettingsFor.getBounds(label, FontType.Small);
    }

    public Area getAtomLabelArea() {
        return atomLabelArea;
    }
}
