/*
 * Paints one molecule graph's bonds, then its aromatic ring circles. For each bond, the end points
 * come from a calculator picked by bond type and are cached per bond. The bond angle and its unit
 * normal then set where the wedges, waves, arrows and offset parallel lines go. As the
 * BondConfigurer, this class supplies pixel widths, spacing and label areas back to those
 * calculators and the shape calculators. Because end points are cached for the painter's lifetime,
 * one instance serves one paint of one layout.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.bondoffset.DoubleBondOffsetCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.CoordinateBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.DoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.EndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleOrDoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.TripleBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.BoldShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.TriangleShapeCalculator;
import beldetia.marvin.paint.internal.util.BondDrawingUtil;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws the bonds and aromatic ring circles of one molecule graph: lines between the end points
 * of the end point calculators (cut at atom labels), wedges, hashed wedges, wavy bonds, bold bonds, and
 * double and triple lines.
 */
public class BondPainter implements BondConfigurer {

    private final BondPainterContext ctx;
    private final MoleculeGraph mol;
    private final Map<MolAtom, Area> labelAreas;
    private final MolPainterCommon common;
    private final double scale;
    /**
     * Filled on first use by getEndingPoints and never cleared, so later coordinate changes are
     * not seen by this painter.
     */
    private final Map<MolBond, Point2D[]> endPoints = new HashMap<>();

    /**
     * Creates a bond painter for the molecule.
     *
     * @param labelAreas the screen areas of the atom labels; atoms without a label are absent
     */
    public BondPainter(BondPainterContext ctx, MoleculeGraph mol, Map<MolAtom, Area> labelAreas) {
        this.ctx = ctx;
        this.mol = mol;
        this.labelAreas = labelAreas;
        this.common = ctx.getCommon();
        this.scale = ctx.getScale();
    }

    /**
     * Draws the bonds in the current colour, then the aromatic ring circles.
     */
    public void paint(Graphics2D g) {
        AromaticRingPainter rings = new AromaticRingPainter(mol, common, scale, ctx.getGpCalc(), ctx.getColors(),
                ctx.getFogCalculator());
        for (MolBond b : mol.getBondArray()) {
            // Saves the shared wire thickness and restores it after each bond, so a change made
            // while painting one bond does not carry into the next bond.
            double wire = common.getWireThickness();
            // Ring bonds always take the single-line branch of paintBond; their aromatic circles
            // are drawn afterwards by the ring painter.
            paintBond(g, b, rings.isRingBond(b));
            common.setWireThickness(wire);
        }
        // Rings are drawn after all bonds, so the circles lie on top of the bond lines.
        rings.paintRings(g, getDefaultFlattnesForPath());
    }

