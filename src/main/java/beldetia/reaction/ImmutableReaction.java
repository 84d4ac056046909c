package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Objects;

/**
 * Contains the reaction molecule with its ID and behavior. Instances are
 * immutable and thread safe.
 */
public final class ImmutableReaction {

    private static final System.Logger
            logger = System.getLogger(ImmutableReaction.class.getName());

    private final Molecule reactionMolecule;
    private final String reactionId;
    private final String reactantMatching;
    private final String reactivity;
    private final String exclude;
    private final String selectivity;
    private final double[] tolerances;
    private final String standardization;

    /**
     * A null rule argument means "not given" and falls back to the matching property of the
     * molecule. The molecule is stored without a copy; the accessors only hand out clones.
     */
    ImmutableReaction(Molecule reactionMolecule, String reactionId,
            String reactivity, String exclude, String selectivity,
            double[] tolerances) {

        this.reactionMolecule = Objects.requireNonNull(reactionMolecule);
        this.reactionId = reactionId;
        // Reactant matching and standardization come only from the molecule, and no argument
        // overrides them.
        reactantMatching = getProperty(reactionMolecule, "REACTANT MATCHING");
        /* If the rule is specified in the method call, it is not overriden by
         * the rule in the reaction molecule. */

        this.reactivity = (reactivity != null)
                ? reactivity
                : getProperty(reactionMolecule, "REACTIVITY");

        this.exclude = (exclude != null)
                ? exclude
                : getProperty(reactionMolecule, "EXCLUDE");

        // selected atoms and tolerances
        this.selectivity = (selectivity != null)
                ? selectivity
                : getProperty(reactionMolecule, "SELECTIVITY");

        // Tolerances follow selectivity. When a selectivity argument is given, the TOLERANCE
        // property is ignored even if the tolerances argument is null, and every position then
        // gets the default.
        this.tolerances = (selectivity != null || tolerances != null)
                ? cloneOrNull(tolerances)
                : Reaction.parseTolerances(
                        getProperty(reactionMolecule, "TOLERANCE"));

        standardization = getProperty(reactionMolecule, "STANDARDIZATION");
    }

    /**
     * Creates a reaction with a reaction molecule.
     * @param reactionMolecule Reaction molecule.
     * @return A reaction with the specified reaction molecule.
     */
    public static ImmutableReaction of(Molecule reactionMolecule) {
        return new ImmutableReaction(reactionMolecule.clone(), null,
                null, null, null, null);
    }

    /**
     * Returns with a new <code>ImmutableReactionBuilder</code> instance.
     * @return The new builder instance.
     */
    public static ImmutableReactionBuilder builder() {
        return new ImmutableReactionBuilder();
    }

    /**
     * Returns with the ID of the reaction.
     * @return ID of the reaction.
     */
    public String reactionId() {
        return reactionId;
    }

    String reactantMatchingRule() {
        return reactantMatching;
    }

    /**
     * Returns with the reactivity rule.
     * @return The reactivity rule.
     */
    public String reactivityRule() {
        return reactivity;
    }

    /**
     * Returns with the exclude rule.
     * @return The exclude rule.
     */
    public String excludeRule() {
        return exclude;
    }

    /**
     * Combines the reactivity rule and an excude rule. If both are non-empty,
     * the expression is
     * {@code
     * "(" + reactivity + ") && !(" + exclude + ")".
     * }
     * If exclude rule is empty, reactivity rule is returned.
     * If reactivity rule is empty, negated exclude is returned.
     * Otherwise reactivity rule is returned.
     *
     * @return The combined reactivity-exclude rule.
     */
    public String reactivityAndExcludeRule() {
        // Example: reactivity "a" and exclude "b" give "(a) && !(b)", and a blank reactivity gives
        // "!(b)". A blank or null exclude returns reactivity unchanged, which may itself be null.
        return isNotBlank(exclude)
                ? isNotBlank(reactivity)
                        ? "(" + reactivity + ") && !(" + exclude + ")"
                        : "!(" + exclude + ")"
                : reactivity;
    }

    /**
     * Returns with the selectivity rule.
     * @return The selectivity rule.
     */
    public String selectivityRule() {
        return selectivity;
    }

    /**
     * Returns with a clone of the tolerances used with the reactant matchings
     * or null;
     * @return The tolerances or null.
     */
    public double[] tolerances() {
        // The copy keeps callers from changing the stored values.
        return tolerances != null ? tolerances.clone() : null;
    }

    /**
     * Returns with a specified tolerance value. If no tolerances are set,
     * default tolerance is returned.
     * @param position Component index of the requested tolerance.
     * @return The tolerance or the default value.
     */
    public double tolerance(int position) {
        // Positions past the end get 1.E-4, and so does every position when no tolerances are set.
        return (tolerances != null && tolerances.length > position)
                ? tolerances[position]
                : Reactor.DEF_TOLERANCE;
    }


    /**
     * Standardization string.
     * @return Standardization string.
     */
    public String standardization() {
        return standardization;
    }

    /**
     * Returns with a <code>beldetia.struc.Molecule</code> representing the
     * reaction.
     * @return The reaction molecule instance.
     */
    public Molecule toMolecule() {
        return reactionMolecule.clone();
    }

    /**
     * Returns with an <code>RxnMolecule</code> representing the reaction.
     * @return The <code>RxnMolecule</code>representing the reaction.
     * @throws ReactionException In case the reaction molecule is not a valid
     * reaction.
     */
    public RxnMolecule toRxnMolecule() throws ReactionException {
        return Reaction.getRxnMolecule(reactionMolecule.clone());
    }

    private static String getProperty(Molecule mol, String tag) {
        String value = ReactorUtil.getMoleculeProperty(mol, tag);
        if (value != null
                && logger.isLoggable(System.Logger.Level.DEBUG)) {
            logger.log(System.Logger.Level.DEBUG,
                    "Value of " + tag + ": " + value.replaceAll("\n", " "));
        }
        return value;
    }

    private static double[] cloneOrNull(double[] tolerances) {
        return (tolerances != null) ? tolerances.clone() : null;
    }

    private static boolean isNotBlank(String rule) {
        // Null, empty and whitespace-only rules all count as blank.
        return (rule != null) && !rule.isBlank();
    }
}
