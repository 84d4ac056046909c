/*
 * Draws a three-point polyline from source through control to sink, with a filled head flag at
 * index 2, the sink.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

/**
 * An electron-flow arrow: a curved arrow from an electron source to its sink.
 */
public class MEFlow extends MPolyline {

    public MEFlow(DPoint3 source, DPoint3 control, DPoint3 sink) {
        super(source, control, sink);
        setArrowFlags(2, HEAD_FILLED);
    }
}
