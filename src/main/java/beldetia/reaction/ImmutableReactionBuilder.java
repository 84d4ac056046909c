package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.config.ConfigTools;
import beldetia.util.config.ConfigUtils;

import java.io.IOException;
import java.util.Objects;

/**
 * Buider for {@link ImmutableReaction} instances.
 */
public final class ImmutableReactionBuilder {

    /**
     * Rule precedence at build time: values from the setters win over values parsed from a
     * reaction string. Those in turn win over properties stored in the molecule.
     */
    private Molecule reactionMolecule;
    private String reactivityFromString;
    private String excludeFromString;
    private String selectivityFromString;
    private double[] tolerancesFromString;
    private String reactionId;
    private String reactivity;
    private String exclude;
    private String selectivity;
    private double[] tolerances;

    ImmutableReactionBuilder() {
    }

    /**
     * Sets the reaction molecule. If earlier a reaction molecule was set with
     * the {@link #reactionString(java.lang.String)} method, it will be
     * overwritten with this call.
     * @param reactionMolecule The reaction molecule.
     * @return This object.
     */
    public ImmutableReactionBuilder
            reactionMolecule(Molecule reactionMolecule) {

        // Cloned so that later changes by the caller do not reach the builder. Rules parsed from
        // an earlier reaction string are dropped, but rules from the setters are kept.
        this.reactionMolecule = reactionMolecule.clone();
        clearRulesFromString();
        return this;
    }

    /**
     * Sets the reaction string. A reaction string has the format
     * &lt;reaction mechid&gt;[[;r:&lt;reactivity rule&gt;][;e:&lt;exclude rule&gt;][;s:&lt;selectivity rule&gt;][;t:&lt;tolerance string&gt;]].
     * The exclude, reactivity, selectivity and tolerance values override the
     * respective values in the reaction molecule.
     * @param reactionString The string should be in a format that allows
     * parsing with the
     * {@code beldetia.util.config.ConfigTools#getItems} method.
     * @return This object.
     * @throws ReactionException In case the string cannot be parsed.
     */
    public ImmutableReactionBuilder reactionString(String reactionString)
            throws ReactionException {

        // The first item is the reaction. Each further item is a rule such as "r:<rule>".
        String[] items = ConfigTools.getItems(reactionString);

        try {
            reactionMolecule = ConfigUtils.getQueryMolecule(items[0], "string", null);
        } catch (IOException ex) {
            throw new ReactionException(ex);
        }
        // Cleared only after the molecule has parsed, so a parse failure leaves the builder
        // unchanged. An invalid rule item, however, throws after the molecule and the earlier
        // items are already stored.
        clearRulesFromString();
        for (int i = 1; i < items.length; i++) {
            String item = items[i];
            // A rule needs a one-character code, a colon and a non-empty value, so "r:" alone is
            // rejected. A repeated code keeps its last value.
            if (item.length() < 3 || item.charAt(1) != ':') {
                throw new ReactionException("Invalid rule string: " + item);
            }
            char code = item.charAt(0);
            item = item.substring(2);
            switch (code)
            {
                case 'e':
                    excludeFromString = item;
                    break;
                case 'r':
                    reactivityFromString = item;
                    break;
                case 's':
                    selectivityFromString = item;
                    break;
                case 't':
                    tolerancesFromString = Reaction.parseTolerances(item);
                    break;
                default:
                    throw new ReactionException("Invalid rule code: " + code);
            }
        }
        return this;
    }

    private void clearRulesFromString() {
        reactivityFromString = null;
        excludeFromString = null;
        selectivityFromString = null;
        tolerancesFromString = null;
    }

    /**
     * Sets the reaction ID.
     * @param rid The reaction ID.
     * @return This object.
     */
    public ImmutableReactionBuilder reactionId(String rid) {
        this.reactionId = rid;
        return this;
    }

    /**
     * Sets reactivity rule. This value overrides any reactivity rule given
     * either in the reaction molecule or in the reaction string.
     *
     * @param reactivity The reactivity rule.
     * @return This object.
     */
    public ImmutableReactionBuilder reactivityRule(String reactivity) {
        this.reactivity = reactivity;
        return this;
    }

    /**
     * Sets exclude rule. This value overrides any exclude rule given either in
     * the reaction molecule or in the reaction string.
     *
     * @param exclude The exclude rule.
     * @return This object.
     */
    public ImmutableReactionBuilder excludeRule(String exclude) {
        this.exclude = exclude;
        return this;
    }

    /**
     * Sets selectivity rule and tolerances. These values override any values
     * given either in the reaction molecule or in the reaction string.
     *
     * @param selectivity The selectivity rule.
     * @param tolerances  The string representation of tolerances list.
     * @return This object.
     */
    public ImmutableReactionBuilder selectivityRule(
            String selectivity,
            String tolerances) {

        // Both values are replaced together. A null selectivity falls back to the reaction string
        // at build time.
        this.selectivity = selectivity;
        this.tolerances = Reaction.parseTolerances(tolerances);
        return this;
    }

    /**
     * Sets selectivity rule and tolerances. These values override any values
     * given either in the reaction molecule or in the reaction string.
     *
     * @param selectivity The selectivity rule.
     * @param tolerances  The list of numeric tolerance values.
     * @return This object.
     */
    public ImmutableReactionBuilder selectivityRule(
            String selectivity,
            double[] tolerances) {

        this.selectivity = selectivity;
        this.tolerances = (tolerances != null) ? tolerances.clone() : null;
        return this;
    }

    /**
     * Creates a new immutable instance from the values. Some values may be
     * overwritten by values from the reaction molecule.
     *
     * @return The new immutable instance.
     */
    public ImmutableReaction build() {
        // Fails with NullPointerException until reactionMolecule or reactionString has been
        // called.
        Objects.requireNonNull(
                reactionMolecule,
                "Reaction molecule must be set");
        // Each value is resolved separately here. ImmutableReaction, however, ignores the
        // molecule's TOLERANCE property whenever any selectivity rule reaches it.
        return new ImmutableReaction(
                reactionMolecule,
                reactionId,
                (reactivity != null) ? reactivity : reactivityFromString,
                (exclude != null) ? exclude : excludeFromString,
                (selectivity != null) ? selectivity : selectivityFromString,
                (tolerances != null) ? tolerances : tolerancesFromString);
    }
}
