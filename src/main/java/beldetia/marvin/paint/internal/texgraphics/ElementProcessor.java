package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Graphics2D;
import java.awt.geom.Area;

/**
 * Can be applied on each {@link Element} of a {@link Document}.
 */
abstract class ElementProcessor {
	
	protected final Graphics2D g;
	
	/**
	 * No graphics context, for passes that only collect areas, such as patches.
	 */
	ElementProcessor() {
		this(null);
	}
	
	ElementProcessor(Graphics2D  g) {
		this.g = g;
	}
	abstract void processElement(ElementData elementData, Area elementArea);
	
}
