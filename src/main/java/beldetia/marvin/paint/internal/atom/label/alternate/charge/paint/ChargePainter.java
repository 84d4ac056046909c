/*
 * Fills the charge sign for one atom label onto the given Graphics2D. The ChargeContext passed in
 * is shared across calls and mutated. Each paintTo first stores the current atom in it, then
 * builds a ChargeAtomLabelPositionCalculator from it. That calculator supplies the positioned sign
 * area and, when DEBUG logging is enabled, the reference points drawn as overlay markers.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ChargePainter extends AtomLabelPainter {

    private static final System.Logger logger = System.getLogger(ChargePainter.class.getName());

    private final Graphics2D graphics;

    private final ChargeContext chargeContext;

    public ChargePainter(
        GlobalPainterContext painterContext,
        Graphics2D graphics,
        ChargeContext chargeContext
    ) {
        super(painterContext);
        this.graphics = graphics;
        this.chargeContext = chargeContext;
    }

    @Override
    public void paintTo(LabelingSubject atom) {
        // The atom must be stored before the calculator is built, since the calculator reads it
        // from the context; otherwise the sign would be placed for the previous atom.
        this.chargeContext.setAtom(atom);
        ChargeAtomLabelPositionCalculator calc = new ChargeAtomLabelPositionCalculator(this.chargeContext);
        Area positionedChargeSign = calc.getPositionedArea();
        this.graphics.fill(positionedChargeSign);
        // The debug overlays are: a blue 3-pixel square at the join position, a cyan 2-pixel
        // square at the sign position, and gray ovals inscribed in the bounds of the sign and of
        // the atom label area.
        if (logger.isLoggable(System.Logger.Level.DEBUG)) {
            debugRectangle(calc.getJoinPosition(), 3, Color.BLUE);
            debugRectangle(calc.getPosition(), 2, Color.CYAN);
            Rectangle2D b = positionedChargeSign.getBounds2D();
            DPoint3 c = new DPoint3(b.getX(), b.getY(), 0.0D);
            debugEllipse(c, (int) b.getWidth(), (int) b.getHeight());
            Rectangle2D ba = this.chargeContext.getAtomLabelArea().getBounds2D();
            DPoint3 ca = new DPoint3(ba.getX(), ba.getY(), 0.0D);
            debugEllipse(ca, (int) ba.getWidth(), (int) ba.getHeight());
        }
    }

    private void debugRectangle(Point2D p, int w, Color c) {
        // Saves the current color and restores it afterwards, so debug markers do not change the
        // color used for later drawing.
        Color bkp = this.graphics.getColor();
        this.graphics.setColor(c);
        // Centres the square on the point using integer division. For example, w = 3 at (10.7, 20)
        // gives 10 - 1 = 9 and 20 - 1 = 19, so a 3×3 square is drawn at (9, 19).
        this.graphics.drawRect((int) p.getX() - w / 2, (int) p.getY() - w / 2, w, w);
        this.graphics.setColor(bkp);
    }

    private void debugEllipse(DPoint3 p, int w, int h) {
        Color bkp = this.graphics.getColor();
        this.graphics.setColor(Color.LIGHT_GRAY);
        // The oval takes the top-left corner of the bounds as its origin, so it fits inside the
        // rectangle rather than being centred on the point.
        this.graphics.drawOval((int) p.x, (int) p.y, w, h);
        this.graphics.setColor(bkp);
    }

}
