/*
 * Label graphics with no atom, centred through LabelPosition.CENTER over the whole text, plus a
 * mutable location that starts at the origin and stores the given point as passed.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.geom.Point2D;

import javax.swing.text.StyledDocument;

public class SimpleTeXGraphics extends AbstractTeXGraphics {
	
	Point2D location;

	public SimpleTeXGraphics(StyledDocument document, FontSettings fontSettings, String source) {
		super(document, fontSettings, null, 
				source, 
				LabelPosition.CENTER);
		this.location = new Point2D.Double();
	}
		
	public void setLocation(Point2D p) {
		location = p;
	}

	public Point2D getLocation() {
		return location;
	}
}
