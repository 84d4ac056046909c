/*
 * Holds everything one reactor run needs: the options, the license environment, the reaction, the
 * standardizers and the compiled rule expressions. setReaction stores the ImmutableReaction
 * together with a Reaction built from it, and clears every cached standardizer and compiled rule.
 * Those caches are filled lazily on first request, or all at once by ensureDataIsCached. A clone
 * shares the immutable reaction and the compiled rules with its source, takes options.clone(),
 * copies the standardizers and builds its own Reaction.
 */
package beldetia.reaction;

import beldetia.jep.ChemExpression;
import beldetia.jep.ImmutableEvaluator;
import beldetia.jep.JepException;
import beldetia.jep.context.ReactionContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * Manages the configuration of the {@link Reactor}.
 */
class ReactorConfig implements Licensable, Cloneable {

    /**
     * Passed with the "Reactor" feature name to the license handler by both isLicensed and
     * checkLicense.
     */
    private String licenseEnvironment = "ReactorLicenseEnvironmentForProfessionalUse";
    private final ReactorOptions options;
    /**
     * Kept in step with immutableReaction by setReaction; the copy constructor rebuilds it from
     * immutableReaction.
     */
    private Reaction reaction = null;
    private ImmutableReaction immutableReaction = null;
    private Standardizer explicitStandardizer = null;
    private Standardizer reactionDefinedStandardizer = null;
    /**
     * Created on the first compile of a non-blank rule and reused for every later compile until
     * setReaction clears it.
     */
    private ImmutableEvaluator ruleEvaluator = null;

    /**
     * A null value means either not yet compiled or no rule to compile; each getter retries while
     * the field is null.
     */
    private ChemExpression<ReactionContext> reactantMatchingRuleEvaluator = null;
    private ChemExpression<ReactionContext> reactivityAndExcludeRuleEvaluator = null;
    private ChemExpression<ReactionContext> selectivityRuleEvaluator = null;


    ReactorConfig() {
        this(new ReactorOptions());
    }

    ReactorConfig(ReactorOptions options) {
        // A null argument is replaced by default options, so getOptions never returns null.
        this.options = options != null ? options : new ReactorOptions();
    }

    ReactorConfig(Molecule reaction, ReactorOptions options) throws ReactionException {
        this(options);

        if (reaction != null) {
            setReaction(ImmutableReaction.of(reaction));
        }
    }

    private ReactorConfig(ReactorConfig other) {
        this.options = other.options.clone();
        explicitStandardizer = copyOrNull(other.explicitStandardizer);
        reactionDefinedStandardizer = copyOrNull(other.reactionDefinedStandardizer);

        // The immutable reaction is safe to share between configs.
        immutableReaction = other.immutableReaction;
        licenseEnvironment = other.licenseEnvironment;
        ruleEvaluator = other.ruleEvaluator;
        selectivityRuleEvaluator = other.selectivityRuleEvaluator;
        reactantMatchingRuleEvaluator = other.reactantMatchingRuleEvaluator;
        reactivityAndExcludeRuleEvaluator = other.reactivityAndExcludeRuleEvaluator;

        // The Reaction is rebuilt from the immutable source. clone() declares no checked
        // exception, so a ReactionException is rethrown here as IllegalStateException.
        if (immutableReaction != null) {
            try {
                reaction = new Reaction(immutableReaction);
            } catch (ReactionException e) {
                throw new IllegalStateException(e);
            }
        }
    }


    /**
     * Each getter is called only to fill its cache, so a bad rule fails here with a
     * ReactionException. Ignored rules and a missing reaction are skipped, because their getters
     * return before compiling.
     */
    void ensureDataIsCached() throws ReactionException {
        getStandardizerToUse();
        reactantMatchingRuleEvaluator();
        reactivityAndExcludeRuleEvaluator();
        selectivityRuleEvaluator();
    }

    ReactorOptions getOptions() {
        return options;
    }

    /**
     * Changes the license environment from the default.
     *
     * @param env type of jchem license to use in a library license environment
     */
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    String getLicenseEnvironment() {
        return licenseEnvironment;
    }

    void setStandardizer(Standardizer standardizer) {
        this.explicitStandardizer = standardizer;
    }

    Standardizer getExplicitStandardizer() {
        return explicitStandardizer;
    }

