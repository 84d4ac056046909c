/*
 * Declares what placing an S-group attachment-point label needs beyond the position calculator
 * context: the screen area of the atom's label, the model-to-screen transform and the label font
 * settings.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;

import java.awt.geom.Area;

/**
 * What the placement of an S-group attachment-point label needs.
 */
public interface SGroupAttachmentPointContext extends PositionCalculatorContext {

    /**
     * Returns the area of the atom's label.
     *
     * @return the screen area of the atom's label
     */
    Area getAtomArea();

    CTransform3D getTransform();

    FontSettings getFontSettings();
}
