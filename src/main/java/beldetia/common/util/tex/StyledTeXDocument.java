package beldetia.common.util.tex;

import javax.swing.text.StyledDocument;

/**
 * StyledDocument formatted as a TeX document.
 *
 */
public interface StyledTeXDocument extends TeXDocument, StyledDocument {

}
