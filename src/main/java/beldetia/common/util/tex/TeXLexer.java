package beldetia.common.util.tex;

import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lexer for the simple TeX format.
 *
 */
public abstract class TeXLexer {
    /**
     * Token format used.
     */
    protected final TokenFormat format;
    /**
     * The input to break the token from.
     */
    protected final String input;
    /**
     * Unparsed rest of the input.
     */
    protected String parsed;
    /**
     * Index of the current location in the input (measured in consecutive
     * tokens).
     */
    private int tokenIndex;

    /**
     * Class constructor.
     *
     * @param format
     *            token format
     * @param input
     *            input to lex
     */
    protected TeXLexer(TokenFormat format, String input) {
        this.format = format;
        this.input = input;

        // parsed is consumed from the front as tokens are taken.
        this.parsed = input;
        // Starts at -1 so the first token gets index 0; TeXParser leaves a number at index 0
        // unsubscripted.
        this.tokenIndex = -1;
    }

    /**
     * Returns whether the lexer has any tokens left to lex.
     *
     * @return true if there are tokens
     */
    public boolean hasNext() {
        return parsed.length() != 0;
    }

    /**
     * Return the next token.
     *
     * @return next token
     */
    public StringToken nextToken() {
        StringToken nextFit = getNextFit();
        tokenIndex++;

        // Nothing matches here, so a literal extends until the first position where some token
        // fits. At least one character is always consumed.
        if (nextFit == null) {
            // The input does not fit any grammar rules, therefore is literal.
            int offset = 1;
            while (hasNext(offset) && !hasNextFit(offset))
                offset++;

            String temp = parsed.substring(0, offset);
            parsed = parsed.substring(offset);
            return new StringToken(temp, TokenType.LITERAL);
        }

        // Strips the token from the front. The first match of its pattern starts at offset 0, as
        // checkNextFit required.
        parsed = nextFit.getType().getPattern(format).matcher(parsed).replaceFirst("");
        return nextFit;
    }

    /**
     * Returns the index of the current token.
     * Returns -1 if no token has been lexed yet.
     *
     * @return current index of the first unused token
     */
    public int getTokenIndex() {
        return tokenIndex;
    }

    /**
     * Returns a token that fits the first characters of the input.
     *
     * @return next token
     */
    protected final StringToken getNextFit() {
        return getNextFit(0);
    }

    /**
     * Check whether the input matches the next token and apply the given operation to the result.
     *
     * @param offset offset
     * @param r operation to apply on the result
     * @return result from calling {@code r}
     */
    private <R> R checkNextFit(int offset, BiFunction<TokenType, Matcher, R> r) {
        // The format's cheap character test skips regex matching at positions no token can start.
        if (format.fastFitCheck(parsed, offset)) {
            // Declaration order of TokenType decides priority: the first type matching at the
            // offset wins. Types without a pattern for this format are skipped.
            for (TokenType tokenType : TokenType.values()) {
                Pattern pattern = tokenType.getPattern(format);
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(parsed);

                    // find returns the leftmost match, so any match starting at the offset is
                    // found; later matches are rejected.
                    if (matcher.find(offset) && (matcher.start() == offset)) {
                        return r.apply(tokenType, matcher);
                    }
                }
            }
        }
        return r.apply(null, null);
    }

    /**
     * Returns a token that fits the characters of the input starting at a
     * specified offset.
     *
     * @param offset
     *            number of characters to skip
     * @return next token
     */
    private StringToken getNextFit(int offset) {
        return checkNextFit(offset, (tokenType, matcher) -> {
            if (tokenType == null) {
                return null;
            }
            String value = matcher.group(0);
            return tokenType.getStringToken(format, value, value);
        });
    }

    /**
     * Returns whether there are some characters left to be examined on the
     * input. Used for iterating through each character of the input.
     *
     * @param offset
     *            characters to omit
     * @return true if there are tokens
     */
    private boolean hasNext(int offset) {
        return offset < parsed.length();
    }

    /**
     * Returns whether the text starting at a given offset fits any token.
     *
     * @param offset
     *            offset to check from
     * @return true if fits
     */
    private boolean hasNextFit(int offset) {
        return checkNextFit(offset, (tokenType, matcher) -> {
            return tokenType != null;
        });
    }

    /**
     * Uses the matched text when present, otherwise the value.
     */
    protected StringToken toLiteralToken(StringToken next) {
        if (next.getMatch() == null) {
            return new StringToken(next.getValue(), TokenType.LITERAL);
        } else {
            return new StringToken(next.getMatch(), TokenType.LITERAL);
        }
    }
}
