/*
 * Gathers a charge, font, render context and circle flag through chainable setters and builds a
 * ChargeSignFactory from them. createChargeShape makes a new factory on each call, so the shape
 * reflects the settings at that moment. With the default charge of 0, the factory returns an empty
 * area.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

public class ChargeSignFactoryBuilder {

    private int charge;
    /**
     * The factory scales the sign by font size × 0.666, so this default size of 0 scales it by 0;
     * withFont must be called to get a visible sign.
     */
    private Font font = new Font("Dialog", Font.PLAIN, 0);
    private FontRenderContext context = new FontRenderContext(AffineTransform.getTranslateInstance(0, 0), false, false);
    private boolean circle = false;

    public ChargeSignFactoryBuilder withCharge(int charge) {
        this.charge = charge;
        return this;
    }

    public ChargeSignFactoryBuilder withFont(Font font) {
        this.font = font;
        return this;
    }

    public ChargeSignFactoryBuilder withFontRenderContext(FontRenderContext context) {
        this.context = context;
        return this;
    }

    public ChargeSignFactoryBuilder withCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    ChargeSignFactory createChargeSignFactory() {
        return new ChargeSignFactory(charge, font, context, circle);
    }

    public Area createChargeShape() {
        return createChargeSignFactory().createChargeShape();
    }

}
