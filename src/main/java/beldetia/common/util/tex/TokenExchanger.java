/*
 * Turns a token back into text for the format given at construction: modifier and block tokens
 * yield that format's exchange string for their type, literals their value, and charge and numeric
 * tokens their matched text. Any other type throws a RuntimeException. The remaining methods
 * return the exchange string of one fixed type.
 */
package beldetia.common.util.tex;

public class TokenExchanger {
    private final TokenFormat format;

    protected TokenExchanger(TokenFormat format) {
        this.format = format;
    }

    /**
     * Final, so subclasses cannot change this mapping.
     */
    public final String exchangeToken(StringToken token) {
        TokenType type = token.getType();
        if (type.isModifier() || type.isBlock()) {
            return type.getExchange(format);
        } else if (type == TokenType.LITERAL) {
            return token.getValue();
        } else if (type.isCharge()) {
            return token.getMatch();
        } else if (type == TokenType.NUMERIC) {
            return token.getMatch();
        } else {
            throw new RuntimeException("Unknown token used: " + token);
        }
    }

    public String getBoldTextToken() {
        return TokenType.BOLD.getExchange(format);
    }

    public String getItalicTextToken() {
        return TokenType.ITALIC.getExchange(format);
    }

    public String getUnderlineTextToken() {
        return TokenType.UNDERLINE.getExchange(format);
    }

    public String getSubTextToken() {
        return TokenType.SUB.getExchange(format);
    }

    public String getSuperTextToken() {
        return TokenType.SUP.getExchange(format);
    }

    public String getNormalTextToken() {
        return TokenType.NORMAL.getExchange(format);
    }

    public Object getBlockOpenToken() {
        return TokenType.BLOCK_OPEN.getExchange(format);
    }

    public Object getBlockCloseToken() {
        return TokenType.BLOCK_CLOSE.getExchange(format);
    }
}
