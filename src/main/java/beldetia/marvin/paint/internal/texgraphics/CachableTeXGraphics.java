package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.StyledTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;

import java.util.function.Function;

/**
 * An implementation of the super class AbstractTeXGraphics for drawing atom
 * labels.
 */
class CachableTeXGraphics extends AbstractTeXGraphics {


	/**
	 * Builds the document with PlainTextDocument instead of parsing simple TeX.
	 */
	public static CachableTeXGraphics createPlainText(TeXGraphicsConfiguration conf) {
		return new CachableTeXGraphics(conf, PlainTextDocument::create);
	}
	
	private CachableTeXGraphics(TeXGraphicsConfiguration conf,
			Function<String, StyledTeXDocument> factory) {
		// The source is used twice: parsed into the document, and kept for centering and toString.
		super(factory.apply(conf.getSource()), 
				conf.getFontSettings(), 
				conf.getAtom(), 
				conf.getSource(), 
				conf.getLabelPosition());
	}
	
	/**
	 * Create an TeXGraphics in simple TeX format.
	 */
	CachableTeXGraphics(TeXGraphicsConfiguration conf) {
		this(conf, SimpleTeXDocument::new);
	}
	
}
