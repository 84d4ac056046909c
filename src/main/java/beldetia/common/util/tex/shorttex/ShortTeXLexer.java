/*
 * Lexes the SHORT syntax on trimmed input, adjusting the inherited lexer's results for a trailing
 * escape and for modifiers that stand alone.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenFormat;
import beldetia.common.util.tex.TokenType;

class ShortTeXLexer extends TeXLexer {

    ShortTeXLexer(String textToParse) {
        super(TokenFormat.SHORT, textToParse.trim());
    }

    @Override
    public StringToken nextToken() {
        StringToken next = super.nextToken();
        // A backslash at the very end becomes a literal backslash; otherwise the escape token
        // itself is returned unchanged, since ESCAPE is excluded from the wrapping below.
        if (next != null && next.getType() == TokenType.ESCAPE){
            StringToken stringToken = handleEscape();
            if (stringToken != null) {
                return stringToken;
            }
        }
        // ESCAPE and NORMAL are modifiers too but never get wrapped.
        if(next != null && next.getType().isModifier() 
                && next.getType() != TokenType.ESCAPE && next.getType() != TokenType.NORMAL) {
            StringToken nextFit = getNextFit();
            // a modifier not followed by another modifier or a block gets braces of its own
            if (nextFit == null
                    || !(nextFit.getType().isModifier() || nextFit.getType() == TokenType.BLOCK_OPEN)) {
                // The whole inherited parsed text is braced, whereas the SIMPLE lexer braces only
                // its first character.
                parsed = "{" + parsed + "}";
            }
        }
        return next;
    }

    private StringToken handleEscape() {
        if (!hasNext()) {
            return toLiteralToken(new StringToken("\\", TokenType.LITERAL));
        }
        return null;
    }
}
