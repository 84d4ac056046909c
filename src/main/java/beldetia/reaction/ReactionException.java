/*
 * Checked exception of the reaction package that carries a message, a cause or both; rule
 * evaluation failures and invalid templates are reported through it.
 */
package beldetia.reaction;

import com.beldetia.common.annotations.PublicApi;

/**
 * Reports an invalid reaction, invalid reactants or a failure while reacting.
 */
@PublicApi
public class ReactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReactionException(String message) {
        super(message);
    }

    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReactionException(Throwable cause) {
        super(cause);
    }
}
