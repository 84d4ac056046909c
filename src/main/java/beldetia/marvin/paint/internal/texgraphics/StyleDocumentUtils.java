/*
 * Rewrites the font size and family of every content element of a styled document from the font
 * settings. AbstractTeXGraphics calls it in its constructor, before any bounds are measured.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Util class for handling the {@link Document} model internals and calls.
 */
class StyleDocumentUtils {

	static void setStyle(FontSettings fontSettings, StyledDocument document) {
		ElementIterator iterator = new ElementIterator(document);
		Element element = iterator.next();
		while (element != null) {
			int length = element.getEndOffset() - element.getStartOffset();          
			if (element.getName().equals(AbstractTeXGraphics.ELEMENT_NAME_CONTENT)) {
				MutableAttributeSet attr = new SimpleAttributeSet(element.getAttributes());
				double size;
				// A source size of 8 marks small text, which takes the small font's size; every
				// other size takes the main font's size.
				if (StyleConstants.getFontSize(attr) == 8) {
					size = fontSettings.getSmallFont().getSize2D();
				} else {
					size = fontSettings.getFont().getSize2D();
				}
				// Sub- and superscripts shrink to 85 percent: a 12-point font gives 10.2, stored
				// as 10 after the int cast below.
				if (StyleConstants.isSubscript(attr) || StyleConstants.isSuperscript(attr)) {
					//Sub/superscript character has to be in proportion with the additional style bits
					size *= 0.85;
				}
				StyleConstants.setFontSize(attr, (int) size);
				StyleConstants.setFontFamily(attr, fontSettings.getFont().getFamily());
				// The non-replacing merge keeps the element's other attributes, such as bold or
				// italic.
				document.setCharacterAttributes(element.getStartOffset(), length, attr, false);
			}
			element = iterator.next();
		}
	}

}
