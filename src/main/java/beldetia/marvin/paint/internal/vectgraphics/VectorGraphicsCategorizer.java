/*
 * Classifies a Graphics object by its runtime class: EMF, PDF and Batik SVG graphics count as
 * vector, and only PDF graphics count as PDF.
 */
package beldetia.marvin.paint.internal.vectgraphics;

import beldetia.marvin.paint.internal.graphics.GraphicsCategorizer;

import java.awt.Graphics;

import org.apache.batik.svggen.SVGGraphics2D;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

public class VectorGraphicsCategorizer implements GraphicsCategorizer { 

    @Override
    public boolean isVector(Graphics graphics) {
        // Any other Graphics type yields false, and so does null, because instanceof is false for
        // null.
        return graphics instanceof EMFGraphics2D
            || graphics instanceof PDFGraphics2D
            || graphics instanceof SVGGraphics2D;
    }

    @Override
    public boolean isPdf(Graphics graphics) {
        return (graphics instanceof PDFGraphics2D);
    }
    
}
