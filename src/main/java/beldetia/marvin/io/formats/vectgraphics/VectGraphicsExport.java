package beldetia.marvin.io.formats.vectgraphics;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Abstract base class for vector graphics exports.
 * (Do not be confused with VectorGraphics class of the FreeHep )
 */
public abstract class VectGraphicsExport extends ImageExport 
{
  /**
   * Upper-cased format name, used only in error messages.
   */
  private final String gfmt;
  
  protected VectGraphicsExport(String gformat) {
      gfmt = gformat.toUpperCase();
  }
  
  /**
   * Subclasses return the format-specific FreeHEP graphics that writes into out.
   */
  protected abstract VectorGraphics newVectorGraphics(OutputStream out, Dimension d);

  
  /**
   * Create and initializes a VectorGraphics subclass based Graphics2D for export.
   * @param out byte array output stream
   * @param d size of the graphics area
   * @param bgColor background color
   * @return the initialized graphics, or null if the initialization failed
   */
  public java.awt.Graphics2D createGraphics(OutputStream out, Dimension d, Color bgColor)
  {   
      // Any Throwable during setup is printed and turned into a null return, so callers must check
      // for null. A null bgColor also ends here.
      try
      {
          VectorGraphics g2d = newVectorGraphics(out,d);
          g2d.setDeviceIndependent(true);
          // startExport must precede any drawing.
          g2d.startExport();
          g2d.setColor(bgColor);
          g2d.setBackground(bgColor);
          // Non-opaque backgrounds are not filled, so their transparency survives in the output.
          if (bgColor.getTransparency() == Transparency.OPAQUE) {
              g2d.fillRect(0,0,d.width,d.height);
          }
          return g2d;
      }
      catch(Throwable thw)
      {
          thw.printStackTrace();
         System.err.println("Error in the initalization of "+gfmt+"Graphics2D:"+thw.getMessage());
         return null;   
      }
  }

  
  
  // -- inherited overrides --------------------------------------------
  
  /**
   * Creates an instance of the painter, and initializes it.
   * The actual painting will be delegated to MolPainter
  */
  @Override
  public Object convert(Molecule m) throws MolExportException 
  { 
    parseExportOptions(m); // this should be placed before preconvert
  	parseColoringOptions(m);        
  	Molecule mol = preconvert(m); // do/.undo need

    MolPainter p = createMolPainter();
    Dimension d = initPainter(p,mol);
    // The background comes from the painter, not from the backgroundColor field.
    Color bgColor = p.getBackground();
    ExportGraphics eg = new ExportGraphics(d,bgColor);
    Graphics2D vg2 = eg.getGraphics2D(this);  
    paint(mol,p,vg2,d);
    return doExportImage(eg,null);
  }


  /**
   * Creates bytes from the specified image object
   * @param o instance of ExportGraphics
   */
  @Override
  public byte[] doExportImage(Object o,MProgressMonitor pmon) throws MolExportException 
  {   
      // Returns null for anything other than ExportGraphics. A failure in endExport is only
      // logged, and the bytes written so far are still returned.
      ByteArrayOutputStream out = null;
      if (o instanceof ExportGraphics)
      {
    	  Graphics2D vg = ((ExportGraphics)o).getGraphics2D(null);
    	  out = ((ExportGraphics)o).getOutputStream();
    	  try{
    		  if (vg instanceof VectorGraphics)
    			  ((VectorGraphics)vg).endExport();
    	  }catch(Throwable thw){
    		  System.err.println("Error in VectorGraphics.endExport():"+thw.getMessage());        	    
    	  }
      }
      if (out != null)
          return out.toByteArray();
      return null;
  }
}
