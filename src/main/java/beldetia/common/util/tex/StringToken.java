/*
 * Holds a token's text, its TokenType and an optional matched text that setMatch can replace
 * later.
 */
package beldetia.common.util.tex;

public class StringToken implements Comparable<StringToken> {
    private final String value;
    private final TokenType type;
    private String match;

    public StringToken(String value, TokenType type) {
        this(value, type, null);
    }

    StringToken(String value, TokenType type, String match) {
        this.value = value;
        this.type = type;
        this.match = match;
    }

    public String getValue() {
        return value;
    }

    public TokenType getType() {
        return type;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    @Override
    public int compareTo(StringToken other) {
        // Sorts longer values first: for values of length 3 and 1, the longer one returns 1 - 3 =
        // -2 and comes ahead; equal lengths compare as 0.
        return other.getValue().length() - this.getValue().length();
    }

    @Override
    public String toString() {
        return type + " <" + value + ">";
    }
}
