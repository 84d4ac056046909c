/*
 * Mutable x/y pair whose toDPoint3 returns a new point with z set to 0.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

public class CoordinateHolder {
    public double x;
    public double y;

    public CoordinateHolder(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DPoint3 toDPoint3(){
        return new DPoint3(x,y,0);
    }
}
