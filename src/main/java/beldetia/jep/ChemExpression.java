package beldetia.jep;

/**
 * A compiled reaction rule expression. Part of the plain stand-in of reaction rule expressions
 * (see {@link ImmutableEvaluator}). Immutable: all state of an evaluation is in its context.
 *
 * @param <C> the context type
 */
public interface ChemExpression<C> {

    /**
     * Returns the value of the expression; a boolean result is 1 for true and 0 for false.
     */
    double evaluate(C context) throws JepException;
}
