/*
 * Holds one lazily created Graphics2D that writes into an in-memory byte stream, sized and
 * coloured by the constructor arguments.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

class ExportGraphics {
    private Graphics2D eg = null;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Dimension size;
    private final Color bgColor;

    ExportGraphics(Dimension size, Color bgcolor) {
        this.size = size;
        this.bgColor = bgcolor;
    }

    /** Returns the output stream the graphics is written into. */
    public ByteArrayOutputStream getOutputStream()  {
        return out;
    }


    public Graphics2D getGraphics2D(VectGraphicsExport module) {
        // The first call with a non-null module creates the graphics; until then null is returned,
        // and modules passed later are ignored.
        if (eg == null && module != null) {
            eg = module.createGraphics(out, size, bgColor);
        }
        return eg;
    }
}
