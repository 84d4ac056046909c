/*
 * Base for label placement strategies. A caller first sets the atom with
 * setAtomAndCalculateBondWeights, which caches bond weights from the context's view transform and
 * scale; subclasses then give the angle, position and area. getAtom and getBondWeights return null
 * until that call. The static helper boxes the first attachment-point number around its attach
 * point.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;

public abstract class PositionCalculator {
    private final PositionCalculatorContext positionCalculatorContext;
    private LabelingSubject atom;
    private double[] bondWeights;

    protected PositionCalculator(PositionCalculatorContext positionCalculatorContext) {
        this.positionCalculatorContext = positionCalculatorContext;
    }

    /**
     * Calling again replaces both cached values; the context is read only now, so later scale
     * changes do not update the weights.
     */
    public void setAtomAndCalculateBondWeights(LabelingSubject atom) {
        Objects.requireNonNull(atom, "atom must be not null!");
        this.atom = atom;
        this.bondWeights = getBondWeights(atom);
    }

    private double[] getBondWeights(LabelingSubject atom) {
        final beldetia.struc.CTransform3D transformMatrix = positionCalculatorContext.getViewTransform();
        final double scale = positionCalculatorContext.getScale();
        return atom.getBondWeights(transformMatrix, scale);
    }

    public abstract double getAngle();

    public abstract Point2D getPosition();

    public abstract Area getPositionedArea();

    /**
     * Only the first attachment point is measured, and an empty list throws
     * IndexOutOfBoundsException. The padding is scale / DEFAULT_PAINT_SCALE on each side, so at
     * that default scale a 10×12 text box becomes 12×14, centered on the attach point.
     */
    public static Rectangle2D calcSgroupAttachmentBounds(LabelingSubject atom, List<Integer> atomAttachmentPoints, DPoint3 atomCoordinate, CTransform3D transformMatrix, double scale, FontSettings fontSettings) {
        DPoint3 attachmentPlaceCoords = atom.getPlacementForAttach(atomCoordinate, transformMatrix, scale);
        Rectangle2D bounds = fontSettings.getBounds(atomAttachmentPoints.get(0).toString(), FontType.Normal);
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        double size = 1.0 / MolPainterCommon.DEFAULT_PAINT_SCALE * scale;
        width += 2 * size;
        height += 2 * size;

        double x = attachmentPlaceCoords.x - width / 2.0;
        double y = attachmentPlaceCoords.y - height / 2.0;

        return new Rectangle2D.Double(x, y, width, height);
    }

    public LabelingSubject getAtom() {
        return atom;
    }

    /**
     * Returns the cached array itself, so changes a caller makes show up in later calls.
     */
    public double[] getBondWeights() {
        return bondWeights;
    }
}
