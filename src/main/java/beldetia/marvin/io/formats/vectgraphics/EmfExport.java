/*
 * Builds the EMF target for the shared vector export: newVectorGraphics returns a FreeHEP EMF
 * canvas that draws text as shapes, clips and antialiases. An "ole" format option, tried in
 * parseOption only after the base class declines it, switches the canvas to EmfOleGraphics2D, so
 * the flag must be set before newVectorGraphics runs. Transparency is set in the constructor and
 * set again after every open.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.MPropertyContainer;

import java.awt.Dimension;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 *
 * EmfExport - class to export molecule into EMF (Extended MetaFile) format.
 *
 * The "ole" option switches to {@link EmfOleGraphics2D}, the variant marked
 * for opening as an OLE object.
 *
 */
public class EmfExport extends VectGraphicsExport {

 /**
  * Once an "ole" option sets this, nothing in this class clears it.
  */
 private boolean isOleEmf = false;

   public EmfExport() {
        super("EMF");
        super.transparency = true;
   }

	protected VectorGraphics newVectorGraphics(OutputStream out, Dimension size) {
        EMFGraphics2D emf;
	 if (isOleEmf) emf = new EmfOleGraphics2D(out, size);
	 else emf = new EMFGraphics2D(out, size);
        Properties properties = new Properties();
        properties.setProperty(EMFGraphics2D.TEXT_AS_SHAPES, "true");
        properties.setProperty(AbstractVectorGraphicsIO.CLIP, "true");
        emf.setProperties(properties);
        GraphicsUtil.setAntialias(emf, true);
        return emf;
	}

    protected int parseOption(String opts, int idx) throws IllegalArgumentException {
        int parsed = super.parseOption(opts, idx);
        // A changed index means the base class consumed an option, so its position is returned and
        // "ole" is not tried.
        if (parsed != idx)                          return parsed;
        // Matching is by prefix: with opts "x,ole" and idx 2 the result is 5, and in "olefoo" only
        // the first three characters are consumed.
        if (opts.substring(idx).startsWith("ole")) {
            isOleEmf = true;
            return idx + "ole".length();
        }
        return idx;
    }

    public Object open(String fmtopts) throws MolExportException {
	    return open(fmtopts, null);
	}

    public Object open(String fmtopts, MPropertyContainer additionalProps) throws MolExportException {
        Object ret = super.open(fmtopts, additionalProps);
        super.transparency = true; /* EMF output is always transparent, whatever the options say */
        return ret;
    }

}
