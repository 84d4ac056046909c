/*
 * Declares the geometry and layout services a molecule painter calls on, covering incipient bonds,
 * label placement and extra labels, bounds of molecules and Sgroups, label areas, bracket scripts,
 * ball images and lone pairs. Bounds come back as Rectangle2D and covered regions as Area. Model
 * coordinates are doubles, while screen points are integers. Several methods take the Graphics2D
 * being painted, so their results can depend on that context.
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
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

public interface Calculations
{
    List<MolAtom[]> findIncipientBonds(MDocument paint_doc);
    LabelPosition calculateLabelPosition(MolAtom atom);
    /**
     * Takes the color set, label bounds, font settings and scale, so the extra labels it returns
     * follow the current colors and zoom.
     */
    List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String exlabel, ColorCollection colors, Rectangle2D bounds,
                                                     FontSettings settings, double scale);
    Rectangle2D calculateSimpleBoundsFor(MoleculeGraph paintMolecule, BoundCalculationSettings settings);
    Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph molecule);
    Rectangle2D preCalcBoundsOfSgroupFromChildren(Graphics2D g, Sgroup sgroup);
    Area createAtomLabelArea(MolAtom atom, MDocument paintDoc);
    /**
     * This overload needs only a position, not an atom or document.
     */
    Area createAtomLabelArea(DPoint3 pos);
    Area getSuperScript(Sgroup r, boolean left, Graphics2D g2);
    /**
     * Converts model coordinates to an integer screen Point.
     */
    Point getGraphicalIntCoordinates(double x, double y, double z);
    /**
     * Takes integer graphics coordinates, the form getGraphicalIntCoordinates returns, and yields
     * a model DPoint3.
     */
    DPoint3 calcMolP(int gx, int gy);
    DPoint3[] calcScriptPositions(Graphics2D g2, MBracket mbr, RepeatingUnitSgroup rsg);
    String getSgSubscriptForBracket(Sgroup sg);

    Image getBallImage(MolAtom firstAtom, MoleculeGraph paintMolecule, double scale);
    double getBallRadiusOfAtom(MolAtom na);
    /**
     * Returns nothing, so any result can only be seen through side effects such as changes to the
     * passed Graphics2D or Area objects.
     */
    void calculateLonePairs(Graphics2D g, MoleculeGraph paintMolecule, MolAtom atom, Area chemUnitsArea, Area cutViewPortArea);
    void alignNameTextBox(Graphics2D g2, MDocument doc);
}
