/*
 * Pairs a regular expression, compiled once at construction, with an optional exchange string that
 * is null when not given.
 */
package beldetia.common.util.tex;

import java.util.regex.Pattern;

class Token {
    private final Pattern pattern;
    private final String exchange;

    Token(String pattern) {
        this(pattern, null);
    }

    Token(String pattern, String exchange) {
        this.pattern = Pattern.compile(pattern);
        this.exchange = exchange;
    }

    Pattern getPattern() {
        return pattern;
    }

    String getExchange() {
        return exchange;
    }
}
