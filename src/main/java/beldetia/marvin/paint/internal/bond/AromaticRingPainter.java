/*
 * Draws the circles inside aromatic rings and leaves small gaps where any bond line of the
 * molecule crosses one of them. The constructor collects the aromatic ring bonds once. paintRings
 * then asks AromaticRingCalculations for the ring data, finds every bond–ellipse intersection,
 * builds a clip that removes a small disk around each point, and strokes each ellipse through that
 * clip. A ring's own thickness is applied by temporarily changing the wire thickness on the shared
 * MolPainterCommon and restoring it afterwards, and ellipses are measured while that override is
 * in place. Intersection results go into a static cache shared by all instances.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.common.util.SimpleCache;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MouseStateProvider;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.VectorGraphicsUtil;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.AromaticRingCalculations;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics.RingData;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

class AromaticRingPainter {
    /**
     * Keyed by ObjectGroup, that is the ring list, the bond and the flatness. Entries are written
     * on each crossingRing call but looked up only while the mouse is pressing.
     */
    private static final SimpleCache<ObjectGroup, List<Point2D>> cached = new SimpleCache(1000);

    /**
     * Filled once in the constructor; isRingBond only reads it.
     */
    private final Set<MolBond> aromaticRingBonds = new HashSet<>();

    private final AromaticRingCalculations ringCalculations;
    private final MoleculeGraph umol;
    private final MolPainterCommon common;
    private final double scale;
    private final GraphicalPointCalculator gpCalc;
    private final ColorCollection colors;

    AromaticRingPainter(MoleculeGraph molg, MolPainterCommon common, double scale, GraphicalPointCalculator gpCalc, ColorCollection colors, FogCalculator fogCalculator) {
        this.umol = molg;
        this.common = common;
        this.scale = scale;
        this.gpCalc = gpCalc;
        this.colors = colors;

        ringCalculations = new AromaticRingCalculations(molg, colors, common, fogCalculator);

        aromaticRingBonds.addAll(ringCalculations.getAromaticRingBonds());
    }

    void paintRings(Graphics2D graphics, double collisonDetectionFlatness) {
        // Works on a copy so the clip and transform changes below do not leak into the caller's
        // graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();

        List<RingData> rings = ringCalculations.calculateAromaticRingCircles(gpCalc);

        List<Point2D> crossingPoints = calculateCrossingPoints(rings, collisonDetectionFlatness);

        Shape oldClip = g.getClip();
        // Without an existing clip, the union of the padded ring bounds is used as the base,
        // because subtracting disks from an empty area would leave nothing to draw in.
        Area newClip = createNewClips(crossingPoints, oldClip != null ? oldClip : ringArea(rings));
        // For PDF graphics the transform is reset to identity, so the clip and the ellipses that
        // follow are taken in the untransformed coordinate space.
        if (VectorGraphicsUtil.isPDFGraphics(g)) {
            g.setTransform(new AffineTransform());
        }
        g.setClip(newClip);

        paintRingEllipses(g, rings);
        g.setClip(oldClip);
        g.dispose();
    }

    private void paintRingEllipses(Graphics2D g, List<RingData> rings) {
        for (RingData ring : rings) {
            Graphics2D g2 = (Graphics2D) g.create();
            // The ring's own thickness, if any, is applied before the stroke width is read, and
            // the previous wire thickness is restored after drawing.
            double oldThickness = setLineThickness(ring);
            g2.setStroke(new BasicStroke((float) getLineThickness()));

            setRingColor(ring, g2);

            g2.draw(getEllipseOfRing(ring));
            common.setWireThickness(oldThickness);
            g2.dispose();
        }
    }

    private Shape ringArea(List<RingData> rings) {
        Area all = new Area();
        for (RingData ring : rings) {
            double prevThickness = setLineThickness(ring);
            double t = getLineThickness();
            Rectangle2D b = getEllipseOfRing(ring).getBounds2D();
            // Each ellipse's bounds are grown by the line thickness on every side: bounds at 0,0
            // sized 10 by 10 with thickness 1 become -1,-1 sized 12 by 12.
            all.add(new Area(new Rectangle2D.Double(b.getX() - t, b.getY() - t, b.getWidth() + 2 * t, b.getHeight() + 2 * t)));
            common.setWireThickness(prevThickness);
        }
        return all;
    }

    private Shape getEllipseOfRing(RingData ring) {
        return ring.getEllipse(getSpacingForRingCalculations(), getLineThickness());
    }

    private void setRingColor(RingData ring, Graphics2D g2) {
        // A ring without its own color is drawn in the foreground color.
        if (ring.getColor() != null) {
            g2.setPaint(ring.getColor());
        } else {
            g2.setPaint(colors.getForeground());
        }
    }

    /**
     * Returns the previous wire thickness so callers can restore it; a null ring thickness leaves
     * the current value unchanged.
     */
    private double setLineThickness(RingData ring) {
        double prevThickness = common.getWireThickness();
        Double ringThickness = ring.getThickness();
        if (ringThickness != null) {
            common.setWireThickness(ringThickness);
        }
        return prevThickness;
    }

    private List<Point2D> calculateCrossingPoints(List<RingData> rings, double collisionDetectionFlatness) {
        List<Point2D> crossingPoints = new ArrayList<>();
        for (MolBond bond : umol.getBondArray()) {
            crossingPoints.addAll(crossingRing(rings, bond, collisionDetectionFlatness));
        }
        return crossingPoints;
    }

    private Area createNewClips(List<Point2D> crossingPoints, Shape oldClip) {
        Area newClip = oldClip == null ? new Area() : new Area(oldClip);
        double thickness = getLineThickness();

        for (Point2D crossingPoint : crossingPoints) {
            // Each crossing point removes a disk whose radius is twice the line thickness:
            // thickness 1.5 removes a 6 by 6 circle centred on the point.
            Area point = new Area(new Ellipse2D.Double(crossingPoint.getX() - thickness * 2, crossingPoint.getY() - thickness * 2, 4 * thickness, 4 * thickness));
            newClip.subtract(point);
        }
        return newClip;
    }

    private List<Point2D> crossingRing(List<RingData> rings, MolBond crossingBond, double collisionDetectionFlatness) {
        ObjectGroup objectGroup = new ObjectGroup(rings, crossingBond, collisionDetectionFlatness);
        // Cached points are reused only while the mouse is pressing; otherwise they are recomputed
        // and the cache entry is overwritten.
        if (MouseStateProvider.instance().isMousePressing()) {
            List<Point2D> cachedValue = cached.getOrNull(objectGroup);
            if (cachedValue != null) {
                return cachedValue;
            }
        }

        List<Point2D> result = new ArrayList<>();

        DPoint3 p1 = crossingBond.getAtom1().getLocation();
        DPoint3 p2 = crossingBond.getAtom2().getLocation();
        // The line is built from p1 and p2 after calcGP has been called on them, so it relies on
        // calcGP updating the points into graphical coordinates.
        gpCalc.calcGP(p1);
        gpCalc.calcGP(p2);

        Line2D line = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);

        for (RingData ring : rings) {
            double prevThickness = setLineThickness(ring);
            Shape ellipse = getEllipseOfRing(ring);
            // One bond can contribute several points, from several rings or from several crossings
            // of one ellipse.
            result.addAll(BondGeometry.getIntersectionPoints(ellipse, line, collisionDetectionFlatness));
            common.setWireThickness(prevThickness);
        }

        cached.put(objectGroup, result);

        return result;
    }

    private double getSpacingForRingCalculations() {
        // For example, bond spacing 0.2 at scale 20 gives 0.2 × 1.2 × 20 = 4.8.
        return common.getBondSpacing() * 1.2 * scale;
    }

    private double getLineThickness() {
        // Reads the scaled line thickness while holding the monitor of the shared common object.
        synchronized (common) {
            return common.getLineThicknessForScale(scale);
        }
    }

    /**
     * Decides if the bond can be a ring bond.
     *
     * @param bond the bond to check
     * @return <b>true</b> if the bond is ring bond, <b>false</b> otherwise
     */
    boolean isRingBond(MolBond bond) {
        // Membership uses MolBond equality against the set built in the constructor.
        return aromaticRingBonds.contains(bond);
    }

    /**
     * Cache key. Equality compares the ring list element by element, the bond by equals and the
     * flatness with Double.compare, so NaN matches NaN and 0.0 differs from -0.0.
     */
    private static class ObjectGroup {
        private final List<RingData> rings;
        private final MolBond crossingBond;
        private final double collisionDetectionFlatness;

        ObjectGroup(List<RingData> rings, MolBond crossingBond, double collisionDetectionFlatness) {
            this.rings = rings;
            this.crossingBond = crossingBond;
            this.collisionDetectionFlatness = collisionDetectionFlatness;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ObjectGroup objectGroup = (ObjectGroup) o;

            if (Double.compare(objectGroup.collisionDetectionFlatness, collisionDetectionFlatness) != 0)
                return false;
            if (!Objects.equals(rings, objectGroup.rings)) return false;
            return Objects.equals(crossingBond, objectGroup.crossingBond);
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            // Combines the same three fields that equals uses, folding the double's 64 bits into
            // 32 by XOR of its two halves.
            result = rings != null ? rings.hashCode() : 0;
            result = 31 * result + (crossingBond != null ? crossingBond.hashCode() : 0);
            temp = Double.doubleToLongBits(collisionDetectionFlatness);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }
}
