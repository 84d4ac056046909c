/*
 * Parser for the SHORT syntax; both constructors install a ShortTeXLexer, and the second also sets
 * the inherited autoformat flag first.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.TeXParser;

class ShortTeXParser extends TeXParser {

    /**
     * Leaves autoformat at its inherited default.
     */
    ShortTeXParser(String textToParse) {
        lexer = new ShortTeXLexer(textToParse);
    }

    ShortTeXParser(String textToParse, boolean autoformat) {
        this.autoformat = autoformat;
        lexer = new ShortTeXLexer(textToParse);
    }
}