    Standardizer getStandardizerToUse() {
        // An explicit standardizer always wins. With the ignore flag set, the explicit one is
        // returned even when it is null, which means no standardization at all.
        if (explicitStandardizer != null || options.isIgnoreReactionDefinedStandardizer()) {
            return explicitStandardizer;
        }

        // Built once from the reaction's standardization string and cached until the next
        // setReaction. A null string yields null, and the check is repeated on each call.
        if (reactionDefinedStandardizer == null && immutableReaction != null) {
            String standardization = immutableReaction.standardization();
            if (standardization != null) {
                reactionDefinedStandardizer = new Standardizer(standardization);
            }
        }

        return reactionDefinedStandardizer;
    }

    int getReactantCount() {
        // In reverse mode the template's products serve as reactants, and getProductCount mirrors
        // this. Both require a reaction to be set.
        return options.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
    }

    int getProductCount() {
        return options.isReverse() ? reaction.getReactantCount() : reaction.getProductCount();
    }

    Reaction getReaction() {
        return reaction;
    }

    void setReaction(ImmutableReaction immutable) throws ReactionException {
        // The new Reaction is built before any field changes, so if it throws, the previous
        // reaction and its caches stay in place.
        this.reaction = new Reaction(immutable);
        this.immutableReaction = immutable;
        // Every derived cache is dropped so it is recompiled or rebuilt for the new reaction on
        // its next request.
        ruleEvaluator = null;

        reactantMatchingRuleEvaluator = null;
        reactivityAndExcludeRuleEvaluator = null;
        selectivityRuleEvaluator = null;
        reactionDefinedStandardizer = null;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
            "Reactor", licenseEnvironment
        );
    }

    void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
            "Reactor", licenseEnvironment
        );
    }

    @Override
    public ReactorConfig clone() {
        return new ReactorConfig(this);
    }

    /**
     * Synchronized version of {@link #clone()}.
     *
     * @return a copy of this reactor config instance
     * @see #clone()
     */
    synchronized ReactorConfig threadsafeClone() {
        // Runs under this instance's monitor for the duration of the copy.
        return clone();
    }

    ChemExpression<ReactionContext> reactantMatchingRuleEvaluator() throws ReactionException {
        // If reaction is not set, there's no need to calculate the evaluator.
        if (reactantMatchingRuleEvaluator == null && immutableReaction != null) {
            reactantMatchingRuleEvaluator = compileRule(immutableReaction.reactantMatchingRule(), "Error while setting reactant matching rule.");
        }
        return reactantMatchingRuleEvaluator;
    }

    ChemExpression<ReactionContext> reactivityAndExcludeRuleEvaluator() throws ReactionException {
        // The ignore flag is checked before the cache, so a rule compiled earlier is not returned
        // while ignoring is on.
        if (options.isIgnoreReactivityAndExclude()) {
            return null;
        }

        // If reaction is not set, there's no need to calculate the evaluator.
        if (reactivityAndExcludeRuleEvaluator == null && immutableReaction != null) {
            reactivityAndExcludeRuleEvaluator = compileRule(immutableReaction.reactivityAndExcludeRule(), "Error while setting reactivity rule.");
        }
        return reactivityAndExcludeRuleEvaluator;
    }

    ChemExpression<ReactionContext> selectivityRuleEvaluator() throws ReactionException {
        if (options.isIgnoreSelectivity()) {
            return null;
        }

        // If reaction is not set, there's no need to calculate the evaluator.
        if (selectivityRuleEvaluator == null && immutableReaction != null) {
            selectivityRuleEvaluator = compileRule(immutableReaction.selectivityRule(), "Error while setting selectivity rule.");
        }
        return selectivityRuleEvaluator;
    }

    private ChemExpression<ReactionContext> compileRule(String rule, String errorMessage) throws ReactionException {
        // A null or blank rule means no rule, and callers receive null.
        if (rule == null || rule.isBlank()) {
            return null;
        }

        try {
            if (ruleEvaluator == null) {
                ruleEvaluator = ImmutableEvaluator.create();
            }
            // Compiled against ReactionContext. A JepException is wrapped with the caller's
            // message, such as the reactivity or selectivity text.
            return ruleEvaluator.compile(rule, ReactionContext.class);
        } catch (JepException e) {
            throw new ReactionException(errorMessage, e);
        }
    }


    private static Standardizer copyOrNull(Standardizer standardizer) {
        // Uses the Standardizer copy constructor, so a clone gets its own instance rather than the
        // source's reference.
        return standardizer != null ? new Standardizer(standardizer) : null;
    }
}
