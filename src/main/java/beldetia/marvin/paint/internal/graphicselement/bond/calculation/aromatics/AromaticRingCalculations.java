/*
 * Finds the rings to draw with an inner circle. The constructor keeps each smallest-set ring whose
 * consecutive atoms are all joined by aromatic bonds. The two query methods then read only that
 * stored list: one collects the ring bonds, the other gives each ring's screen points. The
 * colours, common state and fog passed in are not stored.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Finds the rings drawn with an inner circle: the smallest rings whose bonds are all aromatic.
 */
public class AromaticRingCalculations {

    private final MoleculeGraph mol;
    private final List<int[]> rings = new ArrayList<>();

    public AromaticRingCalculations(MoleculeGraph mol, ColorCollection colors, MolPainterCommon common,
            FogCalculator fog) {
        this.mol = mol;
        // With fewer than three atoms there can be no ring, so getSSSR is skipped and the list
        // stays empty.
        for (int[] ring : mol.getAtomCount() > 2 ? mol.getSSSR() : new int[0][]) {
            boolean aromatic = true;
            // The loop stops at the first bond that is missing or not aromatic.
            for (int i = 0; i < ring.length && aromatic; i++) {
                // The modulo closes the ring: ring {3,5,8} checks the bonds 3-5, 5-8 and 8-3.
                MolBond b = mol.getAtom(ring[i]).getBondTo(mol.getAtom(ring[(i + 1) % ring.length]));
                aromatic = b != null && b.getBondType() == BondType.AROMATIC;
            }
            if (aromatic) {
                rings.add(ring);
            }
        }
    }

    public Collection<MolBond> getAromaticRingBonds() {
        // A LinkedHashSet lists a bond shared by two fused rings only once, and keeps ring order.
        Collection<MolBond> l = new LinkedHashSet<>();
        for (int[] ring : rings) {
            for (int i = 0; i < ring.length; i++) {
                l.add(mol.getAtom(ring[i]).getBondTo(mol.getAtom(ring[(i + 1) % ring.length])));
            }
        }
        return l;
    }

    /**
     * Returns the aromatic rings of the molecule on the screen.
     *
     * @return one ring for each aromatic ring, in screen points
     */
    public List<RingData> calculateAromaticRingCircles(GraphicalPointCalculator gp) {
        List<RingData> l = new ArrayList<>();
        for (int[] ring : rings) {
            List<Point2D> points = new ArrayList<>();
            for (int i : ring) {
                DPoint3 p = mol.getAtom(i).getLocation();
                // calcGP writes the screen position into p in place.
                gp.calcGP(p);
                points.add(new Point2D.Double(p.x, p.y));
            }
            // Colour null means the circle uses the foreground colour.
            l.add(new RingData(points, null));
        }
        return l;
    }
}
