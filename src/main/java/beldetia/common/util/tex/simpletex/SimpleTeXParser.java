/*
 * Parser for the SIMPLE syntax; both constructors install a SimpleTeXLexer, and the second also
 * sets the inherited autoformat flag first.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.TeXParser;

class SimpleTeXParser extends TeXParser {

    /**
     * Leaves autoformat at its inherited default.
     */
    SimpleTeXParser(String textToParse) {
        lexer = new SimpleTeXLexer(textToParse);
    }

    SimpleTeXParser(String textToParse, boolean autoformat) {
        this.autoformat = autoformat;
        lexer = new SimpleTeXLexer(textToParse);
    }
}
