/*
 * Draws an atom-set point as a blue line joining its two atoms in screen coordinates; sets with
 * any other number of atoms are skipped.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

class AtomSetPainter implements Painter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MAtomSetPoint;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings,
                      MolPainterCommon common, MolPainterTransformations transformations, MObject o,
                      boolean lonePairsArePainted) {
        MolAtom[] atoms = ((MAtomSetPoint)o).getAtoms();
        // With any atom count other than two, nothing is painted and no Graphics copy is made.
        if (atoms.length == 2) {
            Graphics2D graphics = (Graphics2D) g.create();
            graphics.setColor(Color.BLUE);
            // Stroke width follows the transform scale, so the line keeps its thickness relative
            // to the drawing when zoomed: a scale of 50 gives 0.064 times 50, that is 3.2 pixels.
            double strokeWidth = 0.064 * transformations.getTransformScale();
            Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            graphics.setStroke(stroke);
            Point2D atom1Loc= transformations.transform(atoms[0].getLocation());
            Point2D atom2Loc= transformations.transform(atoms[1].getLocation());
            graphics.draw(new Line2D.Double(atom1Loc, atom2Loc));
            graphics.dispose();
        }
    }

}
