/*
 * Answers label-placement queries for a single atom's mapping or index label, using values the
 * derivator captured when it built this object. The label text bounds and the small font are
 * measured once in the constructor. The transform scale and matrix are also read once, and the
 * transformations object itself is kept for callers. Label areas are not stored ready-made: each
 * call hands the raw label area to the shared sanitizer, using the sanitized form only when
 * implicit hydrogens are to be shown, and the orientation comes from comparing the two resulting
 * bounds.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.LabelDirection;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Default context implementation.
 *
 *
 */
class DefaultAtomMappingPainterContext implements AtomMappingPainterContext {

    /**
     * This factor, together with the transform scale, turns the bold bond width into screen units;
     * see getScaledBoldBondWidth.
     */
    private static final double MIN_SIZE_SCALE = 0.02;

    private final Area atomLabelArea;
    private final List<Area> ringAreas;
    private final Rectangle2D labelBounds;
    private final Font font;
    private final double scale;
    private final CTransform3D transformMatrix;
    /**
     * This helper comes from the derivator and is reused by every context that derivator creates;
     * it does the area sanitizing and orientation work.
     */
    private final AtomLabelArea atomLabelSanitizer;
    private final double boldBondWidth;
    private final String label;
    /**
     * These are the bounds of the bare atom symbol in the small font, passed to the sanitizer when
     * implicit hydrogens are shown.
     */
    private final Rectangle2D labelWithoutHBounds;
    /**
     * The location is already in screen coordinates, because the derivator transforms the atom's
     * location before passing it in.
     */
    private final DPoint3 atomLocation;
    private final boolean shouldShowImplicitHydrogen;
    private final AtomMappingStateChecker atomMappingStateChecker;
    private final AtomIndexStateChecker atomIndexStateChecker;
    private final MolPainterTransformations transformations;
    private final LabelRegister labelRegister;

    DefaultAtomMappingPainterContext(final Area atomLabelArea,
                                     final List<Area> ringAreas,
                                     final FontSettings fontSettings,
                                     final MolPainterTransformations transformations,
                                     final AtomLabelArea atomLabelSanitizer,
                                     final double boldBondWidth,
                                     final String label,
                                     final Rectangle2D labelWithoutHBounds,
                                     final DPoint3 atomLocation,
                                     final boolean shouldShowImplicitHydrogen,
                                     final AtomMappingStateChecker atomMappingStateChecker,
                                     final AtomIndexStateChecker atomIndexStateChecker,
                                     final LabelRegister labelRegister) {

        this.atomLabelArea = atomLabelArea;
        this.ringAreas = ringAreas;
        this.labelBounds = fontSettings.getBounds(label, FontType.Small);
        this.font = fontSettings.getSmallFont();
        // The scale is copied here as a primitive, so later changes to the transformations' scale
        // do not reach getScaledBoldBondWidth or getPlacementForAttach.
        this.scale = transformations.getTransformScale();
        this.transformMatrix = transformations.getTransformMatrix();
        this.atomLabelSanitizer = atomLabelSanitizer;
        this.boldBondWidth = boldBondWidth;
        this.label = label;
        this.labelWithoutHBounds = labelWithoutHBounds;
        this.atomLocation = atomLocation;
        this.shouldShowImplicitHydrogen = shouldShowImplicitHydrogen;
        this.atomMappingStateChecker = atomMappingStateChecker;
        this.atomIndexStateChecker = atomIndexStateChecker;
        this.transformations = transformations;
        this.labelRegister = labelRegister;
    }

    @Override
    public Area getSanitizedAtomLabelArea() {
        Area atomArea;

        // Only this branch passes the symbol-only bounds and the atom location to the sanitizer.
        if (shouldShowImplicitHydrogen) {
            atomArea = atomLabelSanitizer.getSanitizedAtomArea(atomLabelArea, atomLocation, labelWithoutHBounds);
        } else {
            atomArea = getAtomLabelArea();
        }

        return atomArea;
    }

    @Override
    public Area getAtomLabelArea() {
        return atomLabelSanitizer.getAtomLabelArea(atomLabelArea);
    }

    @Override
    public Rectangle2D getLabelTextBounds() {
        return labelBounds;
    }

    @Override
    public List<Area> getRingSetAreas() {
        return ringAreas;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public double getScaledBoldBondWidth() {
        // For example, a bold bond width of 5 at transform scale 20 gives 0.02 * 5 * 20 = 2.0, and
        // a zero width or zero scale gives 0.
        return MIN_SIZE_SCALE * (boldBondWidth) * scale;
    }

    @Override
    public DPoint3 getPlacementForAttach(final LabelingSubject atom) {
        // The subject supplies its own location; only the stored matrix and scale come from this
        // context.
        return atom.getPlacementForAttach(atom.getLocation(), transformMatrix, scale);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public LabelDirection getOrientation() {
        // Both areas are rebuilt on every call. When implicit hydrogens are hidden, both come from
        // getAtomLabelArea, so the sanitizer compares bounds obtained by the same path.
        final Area sanitizedAtomArea = getSanitizedAtomLabelArea();
        final Area atomArea = getAtomLabelArea();

        final Rectangle atomAreaBounds = atomArea.getBounds();
        final Rectangle sanitizedAtomAreaBounds = sanitizedAtomArea.getBounds();

        return atomLabelSanitizer.getLabelOrientation(atomAreaBounds, sanitizedAtomAreaBounds);
    }

    @Override
    public AtomMappingStateChecker getAtomMappingStateChecker() {
        return atomMappingStateChecker;
    }

    @Override
    public AtomIndexStateChecker getAtomIndexStateChecker() {
        return atomIndexStateChecker;
    }

    @Override
    public MolPainterTransformations getTransformation() {
        return transformations;
    }

    @Override
    public LabelRegister getLabelRegister() {
        return labelRegister;
    }
}
