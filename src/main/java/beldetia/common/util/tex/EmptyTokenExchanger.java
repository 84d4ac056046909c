package beldetia.common.util.tex;

/**
 * Exchanges all words to empty tokens.
 */
public class EmptyTokenExchanger extends TokenExchanger {

    /**
     * Used by getDeFormattedContent to strip every formatting token.
     */
    public EmptyTokenExchanger() {
        super(TokenFormat.EMPTY);
    }
}
