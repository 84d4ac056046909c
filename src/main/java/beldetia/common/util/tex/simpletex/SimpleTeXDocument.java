/*
 * A TeX document in the SIMPLE syntax: the source passes through preProcess before the base class
 * stores it, parsing uses a SimpleTeXParser that honours the autoFormatting flag, and rewriting
 * runs a SimpleTeXLexer over the source through the given exchanger.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

public class SimpleTeXDocument extends AbstractTeXDocument {

    private static final long serialVersionUID = 6661050537728182860L;

    public SimpleTeXDocument(String source) {
        super(preProcess(source), new SimpleTeXTokenExchanger());
    }

    @Override
    protected TeXParser createParser() {
        return new SimpleTeXParser(source, autoFormatting);
    }

    /**
     * Static form usable on any string; the instance override applies it to the stored source.
     */
    public static String replaceTokens(TokenExchanger exchanger, String source) {
        return AbstractTeXDocument.replaceTokens(exchanger, new SimpleTeXLexer(source));
    }

    @Override
    public String replaceTokens(TokenExchanger tokenExchanger) {
        return replaceTokens(tokenExchanger, source);
    }

}
