/*
 * Answers the calculation queries of an export painting from the painter's transformations, the
 * molecule states and a Spacefill. Label areas come from labelAreas, which MolPainter fills while
 * it paints a graph and clears afterwards. Label positions follow the hydrogen placement of
 * DefaultMoleculeStates, so a label and its hydrogens agree. Screen points come from the shared
 * transformations, and ball images come from the Spacefill given at construction. Interface
 * methods outside this set throw UnsupportedOperationException, so callers may use only the
 * implemented ones.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calculations of an export painting. The label areas are those that the painter records;
 * the calculations of the editor (incipient bonds, lone pairs, screen picking)
 * are not done here.
 */
class DefaultCalculations implements Calculations {

    private final MolPainterTransformations transformations;
    private final DefaultMoleculeStates states;
    private final Spacefill spacefill;
    /**
     * Keyed by atom and filled by MolPainter.paintGraph before bonds and marks are painted; an
     * atom without an entry yields an empty area in createAtomLabelArea.
     */
    final Map<MolAtom, Area> labelAreas = new HashMap<>();

    DefaultCalculations(MolPainterTransformations transformations, DefaultMoleculeStates states,
            Spacefill spacefill) {
        this.transformations = transformations;
        this.states = states;
        this.spacefill = spacefill;
    }

    @Override
    public List<MolAtom[]> findIncipientBonds(MDocument paintDoc) {
        // Export painting has no incipient bonds; the returned list is immutable.
        return List.of();
    }

    /**
     * Returns the position of the atom's label.
     *
     * @return CENTER without hydrogens, otherwise the side of the hydrogens
     */
    @Override
    public LabelPosition calculateLabelPosition(MolAtom atom) {
        // A label that shows no hydrogens is centred on the atom, whatever the bond directions.
        if (states.getShownHCount(atom) == 0) {
            return LabelPosition.CENTER;
        }
        return states.isLabelOnLeft(atom) ? LabelPosition.LEFT : LabelPosition.RIGHT;
    }

    @Override
    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String exlabel, ColorCollection colors,
            Rectangle2D bounds, FontSettings settings, double scale) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D calculateSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph molecule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D preCalcBoundsOfSgroupFromChildren(Graphics2D g, Sgroup sgroup) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a copy of the label area that the painter recorded for the atom.
     *
     * @return the recorded label area, empty for an atom without label
     */
    @Override
    public Area createAtomLabelArea(MolAtom atom, MDocument paintDoc) {
        // The copy lets callers add to or subtract from the result without altering the area the
        // bond painter cuts with.
        Area a = labelAreas.get(atom);
        return a == null ? new Area() : new Area(a);
    }

    @Override
    public Area createAtomLabelArea(DPoint3 pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Area getSuperScript(Sgroup r, boolean left, Graphics2D g2) {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts a model point to an integer screen point.
     *
     * @param z the model z of the point
     * @return the rounded screen point of the model point
     */
    @Override
    public Point getGraphicalIntCoordinates(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        // transform works in place on the fresh point, so the caller's coordinates stay untouched.
        transformations.transform(p);
        // Math.round rounds halves up: 12.5 gives 13, and -0.5 gives 0.
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    @Override
    public DPoint3 calcMolP(int gx, int gy) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the screen places of the scripts of the brackets: the subscript at the lower end of
     * the last (right) bracket, the superscript at its upper end, a quarter of the font size to the
     * right.
     */
    @Override
    public DPoint3[] calcScriptPositions(Graphics2D g2, MBracket mbr, RepeatingUnitSgroup rsg) {
        // The shapes come in screen coordinates through the current transform matrix, and the last
        // one is taken as the right bracket.
        List<Shape> shapes = mbr.getShapes(transformations.getTransformMatrix());
        Rectangle2D r = shapes.get(shapes.size() - 1).getBounds2D();
        // With a 12 pt font, the scripts start 3 px to the right of the bracket.
        double x = r.getMaxX() + g2.getFont().getSize2D() / 4;
        // Index 0 is the subscript at maxY, which is lower on screen because y grows downward;
        // index 1 is the superscript at minY.
        return new DPoint3[] {new DPoint3(x, r.getMaxY(), 0), new DPoint3(x, r.getMinY(), 0)};
    }

    @Override
    public String getSgSubscriptForBracket(Sgroup sg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Image getBallImage(MolAtom atom, MoleculeGraph mol, double scale) {
        // The ball size was fixed when the Spacefill was built from the painter's radius.
        return spacefill.getAtomImage(atom, mol);
    }

    @Override
    public double getBallRadiusOfAtom(MolAtom atom) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void calculateLonePairs(Graphics2D g, MoleculeGraph mol, MolAtom atom, Area chemUnitsArea, Area cutViewPortArea) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alignNameTextBox(Graphics2D g2, MDocument doc) {
        throw new UnsupportedOperationException();
    }
}
