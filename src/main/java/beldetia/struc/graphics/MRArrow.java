/*
 * Draws a two-point polyline from tail to head, with a filled head flag at index 1.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

/**
 * The arrow of a reaction, from the reactants to the products; its head is at the second point.
 */
public class MRArrow extends MPolyline {

    public MRArrow(DPoint3 tail, DPoint3 head) {
        super(tail, head);
        setArrowFlags(1, HEAD_FILLED);
    }
}