    private void paintBond(Graphics2D g, MolBond b, boolean ringBond) {
        float width = (float) getLineWidth(b);
        // Solid lines get round caps. Dashed lines get butt caps with equal dash and gap of twice
        // the width: a width of 1.2 gives 2.4 on and 2.4 off.
        BasicStroke solid = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        BasicStroke dashed = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
                new float[] {2 * width, 2 * width}, 0);
        Point2D[] p = getEndingPoints(b);
        // Screen angle from the first to the second end point. (nx, ny) is the unit normal turned
        // 90 degrees from it; a horizontal bond (angle 0) gives the normal (0, 1).
        double angle = Math.atan2(p[1].getY() - p[0].getY(), p[1].getX() - p[0].getX());
        double nx = Math.cos(angle + Math.PI / 2);
        double ny = Math.sin(angle + Math.PI / 2);
        // Only the STEREO1 bits count: UP gives a filled triangle, DOWN a hashed wedge, and the
        // full mask value a wavy line.
        int wedge = b.getFlags() & MolBond.STEREO1_MASK;
        if (ringBond || BondTypeUtil.isSingleLine(b)) {
            if (wedge == MolBond.UP) {
                g.fill(place(new TriangleShapeCalculator().getShape(b, this), p[0], angle));
            } else if (wedge == MolBond.DOWN) {
                paintHashedWedge(g, p, nx, ny, width);
            } else if (wedge == MolBond.STEREO1_MASK) {
                g.fill(solid.createStrokedShape(place(wave(p[0].distance(p[1])), p[0], angle)));
            } else if (b.isBold()) {
                g.fill(place(new BoldShapeCalculator().getShape(b, this), p[0], angle));
            } else {
                // Dashed only for ANY bonds whose style resolves to DASHED; under AUTO the bond's
                // own properties decide.
                boolean dash = b.getBondType() == beldetia.struc.BondType.ANY && AnyBondStyle.DASHED
                        .equals(getAnyBondStyle() == AnyBondStyle.AUTO ? AnyBondStyle.getStyleFromPropertiesOf(b) : getAnyBondStyle());
                line(g, dash ? dashed : solid, p[0], p[1], 0, 0, 0, 0, 0);
                if (b.getBondType() == beldetia.struc.BondType.COORDINATE
                        && getCoordinateBondStyle() == CoordinateBondStyle.ARROW) {
                    // The arrow head sits at the second end point and points along the bond
                    // direction.
                    g.fill(arrowHead(p[1], angle));
                }
            }
            return;
        }
        // Pixel spacing between parallel lines, used for both the double and the triple branch.
        double sp = getLineSpacing();
        if (BondTypeUtil.isDoubleLine(b)) {
            DoubleBondAlignment.Value align = DoubleBondAlignment.getAlignmentOf(b, isLabel1Visible(b),
                    isLabel2Visible(b));
            // By their use in line(), o[0] and o[1] trim the start and end of the left line, and
            // o[2] and o[3] trim the right line.
            double[] o = new DoubleBondOffsetCalculator(b, align, this).getOffsets();
            // With spacing 3.28, centred lines sit at +1.64 and -1.64 along the normal. Left
            // alignment keeps one line on the axis and shifts the other by +3.28; right alignment
            // shifts it by -3.28.
            double left = align == DoubleBondAlignment.Value.ALIGN_CENTER ? sp / 2
                    : align == DoubleBondAlignment.Value.ALIGN_LEFT ? sp : 0;
            double right = align == DoubleBondAlignment.Value.ALIGN_CENTER ? -sp / 2
                    : align == DoubleBondAlignment.Value.ALIGN_RIGHT ? -sp : 0;
            // the second line of an aromatic or query double bond is dashed
            boolean plain = b.getType() == 2;
            // For a bond that is not plain, the dashed line is the left one under left alignment
            // and the right one otherwise.
            boolean leftIsSecond = align == DoubleBondAlignment.Value.ALIGN_LEFT;
            line(g, plain || !leftIsSecond ? solid : dashed, p[0], p[1], left * nx, left * ny, o[0], o[1], angle);
            line(g, plain || leftIsSecond ? solid : dashed, p[0], p[1], right * nx, right * ny, o[2], o[3], angle);
        } else {
            // Every other bond gets a centre line plus two lines at plus and minus the spacing.
            // The outer lines are solid only for type 3 and dashed otherwise.
            line(g, solid, p[0], p[1], 0, 0, 0, 0, 0);
            line(g, b.getType() == 3 ? solid : dashed, p[0], p[1], sp * nx, sp * ny, 0, 0, 0);
            line(g, b.getType() == 3 ? solid : dashed, p[0], p[1], -sp * nx, -sp * ny, 0, 0, 0);
        }
    }

    /**
     * Draws the line between the points moved by (dx, dy), its start moved along the bond
     * angle by o1 and its end back by o2.
     */
    private static void line(Graphics2D g, BasicStroke s, Point2D a, Point2D b, double dx, double dy, double o1,
            double o2, double angle) {
        // o1 and o2 move the ends along the bond direction, and (dx, dy) shifts the whole line.
        // The line is drawn by filling the stroke's outline rather than calling draw.
        double cx = Math.cos(angle);
        double cy = Math.sin(angle);
        g.fill(s.createStrokedShape(new Line2D.Double(a.getX() + dx + o1 * cx, a.getY() + dy + o1 * cy,
                b.getX() + dx - o2 * cx, b.getY() + dy - o2 * cy)));
    }

    private void paintHashedWedge(Graphics2D g, Point2D[] p, double nx, double ny, float width) {
        double len = p[0].distance(p[1]);
        // At least 3 hashes, otherwise one per three line widths: length 60 at width 1.2 gives
        // 60/3.6, which truncates to 16. Hash i sits at t = i/n, so the first is one step from
        // p[0] and the last is at p[1]. The half-length grows linearly up to half the stereo
        // width.
        int n = Math.max(3, (int) (len / (3 * width)));
        BasicStroke s = new BasicStroke(width);
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double w = getStereoLineWidth() / 2 * t;
            double x = p[0].getX() + t * (p[1].getX() - p[0].getX());
            double y = p[0].getY() + t * (p[1].getY() - p[0].getY());
            g.fill(s.createStrokedShape(new Line2D.Double(x - w * nx, y - w * ny, x + w * nx, y + w * ny)));
        }
    }

    /**
     * Returns the wavy line of an either (up or down) bond in bond coordinates.
     *
     * @return half waves of about a line spacing each along the x axis from 0 to the length
     */
    private Shape wave(double len) {
        // The half-wave count is the length over the spacing, rounded, with a minimum of 2:
        // 30/3.28 gives 9. Control points alternate between plus and minus the stereo width, so
        // each quadratic peak reaches half that height.
        int n = Math.max(2, (int) Math.round(len / getLineSpacing()));
        Path2D w = new Path2D.Double();
        w.moveTo(0, 0);
        for (int i = 0; i < n; i++) {
            w.quadTo((i + 0.5) * len / n, i % 2 == 0 ? getStereoLineWidth() : -getStereoLineWidth(), (i + 1) * len / n, 0);
        }
        return w;
    }

    private Shape arrowHead(Point2D tip, double angle) {
        // Tip at the given point, extending back 1.5 spacings along the bond with a half-width of
        // 0.6 spacings on each side.
        double l = getLineSpacing() * 1.5;
        double w = getLineSpacing() * 0.6;
        Path2D h = new Path2D.Double();
        h.moveTo(tip.getX(), tip.getY());
        h.lineTo(tip.getX() - l * Math.cos(angle) - w * Math.sin(angle), tip.getY() - l * Math.sin(angle) + w * Math.cos(angle));
        h.lineTo(tip.getX() - l * Math.cos(angle) + w * Math.sin(angle), tip.getY() - l * Math.sin(angle) - w * Math.cos(angle));
        h.closePath();
        return h;
    }

    /**
     * Moves a shape from bond coordinates to the screen.
     *
     * @return the bond-local shape turned by the angle and moved to the start point
     */
    private static Shape place(Shape s, Point2D start, double angle) {
        // The translation is concatenated before the rotation, so shape points are rotated about
        // the origin first and then moved to the start point.
        AffineTransform t = AffineTransform.getTranslateInstance(start.getX(), start.getY());
        t.rotate(angle);
        return t.createTransformedShape(s);
    }

    @Override
    public Point2D getGraphicalLocation(MolAtom atom) {
        DPoint3 p = atom.getLocation();
        // calcGP works on p in place, and its x and y are then copied out as the screen location.
        ctx.getGpCalc().calcGP(p);
        return new Point2D.Double(p.x, p.y);
    }

    @Override
    public boolean isCapCalculationNeeded() {
        return true;
    }

    @Override
    public double getLineWidth(MolBond bond) {
        return BondDrawingUtil.getBondThickness(bond, common, scale);
    }

    @Override
    public double getBoldLineWidth() {
        // Converts 1/50 Angstrom to pixels: 5.0 * 0.02 = 0.1 A, which at scale 30 is 3 pixels.
        return common.getBoldBondWidth() * 0.02 * scale;
    }

    @Override
    public double getStereoLineWidth() {
        // The stereo width is also the wedge base width and the wave amplitude, so it scales with
        // the spacing.
        return getLineSpacing() * 1.2;
    }

    @Override
    public double getLineSpacing() {
        return BondDrawingUtil.getBondSpacing(common, scale);
    }

    @Override
    public RenderingStyle getRenderingStyle() {
        return common.getRenderingStyle();
    }

    @Override
    public double getBallRadius() {
        return common.getBallRadius();
    }

    @Override
    public double scaleToGraphicalLength(double d) {
        return d * scale;
    }

    @Override
    public boolean isLabel1Visible(MolBond bond) {
        // A label counts as visible exactly when the atom has an entry in the label area map.
        return labelAreas.containsKey(bond.getAtom1());
    }

    @Override
    public boolean isLabel2Visible(MolBond bond) {
        return labelAreas.containsKey(bond.getAtom2());
    }

    @Override
    public Area getPatchForAtomLabel(MolAtom atom) {
        Area a = labelAreas.get(atom);
        // An unlabelled atom gets a new empty Area, so callers can subtract it without a null
        // check.
        return a == null ? new Area() : a;
    }

    @Override
    public double getDefaultFlattnesForPath() {
        // Passed to the ring painter as the flatness for its path geometry.
        return 0.5;
    }

    @Override
    public CoordinateBondStyle getCoordinateBondStyle() {
        return common.getCoordinateBondStyle();
    }

    @Override
    public AnyBondStyle getAnyBondStyle() {
        return common.getAnyBondStyle();
    }

    @Override
    public Point2D[] getEndingPoints(MolBond bond) {
        // Calculated once per bond on first request, with this painter as the calculator's
        // configurer; later calls return the cached array.
        return endPoints.computeIfAbsent(bond, b -> calculator(b).getEndPoints(b, this));
    }

    private static EndpointCalculator calculator(MolBond b) {
        // The order of the checks matters: a double-line bond always gets the double calculator
        // even if it also matches a later test, and everything unmatched falls back to the single
        // calculator.
        if (BondTypeUtil.isDoubleLine(b)) {
            return DoubleBondEndPointCalculator.INSTANCE;
        } else if (b.getBondType() == beldetia.struc.BondType.SINGLE_OR_DOUBLE) {
            return SingleOrDoubleBondEndPointCalculator.INSTANCE;
        } else if (BondTypeUtil.isTripleLine(b)) {
            return TripleBondEndpointCalculator.INSTANCE;
        } else if (b.getBondType() == beldetia.struc.BondType.COORDINATE) {
            return CoordinateBondEndpointCalculator.INSTANCE;
        }
        return SingleBondEndpointCalculator.INSTANCE;
    }
}
