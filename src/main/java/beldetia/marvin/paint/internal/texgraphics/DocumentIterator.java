/*
 * Adapts the Swing element walk to Iterator by caching the current element. Construction loads the
 * first element, hasNext tests the cached element for null, and next advances, so callers read
 * getElement before calling next.
 */
package beldetia.marvin.paint.internal.texgraphics;

import java.util.Iterator;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyledDocument;

/**
 * An {@link ElementIterator} with better access to the current element.
 */
class DocumentIterator extends ElementIterator implements Iterator<Element> {

	private Element element;
	

	DocumentIterator(StyledDocument sd) {
		super(sd);
		reset();
	}

	Element getElement() {
		return element;
	}
	
	@Override
	public boolean hasNext() {
		return element != null;
	}

	@Override
	public Element next() {
		// Null once the tree is exhausted, which makes hasNext return false.
		element = super.next();
		return element;
	}
	
	private void reset() {
		element = super.first();
	}

}
