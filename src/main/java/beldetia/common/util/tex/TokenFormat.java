/*
 * Each constant gives a cheap one-character test of whether a token can start at an offset, so
 * regular-expression matching is tried only there. SHORT accepts a backslash, '+', '-', braces and
 * digits; SIMPLE also accepts '^' and '_'; EMPTY throws UnsupportedOperationException from both
 * methods. The one-argument form checks offset 0.
 */
package beldetia.common.util.tex;

/**
 * Token formatting that specifies how tokens are tokenized and what shorthands are used.
 *
 */
public enum TokenFormat implements TokenFitter {

    SHORT {
        @Override
        public boolean fastFitCheck(String input) {
            return fastFitCheck(input, 0);
        }

        @Override
        public boolean fastFitCheck(String input, int offset) {
            // An offset at or past the end never fits; Character.isDigit also accepts non-ASCII
            // digits.
            if (offset < input.length()) {
                char c = input.charAt(offset);
                return c == '\\' ||
                        c == '+' || c == '-' ||
                        c == '{' || c == '}' ||
                        Character.isDigit(c);
            } else {
                return false;
            }
        }
    },

    SIMPLE {
        @Override
        public boolean fastFitCheck(String input) {
            return fastFitCheck(input, 0);
        }

        @Override
        public boolean fastFitCheck(String input, int offset) {
            if (offset < input.length()) {
                char c = input.charAt(offset);
                return c == '\\' ||
                        c == '+' || c == '-' ||
                        c == '{' || c == '}' ||
                        c == '^' || c == '_' ||
                        Character.isDigit(c);
            } else {
                return false;
            }
        }
    }, EMPTY {
        @Override
        public boolean fastFitCheck(String string) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean fastFitCheck(String string, int off) {
            throw new UnsupportedOperationException();
        }

    }
}
