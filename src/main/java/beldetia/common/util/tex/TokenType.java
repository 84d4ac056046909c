/*
 * Enumerates the token kinds of the TeX-like markup, each carrying a regex Token for the SHORT and
 * the SIMPLE format plus flags fixed at construction. getPattern and getExchange answer per
 * TokenFormat, and getStringToken hands out either a shared pre-built unmodifiable token or a
 * fresh one.
 */
package beldetia.common.util.tex;

import java.util.regex.Pattern;

public enum TokenType {
    /**
     * The first Token is the SHORT spelling and the second the SIMPLE spelling; the leading
     * boolean marks the type as a modifier.
     */
    UNDERLINE(true, new Token("\\\\u", "\\u"), new Token("\\\\underline", "\\underline")),
    ITALIC(true, new Token("\\\\i", "\\i"), new Token("\\\\italic", "\\italic")),
    NORMAL(true, new Token("\\\\n", "\\n"), new Token("\\\\normal", "\\normal")),
    SMALL(true, new Token("\\\\m", "\\m"), new Token("\\\\small", "\\small")),
    BOLD(true, new Token("\\\\b", "\\b"), new Token("\\\\bold", "\\bold")),
    /**
     * SUB and SUP also accept a bare underscore and caret in the SIMPLE format.
     */
    SUB(true, new Token("\\\\s", "\\s"), new Token("\\_", "_")),
    SUP(true, new Token("\\\\S", "\\S"), new Token("\\^", "^")),
    /**
     * Constants given one Token use it for both formats, which getExchange relies on when deciding
     * the EMPTY case.
     */
    CHARGE_P3(false, new Token("[0-9]+\\+")),
    CHARGE_M3(false, new Token("[0-9]+\\-")),
    CHARGE_P2(false, new Token("\\+\\+")),
    CHARGE_M2(false, new Token("--")),
    CHARGE_P1(false, new Token("\\+")),
    CHARGE_M1(false, new Token("-")),
    NUMERIC(false, new Token("[0-9]+")),
    ESCAPE(true, new Token("\\\\", "\\")),
    BLOCK_OPEN(false, new Token("\\{", "{")),
    BLOCK_CLOSE(false, new Token("\\}", "}")),
    /**
     * LITERAL has no tokens, so no shared instances are built for it and getStringToken always
     * creates a new one.
     */
    LITERAL(false);

    private final boolean modifier;
    private final boolean charge;
    private final boolean block;
    private final boolean emptiable;
    private final Token shortToken;
    private final Token simpleToken;
    /**
     * Indexed by TokenFormat ordinal; a null slot means getStringToken must build a fresh token.
     */
    private final StringToken[] stringTokens = 
            new UnmodifiableStringToken[TokenFormat.values().length];

    TokenType(boolean modifier) {
        this(modifier, null, null);
    }

    TokenType(boolean modifier, Token token) {
        this(modifier, token, token);
    }

    TokenType(boolean modifier, Token shortToken, Token simpleToken) {
        this.modifier = modifier;
        this.shortToken = shortToken;
        this.simpleToken = simpleToken;
        // Derived from the constant's name, so renaming a constant changes whether it counts as a
        // charge or a block.
        charge = name().contains("CHARGE");
        block = name().contains("BLOCK");
        // Must be set before predefineStringTokens runs, because getExchange reads it for the
        // EMPTY format.
        emptiable = block || modifier;
        predefineStringTokens();
    }

    private void predefineStringTokens() {
        // Only types with both tokens get shared instances, and a format whose exchange is null
        // keeps its slot empty.
        if (shortToken != null && simpleToken != null) {
            for (TokenFormat format : TokenFormat.values()) {
                String exchange = getExchange(format);
                if (exchange != null) {
                    stringTokens[format.ordinal()] = new UnmodifiableStringToken(exchange, this);
                }
            }
        }
    }

    Pattern getPattern(TokenFormat format) {
        switch (format) {
            case SHORT:
                return shortToken.getPattern();
            case SIMPLE:
                return simpleToken.getPattern();
            default:
                // Only SHORT and SIMPLE carry patterns; any other format, EMPTY included, throws.
                throw new UnsupportedOperationException();
        }
    }

    String getExchange(TokenFormat format) {
        switch (format) {
            case SHORT:
                return shortToken.getExchange();
            case SIMPLE:
                return simpleToken.getExchange();
            // EMPTY drops modifiers and braces, e.g. BOLD and BLOCK_OPEN both map to the empty
            // string; single-token types such as NUMERIC keep their one exchange, and anything
            // else gets null, which leaves its cached slot unset.
            case EMPTY:
                if (emptiable) {
                    return "";
                }
                if (shortToken == simpleToken) {
                    return shortToken.getExchange();
                }
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    boolean isCharge() {
        return charge;
    }

    boolean isBlock() {
        return block;
    }

    /**
     * Returns the shared unmodifiable instance when one was predefined for this format, ignoring
     * value and match; otherwise a new token carrying them.
     */
    StringToken getStringToken(TokenFormat format, String value, String match) {
        StringToken stringToken = stringTokens[format.ordinal()];
        return stringToken == null ? new StringToken(value, this, match) : stringToken;
    }

    public boolean isModifier() {
        return modifier;
    }

}
