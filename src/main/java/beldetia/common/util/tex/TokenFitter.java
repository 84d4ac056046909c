package beldetia.common.util.tex;

/**
 * TeXLexer uses these as a pre-filter before regex matching, so true only means a match may be
 * tried.
 */
interface TokenFitter {

    /**
     * Returns whether the text starts with a character that fits this token.
     *
     * @param input input to check
     * @return true if fits
     */
    boolean fastFitCheck(String input);

    /**
     * Returns whether the token fits a character at a given offset of the string.
     *
     * @param input input string
     * @param offset offset
     * @return true if fits
     */
    boolean fastFitCheck(String input, int offset);
}
