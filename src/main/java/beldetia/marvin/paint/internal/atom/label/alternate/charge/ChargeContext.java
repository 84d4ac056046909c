/*
 * Holds the inputs for placing an atom's charge sign: the view transform, the charge sign shape,
 * the atom label shape and the atom. Only the atom can be replaced later, through setAtom.
 * getViewTransform and getTransform return the same transform object.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class ChargeContext implements PositionCalculatorContext {

    private final CTransform3D transform;
    private final Area chargeSign;
    private final Area atomLabelArea;

    private LabelingSubject atom;

    public ChargeContext(
            LabelingSubject atom,
            CTransform3D transform,
            Area chargeSign,
            Area atomLabelArea) {
        this.transform = transform;
        this.atom = atom;
        this.chargeSign = chargeSign;
        this.atomLabelArea = atomLabelArea;
    }

    /**
     * Transforms the point returned by getLocation in place and returns that same object.
     */
    public DPoint3 getTransformedAtomLocation() {
        DPoint3 loc = getAtom().getLocation();
        transform.transform(loc);
        return loc;
    }

    public Area getAtomLabelArea() {
        return atomLabelArea;
    }

    public Area getChargeSignArea() {
        return chargeSign;
    }

    public boolean hasCharge() {
        return getAtom().hasCharge();
    }

    public LabelingSubject getAtom() {
        return atom;
    }

    public CTransform3D getTransform() {
        return transform;
    }

    /**
     * Larger side of the label bounds; for example, a 12 by 8 label gives 12.
     */
    public double getAtomAreaMaxBound() {
        Rectangle2D r = atomLabelArea.getBounds2D();
        return Math.max(r.getWidth(), r.getHeight());
    }

    public void setAtom(LabelingSubject atom) {
        this.atom = atom;
    }

    @Override
    public CTransform3D getViewTransform() {
        return transform;
    }

    @Override
    public double getScale() {
        // Scale comes straight from the view transform.
        return transform.getScale();
    }
}
