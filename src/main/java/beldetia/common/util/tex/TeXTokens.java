/*
 * An iterable collection of tokens with a quick fit check.
 */
package beldetia.common.util.tex;

public interface TeXTokens extends Iterable<StringToken> {

    boolean fastFitCheck(String input);
}
