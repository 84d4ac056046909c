package beldetia.jep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jep.context.ReactionContext;
import beldetia.struc.MolAtom;

import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Reactivity and selectivity rules of reactions, as the reactor compiles and evaluates them.
 */
class ReactionRuleTest {

    private static MolAtom atom(int atno, int charge) {
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        return a;
    }

    private static double eval(String rule, ReactionContext context) throws JepException {
        return ImmutableEvaluator.create().compile(rule, ReactionContext.class).evaluate(context);
    }

    @Test
    void rulesEvaluateOnMatchedAtoms() throws JepException {
        ReactionContext context = new ReactionContext(Map.of(1, atom(7, 1), 2, atom(8, -1)), null);
        assertEquals(1, eval("charge(ratom(1)) > 0", context));
        assertEquals(-1, eval("-charge(ratom(1))", context));
        assertEquals(1, eval("(charge(ratom(1)) > 0) && !(charge(ratom(2)) >= 0)", context));
        assertEquals(0, eval("charge(ratom(2)) == 0 || 2 * 3 - 6 / 2 != 3", context));
    }

    @Test
    void unknownOrMisusedTermsFailAtCompileTime() {
        ImmutableEvaluator evaluator = ImmutableEvaluator.create();
        for (String rule : new String[] {"mass(ratom(1))", "charge(1)", "ratom(x)", "ratom(1)", "charge(ratom(1)) >", "a"}) {
            assertThrows(JepException.class, () -> evaluator.compile(rule, ReactionContext.class), rule);
        }
    }

    @Test
    void missingAtomsFailAtEvaluation() throws JepException {
        ReactionContext beforeProducts = new ReactionContext(Map.of(1, atom(6, 0)), null);
        assertThrows(JepException.class, () -> eval("charge(patom(1))", beforeProducts));
        assertThrows(JepException.class, () -> eval("charge(ratom(3))", beforeProducts));
        assertEquals(2, eval("charge(patom(1)) + 2", new ReactionContext(Map.of(), Map.of(1, atom(6, 0)))));
    }
}
