/*
 * Paints the electrons of an electron container attached to an atom, colored like that atom's
 * label. Nothing is drawn unless lone pairs are requested or the atom carries a radical.
 * Containers set to show lone pairs as lines and holding more than one point are drawn as
 * connected line segments; otherwise each electron becomes a filled dot.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.colors.LabelColorProvider;
import beldetia.struc.AtomProperty;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

class ElectronPainter implements Painter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MElectronContainer;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings,
                      MolPainterCommon common, MolPainterTransformations transformations, MObject o,
                      boolean lonePairsArePainted) {
        Graphics2D graphics = (Graphics2D) g.create();

        MElectronContainer mec = (MElectronContainer)o;
        // Radical electrons are shown even when lone-pair painting is switched off.
        if (lonePairsArePainted ||
                !AtomProperty.Radical.NO_RADICAL.equals(mec.getAtom().getRadicalValue())) {
            LabelColorProvider colorProvider = new LabelColorProvider(mec.getAtom(), common, paintSettings.getColors());
            graphics.setColor((Color) colorProvider.getColoredPaint());

            if (isLonepairPaintedAsLine(mec)) {
                // Line width equals the container's radius. With N points the loop draws N-1
                // segments between neighbours, so two electrons give one bar.
                graphics.setStroke(new BasicStroke((float)mec.getRadius(),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int i = 0; i < mec.getPointRefCount()-1; i++) {
                    DPoint3 p1 = mec.getPointRef(i, null).getLocation(transformations.getTransformMatrix());
                    DPoint3 p2 = mec.getPointRef(i+1, null).getLocation(transformations.getTransformMatrix());
                    Line2D line = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
                    graphics.draw(line);
                }
            } else {
                for (int i = 0; i < mec.getPointRefCount(); i++) {
                    MElectron e = mec.getPointRef(i, transformations.getTransformMatrix());
                    DPoint3 loc = e.getLocation(transformations.getTransformMatrix());
                    double r = e.getRadius();
                    // The dot's bounding box is truncated to ints: a center of (10.7, 5.2) with
                    // radius 1.5 gives a 3-by-3 oval at (9, 3).
                    graphics.fillOval((int)(loc.x - r), (int)(loc.y - r), (int)(2*r), (int)(2*r));
                }
            }
        }
        // The copy is disposed on every path, including when nothing was painted.
        graphics.dispose();
    }

    /**
     * A single point cannot form a line, so it is drawn as a dot even when lines are requested.
     */
    private boolean isLonepairPaintedAsLine(MElectronContainer mec) {
        return mec.isLonePairsAsLines() && mec.getPointRefCount() > 1;
    }
}
