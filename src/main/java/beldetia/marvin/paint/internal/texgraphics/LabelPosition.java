package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Defines the position of a Text graphics relative to the origo of its
 * coordinate system. The preference follows the reading direction.
 *
 */
public enum LabelPosition {
	/**
	 * Labels on the right side get the label center marked by the first occurrence of a character.
	 */
	RIGHT {
		@Override
		int getBeginIndex(StyledDocument document, String symbol) {
			try {
				String s = document.getText(0, document.getLength());
				int index = s.indexOf(symbol);
				// A missing symbol falls back to index 0.
				return Math.max(index, 0);
			} catch (BadLocationException e) {
				return 0;
			}
		}
	},
	/**
	 * Labels on the left side get the label center marked by the last occurrence of a character.
	 */
	LEFT {
		@Override
		int getBeginIndex(StyledDocument document, String symbol) {
			// Fallback when the symbol is absent is the last symbol-length characters: a length of
			// 5 and the symbol "OH" give 3.
			int begin = document.getLength() - getLength(document, symbol);
			try {
				String s = document.getText(0, document.getLength());
				int lastIndexOf = s.lastIndexOf(symbol);
				begin = lastIndexOf >= 0 && lastIndexOf < s.length() ? lastIndexOf
						: begin;
			} catch (BadLocationException e) {
				//NOP
			}
			return begin;
		}
	},
	CENTER {
		@Override
		int getBeginIndex(StyledDocument document, String symbol) {
			return 0;
		}
		
		@Override
		int getLength(StyledDocument document, String symbol) {
			// The whole document is the center extent, and the symbol is ignored.
			return document.getLength();
		}
	};
	static final SimpleAttributeSet centerAttribute = new SimpleAttributeSet();
	
	static {
		centerAttribute.addAttribute(
				AttributeSet.NameAttribute, "AtomLabel");
	}
	
	/**
	 * Set the proper center attribute for the given document. A document
	 * attribute has an extent with a begin index and a length. This extent
	 * contains the center of the label, if it has one. <br/>
	 *
	 * @param  document a {@link StyledDocument}, which will be affected by setting the proper
	 * 			attributes
	 * @param symbol the character or group, which should be the center of the
	 *        label
	 */
	void markDocument(StyledDocument document, String symbol) {
		int beginIndex = getBeginIndex(document, symbol);
		// Adds the AtomLabel name over the extent and keeps the other attributes.
		document.setCharacterAttributes(beginIndex, getLength(document,
				symbol), centerAttribute, false);
	}
	
	abstract int getBeginIndex(StyledDocument doc, String symbol);
	
	int getLength(StyledDocument document, String symbol) {
		// At least one character, so an empty symbol still marks a one-character extent.
		return Math.max(1, symbol.length());
	}

}
