/*
 * A StringToken shared by TokenType across uses, so any later attempt to set its match throws.
 */
package beldetia.common.util.tex;

class UnmodifiableStringToken extends StringToken {

    protected UnmodifiableStringToken(String value, TokenType type) {
        super(value, type);
    }

    @Override
    public void setMatch(String match) {
        throw new UnsupportedOperationException("Object is unmodifiable.");
    }

}
