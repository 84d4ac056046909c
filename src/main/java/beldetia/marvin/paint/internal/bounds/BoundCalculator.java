/*
 * Builds screen-space areas for bounds work. The only operation makes the union of one circle per
 * atom of a multicentre group, after taking each atom's location through the given transform.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

public class BoundCalculator {

    private BoundCalculator() {
    }

    /**
     * Returns the shadow area of a multicentre group.
     *
     * @return the screen area covering the atoms of the group: circles of font-size radius
     */
    public static Area calculateMultiCenterShadowArea(MulticenterSgroup sg, FontSettings fs, CTransform3D t) {
        // The radius equals the font size, so a font size of 12.0 gives each circle a diameter of
        // 24.
        double r = fs.getFont().getSize2D();
        Area area = new Area();
        for (MolAtom a : sg.getAtomArray()) {
            DPoint3 p = a.getLocation();
            // The transform is applied to p in place, so p.x and p.y hold screen coordinates after
            // this call.
            t.transform(p);
            area.add(new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r)));
        }
        // A group with no atoms gives an empty area.
        return area;
    }
}
