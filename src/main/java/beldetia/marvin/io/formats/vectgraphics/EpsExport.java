/*
 * Supplies a plain FreeHEP EPS canvas of the requested size to the shared vector-graphics export,
 * with no extra properties set.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.EPSGraphics2D;

/**
 * 
 * System dependencies: EPS export uses Graphics2D
*/
public class EpsExport extends VectGraphicsExport {

    public EpsExport() {
        super("EPS");
    }

	protected VectorGraphics newVectorGraphics(OutputStream out, Dimension size) {
		return new EPSGraphics2D(out, size);
	}
}
