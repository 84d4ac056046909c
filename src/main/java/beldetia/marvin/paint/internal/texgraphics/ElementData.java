package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Wraps an {@link Element} with the bounds of its text.
 */
class ElementData {
	
	/**
	 * Fine tuned value to draw an oval patch around the text.
	 */
	static final double PATCH_SIZE_HEIGHT_MODIFIER = 1.25d;
	
	private final FontSettings fontSettings;
	private final Element element; 
	private final String text;
	
	private Rectangle2D bounds;
	private double heightCorrection;
	private double widthCorrection;
	private double patchCorrection;
	
	
	ElementData(FontSettings fontSettings, StyledDocument document, Element element) {
		super();
		this.fontSettings = fontSettings;
		this.element = element;
		text = getElementText(document, element);
	}
	

	boolean calculateBoundsIfValid(boolean isPrinting) {
		boolean valid = isValidContent(isPrinting);
		if (valid) {
			determineTextBounds();
		}
		return valid;
	}
	
	boolean endsWithLF() {
		// A trailing line break makes the next element start a new line.
		return text.endsWith("\n");
	}

	/**
	 * The calculated text bounds, contain only the element's text. But the
	 * rectangle's origin (top left) is somewhere on top of it and there is a
	 * correction between the element's boundary and the text.
	 * 
	 * @return text bounds calculated based on the element text
	 */
	Rectangle2D getBounds() {
		return bounds;
	}
	
	Element getElement() {
		return element;
	}
	
	/**
	 * @return the difference between the calculated bounds height and the
	 *         heights of {@link GlyphView}.
	 */
	double getHeightCorrection() {
		return heightCorrection;
	}
	
	double getPatchCorrection() {
		return patchCorrection;
	}
	
	/**
	 * @return the difference between the calculated bounds width and the widths
	 *         of {@link GlyphView}.
	 */
	double getWidthCorrection() {
		return widthCorrection;
	}
	
	/**
	 * The largest glyph bottom below the baseline. It is 0 when there are no glyphs.
	 */
	private double calculateMaxHeight(GlyphVector v) {
		double dy = 0d;
		for (int i = 0; i < v.getNumGlyphs() ; i++) {
			dy = Math.max(dy, v.getGlyphVisualBounds(i).getBounds2D().getMaxY());
		}
		return dy;
	}
	
	private GlyphVector createElementOutlineShape(int style) {
		Font font = fontSettings.getFont().deriveFont(style);					
		return font.createGlyphVector(
				fontSettings.getFontRenderingContext(), text);
	}
	
	private void determineTextBounds() {
		AttributeSet attributes = element.getAttributes();
		int style = Font.PLAIN;
		double sizeModifier = 1d;
		
		//This part is modifying the min and max bounds if the given text has additional styles.
		//These fine tuned constants are based during experimentation.
		if (StyleConstants.isBold(attributes)) {
			style |= Font.BOLD;
			sizeModifier = 1.05;
		}
		// Italic overrides bold's widening, so bold italic uses 1.10, not a product.
		if (StyleConstants.isItalic(attributes)) {
			style |= Font.ITALIC;
			sizeModifier = 1.10;
		}
		
		GlyphVector v = createElementOutlineShape(style);

		/* A substitution of PATCH CORRECTION:
		 * the maximal visual glyph bottom, used for oval patches.
		 */
		double dy = calculateMaxHeight(v);
		// Half the descent; getPatch shifts the element's patch down by this amount.
		patchCorrection = dy / 2d;
		
		Area area = new Area(v.getOutline());
		Rectangle2D outlineBounds = area.getBounds2D();
		double width = outlineBounds.getWidth() * sizeModifier;
		// An outline 8 units high becomes 10 after the 1.25 scaling.
		double height =  outlineBounds.getHeight() * PATCH_SIZE_HEIGHT_MODIFIER;  
		
		synchronized (GlyphView.class) {
			GlyphView glyphView = new GlyphView(element);
			double widthG = glyphView.getMaximumSpan(View.X_AXIS);
			double heightG = glyphView.getMaximumSpan(View.Y_AXIS);

			// Half the span difference centers the text in the GlyphView box. A width of 20.0
			// against 17.3 gives round(2.7)/2 = 1.5.
			widthCorrection = Math.round(widthG - width) / 2d;
			heightCorrection = (heightG - height) / 2;
			
			bounds = new Rectangle2D.Double(
					0, (1 - glyphView.getAlignment(View.Y_AXIS)) * height - dy, 
					width, height);
		}
	}
	
	private String getElementText(StyledDocument document, Element element) {
		String elementText;
		try {
			elementText = document.getText(element.getStartOffset(), 
					element.getEndOffset() - element.getStartOffset());
		} catch (BadLocationException e) {
			// A bad range gives empty text, which is neither a line break nor ends with one.
			elementText = "";
		}
		return elementText;
	}
	
	private boolean isValidContent(boolean isPrinting) {
		Element element = getElement();
		if (AbstractTeXGraphics.ELEMENT_NAME_CONTENT.equals(element.getName())) {
			return !isPrinting 
					|| StyleConstants.getFontSize(element.getAttributes()) > 2;
		} else {
			return false;
		}
	}
	
	boolean isLF() {
		// Only text made of a single break counts. A lone "\r" is a break here but does not end a
		// line for endsWithLF.
		return "\n".equals(text) || "\r".equals(text);
	}
	
}
