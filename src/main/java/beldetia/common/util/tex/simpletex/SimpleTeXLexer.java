/*
 * Lexes the SIMPLE syntax on trimmed input: every escape is consumed and turned into literal text,
 * and a modifier that stands alone gets braces around only the first character of the inherited
 * parsed text.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenFormat;
import beldetia.common.util.tex.TokenType;

class SimpleTeXLexer extends TeXLexer {

    SimpleTeXLexer(String textToParse) {
        super(TokenFormat.SIMPLE, textToParse.trim());
    }
    
    @Override
    public StringToken nextToken() {
        StringToken next = super.nextToken();
        // Unlike the SHORT lexer, the escape token is never returned; whatever handleEscape
        // produces replaces it.
        if (next != null && next.getType() == TokenType.ESCAPE){
            return handleEscape();
        }
        if (next != null && next.getType().isModifier() 
                && next.getType() != TokenType.ESCAPE && next.getType() != TokenType.NORMAL) {
            StringToken nextFit = getNextFit();
            // a modifier not followed by another modifier or a block applies to one character only
            if ((nextFit == null
                    || !(nextFit.getType().isModifier() || nextFit.getType() == TokenType.BLOCK_OPEN))
                    && parsed.length() > 0) {
                // E.g. parsed text abc becomes {a}bc; the length check keeps charAt from failing
                // on empty text.
                parsed = "{" + parsed.charAt(0) + "}" + parsed.substring(1);
            }
        }
        return next;
    }

    private StringToken handleEscape() {
        // A trailing backslash with nothing after it is kept as a literal backslash.
        if (!hasNext()) {
            return toLiteralToken(new StringToken("\\", TokenType.LITERAL));
        }
        StringToken next = super.nextToken();
        // A backslash followed by an opening brace gathers the raw text of every token up to the
        // close into one LITERAL token, so markup inside is not interpreted.
        if (next.getType() == TokenType.BLOCK_OPEN) {
            next = super.nextToken();
            StringBuilder value = new StringBuilder();
            // Stops at the first closing brace or at end of input, so nested braces are not
            // balanced and an unclosed group runs to the end.
            while (next != null && next.getType() != TokenType.BLOCK_CLOSE) {
                value.append(toLiteral(next));
                next = super.nextToken();
            }
            return new StringToken(value.toString(), TokenType.LITERAL);
        }
        // Any other escaped token is handed to toLiteralToken.
        return toLiteralToken(next);
    }

    /**
     * Prefers the text actually matched and falls back to the token's value when no match was
     * recorded.
     */
    private String toLiteral(StringToken next) {
        return next.getMatch() == null ? next.getValue() : next.getMatch();
    }

}
