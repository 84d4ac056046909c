/*
 * Compiles reaction rule text into a tree of nodes that compute a double from a ReactionContext. A
 * recursive descent Parser reads the text once, with one method per precedence level from || down
 * to primaries, and builds lambdas and Constant nodes. AtomNode marks ratom and patom results,
 * which may appear only as the argument of charge(). Syntax and atom use are checked at compile
 * time, so evaluate() fails only on lookups in the context. Booleans are numbers: comparisons and
 * logic yield 1 or 0, and any nonzero operand counts as true.
 */
package beldetia.jep;

import beldetia.jep.context.ReactionContext;
import beldetia.struc.MolAtom;

import java.util.function.DoubleBinaryOperator;

/**
 * Plain stand-in for the evaluator of reaction rule expressions: it knows numbers,
 * {@code + - * /}, unary minus, comparisons, {@code && || !}, parentheses and the functions
 * {@code ratom(n)}, {@code patom(n)} (n an integer literal) and {@code charge(atom)}. Anything else
 * is a {@link JepException} when the expression is compiled.
 */
public class ImmutableEvaluator {

    private ImmutableEvaluator() {
    }

    public static ImmutableEvaluator create() {
        return new ImmutableEvaluator();
    }

    /**
     * Compiles a rule; the reactor evaluates it in a {@link ReactionContext}.
     */
    public <C> ChemExpression<C> compile(String rule, Class<C> contextType) throws JepException {
        Parser parser = new Parser(rule);
        Node node = parser.parseOr();
        parser.skipSpace();
        // parseOr() stops at the first character it cannot use, so leftovers are reported here.
        // For "1)", parsing stops at position 1 and the error names ')'.
        if (parser.pos < rule.length()) {
            throw new JepException("Unexpected '" + rule.charAt(parser.pos) + "' at position " + parser.pos + " in: " + rule);
        }
        // Covers a bare atom such as "ratom(1)", and also "(ratom(1))", since parentheses return
        // the inner node.
        if (node instanceof AtomNode) {
            throw new JepException("The expression is an atom, not a number: " + rule);
        }
        // The context passed to evaluate must be a ReactionContext; any other type fails with
        // ClassCastException.
        return context -> node.value((ReactionContext) context);
    }

    /** A numeric node of the expression tree. */
    private interface Node {
        double value(ReactionContext context) throws JepException;
    }

    /** An atom-valued node: {@code ratom(n)} or {@code patom(n)}. */
    private static final class AtomNode implements Node {
        private final boolean product;
        private final int map;

        AtomNode(boolean product, int map) {
            this.product = product;
            this.map = map;
        }

        /**
         * The atom is looked up only during evaluation, so a missing map number surfaces then as
         * the context's JepException.
         */
        MolAtom atom(ReactionContext context) throws JepException {
            return product ? context.patom(map) : context.ratom(map);
        }

        @Override
        public double value(ReactionContext context) throws JepException {
            // compile() and number() keep atoms out of every numeric position, so this is not
            // reached through a compiled expression.
            throw new JepException("An atom is not a number");
        }
    }

    private static Node binary(Node a, Node b, DoubleBinaryOperator op) {
        // Both operands are always evaluated, left first. && and || do not short-circuit, so in "1
        // || charge(patom(2)) > 0" the patom lookup still runs and may throw.
        return context -> op.applyAsDouble(a.value(context), b.value(context));
    }

    private static double truth(boolean b) {
        return b ? 1 : 0;
    }

