/*
 * An EMF canvas whose only extra trait is the OleGraphics2DIface marker. Both create methods are
 * overridden so that child contexts are built through the copy constructor as this class too,
 * which keeps the marker on every derived graphics. Each of them first writes a graphics save
 * record to the stream.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * EMF graphics used for OLE output; marked by {@link OleGraphics2DIface}.
 */
public class EmfOleGraphics2D extends EMFGraphics2D  implements OleGraphics2DIface {
    public EmfOleGraphics2D(File file, Dimension size) throws FileNotFoundException {
        super(file, size);
    }

    public EmfOleGraphics2D(File file, Component comp) throws FileNotFoundException {
        super(file, comp);
    }

    public EmfOleGraphics2D(OutputStream os, Dimension size) {
        super(os, size);
    }

    public EmfOleGraphics2D(OutputStream os, Component comp){
        super(os, comp);
    }

    /**
     * Both create methods pass true here, pairing the child with the save record written just
     * before it.
     */
    protected EmfOleGraphics2D(EmfOleGraphics2D g, boolean doRestoreOnDispose) {
        super(g, doRestoreOnDispose);
    }

    public Graphics create() {
        try {
            writeGraphicsSave();
        } catch (IOException e) {
            // A failed save goes to handleException and the child is still returned.
            handleException(e);
        }
        return new EmfOleGraphics2D(this, true);
    }

    public Graphics create(double x, double y, double width, double height) {
        try {
            writeGraphicsSave();
        } catch (IOException e) {
            handleException(e);
        }
        EmfOleGraphics2D myClip = new EmfOleGraphics2D(this, true);
        // The clip is set after translating, so create(10, 20, 100, 50) limits the child to a 100
        // by 50 area at (10, 20) in parent coordinates.
        myClip.translate(x, y);
        myClip.clipRect(0,0, width, height);
        return myClip;
    }

    /**
     * Produces the form classname#hash[size,background].
     */
    public String toString() {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(this.getClass().getName()).append("#");
        stringBuffer.append(this.hashCode()).append("[");
        stringBuffer.append(this.getSize()).append(",");
        stringBuffer.append(this.getBackground());
        stringBuffer.append("]");
        return stringBuffer.toString();
    }
}
