/*
 * A TeX document in the SHORT syntax: the source passes through preProcess before the base class
 * stores it, parsing uses a ShortTeXParser that honours the autoFormatting flag, and rewriting
 * runs a ShortTeXLexer over the source through the given exchanger.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

public class ShortTeXDocument extends AbstractTeXDocument {

    private static final long serialVersionUID = -4804033090256167130L;

    public ShortTeXDocument(String source) {
        super(preProcess(source), new ShortTexTokenExchanger());
    }
    
    @Override
    protected TeXParser createParser() {
        return new ShortTeXParser(source, autoFormatting);
    }
    
    /**
     * Static form usable on any string; the instance override applies it to the stored source.
     */
    public static String replaceTokens(TokenExchanger exchanger, String source) {
        return AbstractTeXDocument.replaceTokens(exchanger, new ShortTeXLexer(source));
    }

    @Override
    public String replaceTokens(TokenExchanger tokenExchanger) {
        return replaceTokens(tokenExchanger, source);
    }

}