    /** Recursive descent parser, lowest precedence first. */
    private static final class Parser {
        private final String text;
        /**
         * Index of the next unread character; compile() reads it after parsing to find trailing
         * text.
         */
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean accept(String token) {
            skipSpace();
            // Operators are matched by prefix, so callers must try longer tokens first; testing
            // "<" before "<=" would leave "=" unread.
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        void expect(String token) throws JepException {
            if (!accept(token)) {
                throw new JepException("'" + token + "' expected at position " + pos + " in: " + text);
            }
        }

        /**
         * Rejects atom nodes at compile time, so "ratom(1) + 1" fails when compiled rather than
         * when evaluated.
         */
        Node number(Node n) throws JepException {
            if (n instanceof AtomNode) {
                throw new JepException("An atom is used as a number in: " + text);
            }
            return n;
        }

        Node parseOr() throws JepException {
            Node n = parseAnd();
            while (accept("||")) {
                // Each level loops left-associatively, so "a || b || c" becomes (a || b) || c.
                n = binary(number(n), number(parseAnd()), (a, b) -> truth(a != 0 || b != 0));
            }
            return n;
        }

        Node parseAnd() throws JepException {
            Node n = parseComparison();
            while (accept("&&")) {
                n = binary(number(n), number(parseComparison()), (a, b) -> truth(a != 0 && b != 0));
            }
            return n;
        }

        Node parseComparison() throws JepException {
            Node n = parseSum();
            while (true) {
                // Two-character operators are tried before "<" and ">". Comparisons chain left to
                // right as numbers: "3 > 2 > 1" is (3 > 2) > 1, which is 1 > 1, giving 0.
                if (accept("<=")) {
                    n = binary(number(n), number(parseSum()), (a, b) -> truth(a <= b));
                } else if (accept(">=")) {
                    n = binary(number(n), number(parseSum()), (a, b) -> truth(a >= b));
                } else if (accept("==")) {
                    n = binary(number(n), number(parseSum()), (a, b) -> truth(a == b));
                } else if (accept("!=")) {
                    n = binary(number(n), number(parseSum()), (a, b) -> truth(a != b));
                } else if (accept("<")) {
                    n = binary(number(n), number(parseSum()), (a, b) -> truth(a < b));
                } else if (accept(">")) {
                    n = binary(number(n), number(parseSum()), (a, b) -> truth(a > b));
                } else {
                    return n;
                }
            }
        }

        Node parseSum() throws JepException {
            Node n = parseProduct();
            while (true) {
                if (accept("+")) {
                    n = binary(number(n), number(parseProduct()), Double::sum);
                } else if (accept("-")) {
                    n = binary(number(n), number(parseProduct()), (a, b) -> a - b);
                } else {
                    return n;
                }
            }
        }

        Node parseProduct() throws JepException {
            Node n = parseUnary();
            while (true) {
                if (accept("*")) {
                    n = binary(number(n), number(parseUnary()), (a, b) -> a * b);
                } else if (accept("/")) {
                    // Division follows double arithmetic, so "1/0" evaluates to Infinity rather
                    // than raising an error.
                    n = binary(number(n), number(parseUnary()), (a, b) -> a / b);
                } else {
                    return n;
                }
            }
        }

        Node parseUnary() throws JepException {
            // Prefix operators recurse, so "--2" is 2 and "!!5" is 1, since !5 is 0 and !0 is 1.
            if (accept("-")) {
                Node n = number(parseUnary());
                return c -> 0 - n.value(c);
            }
            if (accept("!")) {
                Node n = number(parseUnary());
                return c -> truth(n.value(c) == 0);
            }
            return parsePrimary();
        }

        Node parsePrimary() throws JepException {
            // Skipping space first makes start mark the token's first character.
            skipSpace();
            if (accept("(")) {
                Node n = parseOr();
                expect(")");
                return n;
            }
            int start = pos;
            // A number is any run of digits and dots. "1.5" and ".5" parse, while "1.2.3" fails in
            // parseDouble and is reported as a bad number.
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return new Constant(Double.parseDouble(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw new JepException("Bad number: " + text.substring(start, pos), e);
                }
            }
            // A name is a run of letters and digits, and it must be followed by "(" because there
            // are no variables.
            while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (name.isEmpty()) {
                // Reached when no token starts here. In "1 +", the primary after "+" finds
                // position 3 at the end of the text and reports "end".
                throw new JepException("Unexpected " + (pos < text.length() ? "'" + text.charAt(pos) + "'" : "end")
                        + " at position " + pos + " in: " + text);
            }
            if (!accept("(")) {
                throw new JepException("Unknown name: " + name);
            }
            switch (name) {
                case "ratom":
                case "patom":
                    skipSpace();
                    int numberStart = pos;
                    // The map number must be a plain run of digits; in ratom(1+1) the scan stops
                    // at "+" and expect(")") fails.
                    while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                        pos++;
                    }
                    if (numberStart == pos) {
                        throw new JepException(name + " takes an integer map number in: " + text);
                    }
                    int map = Integer.parseInt(text.substring(numberStart, pos));
                    expect(")");
                    return new AtomNode(name.equals("patom"), map);
                case "charge":
                    // Any expression is parsed as the argument, but only an atom node passes, so
                    // "charge((ratom(1)))" works while "charge(1)" fails.
                    Node arg = parseOr();
                    expect(")");
                    if (!(arg instanceof AtomNode)) {
                        throw new JepException("charge takes an atom in: " + text);
                    }
                    AtomNode atom = (AtomNode) arg;
                    return context -> atom.atom(context).getCharge();
                default:
                    throw new JepException("Unknown function: " + name);
            }
        }
    }

    /**
     * A literal number whose value does not depend on the context.
     */
    private static final class Constant implements Node {
        private final double value;

        Constant(double value) {
            this.value = value;
        }

        @Override
        public double value(ReactionContext context) {
            return value;
        }
    }
}
