package beldetia.reaction;

import beldetia.license.Licensable;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The Reactor class is responsible for creating new reaction products based on the
 * reaction data.<br>
 *
 * Before calling the {@link #react()} method the following methods must be called:
 * {@link #setReaction(Molecule)} or {@link #setReactionString(String)}, and
 * {@link #setReactants(Molecule[])} The reaction is done by the
 * {@link #react()} method. <br><br> Basic usage (using the {@link #Reactor()} constructor): <br>
 * <code>
 * Reactor reactor = new Reactor();<br>
 * reactor.setReaction(reactionMolecule);<br>
 * reactor.setReactants(new Molecule[] \{startingMaterial\});<br>
 * reactor.setDuplicateFiltering(Reactor.NO_DUPLICATE_FILTERING);<br>
 * reactor.setMaxNumberOfProductSets(Integer.MAX_VALUE);<br>
 * reactor.setShowUnsuccessfulReactions(false);<br>
 *
 * reactor.setProductIndexes(null);<br>
 * Molecule[] products = reactor.react(); <br>
 * </code><br> When the default no-argument constructor is used, the Reactor uses its
 * default configuration options, which are factored out into <code>ReactorOptions</code>
 * instance. The options can be modified by setter methods on the Reactor instance.
 */
@PublicApi
public class Reactor implements Licensable {

    /**
     * Constant for the result type definition.
     *
     * @see #setResultType
     */
    public static final int PRODUCT_OUTPUT = 0;

    /**
     * Constant for the result type definition.
     *
     * @see #setResultType
     */
    public static final int REACTION_OUTPUT = 1;

    /**
     * Constant for the result type definition.
     *
     * @see #setResultType
     */
    public static final int FUSED_REACTION_OUTPUT = 4;

    /**
     * Constants for the product filtering types.
     *
     * @see #setDuplicateFiltering
     */
    public static final int NO_DUPLICATE_FILTERING = 0;

    /**
     * Constants for the product filtering types.
     *
     * @see #setDuplicateFiltering
     */
    public static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;

    /**
     * Constants for the product filtering types.
     *
     * @see #setDuplicateFiltering
     */
    public static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;

    /**
     * Constants for the output reaction mapping styles.
     *
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_NONE = 0;

    /**
     * Constants for the output reaction mapping styles.
     *
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_CHANGING = 1;

    /**
     * Constants for the output reaction mapping styles.
     *
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_COMPLETE = 2;

    /**
     * Constants for the output reaction mapping styles.
     *
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_MATCHING = 3;

    /**
     * Constants for the ignore rules option bits.
     *
     * @see #setIgnoreRules
     */
    public static final int IGNORE_REACTIVITY = 1;

    /**
     * Constants for the ignore rules option bits.
     *
     * @see #setIgnoreRules
     */
    public static final int IGNORE_SELECTIVITY = 2;

    /**
     * Constants for the ignore rules option bits.
     *
     * @see #setIgnoreRules
     */
    public static final int IGNORE_TOLERANCE = 4;

    /**
     * The default tolerance value for the site selection.
     */
    public static final double DEF_TOLERANCE = 1e-4;

    /**
     * String constant defining the minor products in JChem rxnfile data.
     */
    public static final String MINOR_PRODUCT_TAG = "CXN_REACTOR_MINOR_PRODUCT";

    /**
     * Logs the cloned reactants at CONFIG level whenever setReactants succeeds.
     */
    private static final Logger logger = Logger.getLogger(Reactor.class.getName());

    /**
     * A null task means the next react() call builds a new ReactorTask and starts enumerating from
     * the beginning; restart() only clears this field.
     */
    private ReactorTask task;

    /** The reactant molecules given by the user. */
    private Molecule[] originalInputReactants = null;

    /** Clones of the reactant molecules used for the reaction. */
    private List<Molecule> reactants = null;

    /**
     * The reactants wrapped by the OnDemandReactant class, reused between tasks until
     * a setting affecting them changes.
     */
    private List<Reactant> cachedReactants = null;

    /**
     * Holds the reaction, the options and the license environment; the reactor never replaces it,
     * so setters change this one instance in place.
     */
    private final ReactorConfig config;


    /** Constructs a default Reactor. */
    public Reactor() {
        this.config = new ReactorConfig();
        // Throws LicenseException at construction under the default license environment; a later
        // setLicenseEnvironment is checked again only by react().
        this.config.checkLicense();
    }

    ReactorConfig config() {
        return config;
    }

    private Reaction reaction() {
        return config.getReaction();
    }

    private ReactorOptions options() {
        return config.getOptions();
    }

    /**
     * Changes the license environment from the default.
     *
     * @param env type of jchem license to use in a library license environment
     */
    public void setLicenseEnvironment(String env) {
        config.setLicenseEnvironment(env);
    }

    /**
     * Returns the ID of the reaction.
     *
     * @return the reaction ID, or null if no reaction is set
     */
    public String getReactionID() {
        // The reaction stays null until one of the setReaction or setReactionString methods
        // succeeds.
        if (reaction() != null) {
            return reaction().getID();
        }
        return null;
    }

    /**
     * Sets which rules should be ignored during the process.
     *
     * @param type bit mask of {@link #IGNORE_REACTIVITY} (reactivity and exclude rules),
     *             {@link #IGNORE_SELECTIVITY} and {@link #IGNORE_TOLERANCE}
     */
    public void setIgnoreRules(int type) {
        // Each bit is tested on its own, so combinations work: 5 (IGNORE_REACTIVITY |
        // IGNORE_TOLERANCE) ignores the reactivity and exclude rules and the tolerance but keeps
        // selectivity.
        ReactorOptions options = options();
        options.setIgnoreReactivityAndExclude((type & IGNORE_REACTIVITY) != 0);
        options.setIgnoreSelectivity((type & IGNORE_SELECTIVITY) != 0);
        options.setIgnoreTolerance((type & IGNORE_TOLERANCE) != 0);

        // The wrapped reactants depend on these rule settings, so they are rebuilt the next time a
        // task is created; a task that already exists keeps its old wrappers.
        cachedReactants = null;
    }

    /**
     * Sets the flag to single mode.
     *
     * <p>In single mode the reactions are applied to one reactant each time.</p>
     *
     * @see #isSingle()
     * @param single new value.
     */
    public void setSingle(boolean single) {
        // Neither restarts the task nor clears the wrapped reactants.
        options().setSingle(single);
    }

    /**
     * Gets the single mode flag.
     *
     * <p>In single mode the reactions are applied to one reactant each time.</p>
     *
     * @see #setSingle(boolean)
     * @return the single mode flag value.
     */
    public boolean isSingle() {
        return options().isSingle();
    }

    /**
     * Sets whether unsuccessful reactions should be reported.
     * <p>
     *
     * When false null products are not added to the products array.
     *
     * @param showUnsuccessfulReactions true to report unsuccessful reactions, otherwise false
     */
    public void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
        options().setShowUnsuccessfulReactions(showUnsuccessfulReactions);
    }

    boolean isShowUnsuccessfulReactions() {
        return options().isShowUnsuccessfulReactions();
    }

    /**
     * Sets the duplicate filtering mode for the products.
     *
     * @param duplicateFilteringMethod one of the duplicate filtering constants
     * @see #NO_DUPLICATE_FILTERING
     * @see #ORDER_SENSITIVE_DUPLICATE_FILTERING
     * @see #ORDER_INSENSITIVE_DUPLICATE_FILTERING
     */
    public void setDuplicateFiltering(int duplicateFilteringMethod) {
        // Converts the legacy int constants to the options enum.
        options().setDuplicateFiltering(ReactorOptions.DuplicateFiltering.fromLegacyIntValue(duplicateFilteringMethod));
    }

    /**
     * Sets the maximum number of the product sets generated by the reactor.
     * <p>A product set is a set of molecule products per one react() call, and the number of molecules in a product
     * set is always equal to the number of product templates of the reaction.</p>
     *
     * <p>This method can be used to set the generation of all the possible product sets.
     * This can be achieved by setting the parameter value to -1.</p>
     *
     * @param pieces the desired maximum number of product sets, -1 is a special value indicating no limit
     */
    public void setMaxNumberOfProductSets(int pieces) {
        // Only -1 is mapped to "no limit"; other values, including other negatives, are stored
        // unchanged.
        if (pieces == -1) {
            pieces = Integer.MAX_VALUE;
        }
        options().setMaxNumberOfProductSets(pieces);
        // Keeps the current task but resets its count of returned product sets, so the new limit
        // applies from here on.
        resetNumberOfReturnedProductSets();
    }

    /**
     * Nothing to reset before the first react() call or after restart().
     */
    private void resetNumberOfReturnedProductSets() {
        if (task != null) {
            task.resetNumberOfReturnedProductSets();
        }
    }

    /**
     * Defines which products should be generated with the next react() call.
     *
     * <p>This method can be used to filter which products in a product set should be generated by the next react()
     * call. The indices of the wanted products in the result array should be given in a list of integers.</p>
     *
     * @param inds the indices of the desired products are stored in this int list
     *             null value indicates that every product should be generated
     */
    public void setProductIndexes(int[] inds) {
        // The array is passed on unchanged and the task is not restarted, so the selection applies
        // to the next react() call; null selects every product.
        options().setOneBasedProductIndices(inds);
    }

    /**
     * Sets the result type for the reactor.
     *
     * @param type Reactor.PRODUCT_OUTPUT, Reactor.REACTION_OUTPUT or Reactor.FUSED_REACTION_OUTPUT
     * @see #PRODUCT_OUTPUT
     * @see #REACTION_OUTPUT
     * @see #FUSED_REACTION_OUTPUT
     */
    public void setResultType(int type) {
        options().setResultType(ReactorOptions.ResultType.fromLegacyIntValue(type));
        // A different output type needs a fresh enumeration, so the current task is discarded.
        restart();
    }

    /**
     * Sets the atom mapping style of the output reactions. See Reactor.MAPPING_STYLE_XX
     * constants.
     *
     * @see #MAPPING_STYLE_NONE
     * @see #MAPPING_STYLE_CHANGING
     * @see #MAPPING_STYLE_COMPLETE
     * @see #MAPPING_STYLE_MATCHING
     */
    public void setOutputReactionMappingStyle(int style) {
        options().setOutputReactionMappingStyle(ReactorOptions.OutputReactionMappingStyle.fromLegacyIntValue(style));
    }

    /**
     * Sets the automatic reaction center marking.
     *
     * @param enabled set the reaction center mark enabled or disabled
     */
    public void setReactionCenterMarkEnabled(boolean enabled) {
        options().setReactionCenterMarkEnabled(enabled);
    }

    /**
     * Sets a specific Standardizer.
     *
     * <p>Note that if there is a standardization setting in the reaction module already,
     * but no specific standardizer defined, the reaction module defined standardization
     * will be used unless it is ignored.</p>
     *
     * @param standardizer the standardizer to use
     * @see #getStandardizer
     * @see #setIgnoreReactionDefinedStandardizer
     */
    public void setStandardizer(Standardizer standardizer) {
        config.setStandardizer(standardizer);
        // The standardizer is applied while wrapping reactants, so the cached wrappers become
        // stale.
        cachedReactants = null;
    }

    /**
     * Returns the explicitly set standardizer.
     *
     * @return the explicitly set standardizer.
     */
    public Standardizer getStandardizer() {
        return config.getExplicitStandardizer();
    }

    /**
     * Sets whether the reaction defined Standardizer should be ignored.
     *
     * An explicitly set Standardizer is always preferred over the reaction defined one.
     * If ignoring is enabled, standardization is done only if a Standardizer has been
     * explicitly set.
     *
     * @param ignore the flag to where ignoring the reaction module defined standardizer
     *               should be enabled.
     */
    public void setIgnoreReactionDefinedStandardizer(boolean ignore) {
        options().setIgnoreReactionDefinedStandardizer(ignore);
        // Changes which standardizer getStandardizerToUse picks, so the cached wrappers become
        // stale.
        cachedReactants = null;
    }

    /**
     * Enable/disable reverse reaction.
     *
     * @param reverse set the reverse reaction enabled or disabled
     */
    public void setReverse(boolean reverse) {
        options().setReverse(reverse);
        // Reverse mode swaps the reactant and product templates, including getReactantCount, which
        // setReactants checks the array length against. Reactants set before the switch were
        // checked against the other side.
        cachedReactants = null;
    }

    /**
     * Gets the isReverse flag value.
     */
    public boolean isReverse() {
        return options().isReverse();
    }

    /**
     * Sets the Search options string. Iff not null, it overrides the search options
     * defined in the reaction module.
     *
     * @param searchOptions the search options string
     */
    public void setSearchOptions(String searchOptions) {
        options().setSearchOptionsString(searchOptions);
        // Null leaves the search options of the reaction module in effect.
        cachedReactants = null;
    }

    /**
     * Sets the minor product generation flag.
     *
     * @param generateMinorProducts the minor product generation flag.
     * @see #isGenerateMinorProducts()
     */
    public void setGenerateMinorProducts(boolean generateMinorProducts) {
        options().setGenerateMinorProducts(generateMinorProducts);
    }

    /**
     * Gets the minor product generation flag.
     *
     * @return the minor product generation flag.
     * @see #setGenerateMinorProducts(boolean)
     */
    public boolean isGenerateMinorProducts() {
        return options().isGenerateMinorProducts();
    }

    /**
     * Sets the reaction ID property name.
     * <p>
     *
     * If set <code>null</code> reaction ID is not set to the products
     *
     * @param reactionIDProp name of the property to store the reaction ID (reaction
     *                       title)
     */
    public void setReactionIDPropertyName(String reactionIDProp) {
        options().setReactionIdPropertyName(reactionIDProp);
    }

    /**
     * the reaction id property name
     *
     * @return the property containing the reaction id
     */
    public String getReactionIDPropertyName() {
        // Returns null when no property name is set.
        return options().getReactionIdPropertyName().orNull();
    }

    /**
     * same as setComponentIDPropertyNames(new String[]{reactantIDProp}, new String[]{productIDProp})
     *
     * @param reactantIDProp the name of the reactant id property
     * @param productIDProp  the name of the product id property
     * @see #setComponentIDPropertyNames(String[] reactantIDProps, String[]
     *         productIDProps)
     */
    public void setComponentIDPropertyNames(String reactantIDProp, String productIDProp) {
        // Both names go at index 0, so they apply to the first reactant and the first product
        // only.
        setComponentIDPropertyNames(new String[]{reactantIDProp}, new String[]{productIDProp});
    }

    /**
     * Sets the component ID property names.
     *
     * <p>
     * If set for a component, then the appropriate reactant/product ID is set for the
     * product molecules
     * </p>
     *
     * @param reactantIDProps the names of the reactant id properties
     * @param productIDProps  the names of the product id properties
     */
    public void setComponentIDPropertyNames(String[] reactantIDProps, String[] productIDProps) {
        // Both arrays are replaced together; null for either one is passed on as is.
        options().setReactantIdPropertyNames(reactantIDProps);
        options().setProductIdPropertyNames(productIDProps);
    }

    /**
     * Sets whether all properties of the reactant molecules should be copied to the products.
     *
     * @param c if true, copy all properties from all reactants to all products
     * @see #setCopyReactantProperties(String [][], String[][])
     */
    public void setCopyAllReactantProperties(boolean c) {
        options().setCopyAllReactantProperties(c);
    }

    /**
     * Set the properties of the reactant (by index) that should be copied to all products.
     * <p>
     * Same as calling
     * <p>
     * setCopyReactantProperties(reactantPropertiesToCopy, null);
     *
     * @see #setCopyAllReactantProperties(boolean)
     */
    public void setCopyReactantProperties(String[][] reactantPropertiesToCopy) {
        setCopyReactantProperties(reactantPropertiesToCopy, null);
    }

    /**
     * Defines the properties of the reactants that should be copied to products
     * by property name patterns.
     *
     * @param patternBasedProperties a map of <i>pattern :: target pattern</i> pairs
     */
    public void setCopyReactantProperties(Map<String, String> patternBasedProperties) {
        options().setPatternBasedReactantPropertiesToCopy(patternBasedProperties);
    }

    /**
     * Set the properties of the reactants to copy and their names in the products.
     * <p>
     * if sourceProperties[i] == {x1, x2, ..} then 'x1', 'x2',.. properties
     * of the i-th reactant are copied to the products
     * <p>
     * if sourceProperties is null, property copying by index is disabled; if no target
     * name is given for a property, see {@link #setCopyReactantProperties(String[][])}
     *
     * @param sourceProperties which property of which reactant to copy
     * @param targetProperties the target product property names
     * @see #setCopyAllReactantProperties(boolean)
     * @see #setCopyReactantProperties(String[][])
     */
    public void setCopyReactantProperties(String[][] sourceProperties, String[][] targetProperties) {
        // Null disables copying by index and ignores targetProperties completely.
        if (sourceProperties == null) {
            options().setReactantPropertiesToCopy(null);
            return;
        }

        List<ReactorOptions.ReactantPropertyToCopy> propertiesToCopy = new ArrayList<>();

        // Null rows and null names are skipped, while the row index i still identifies the
        // reactant. For example, source {{"a","b"}, null, {"c"}} with target {{"x"}} yields
        // (0,a,x), (0,b,null) and (2,c,null).
        for (int i = 0; i < sourceProperties.length; i++) {
            if (sourceProperties[i] == null) {
                continue;
            }
            for (int j = 0; j < sourceProperties[i].length; j++) {
                if (sourceProperties[i][j] == null) {
                    continue;
                }
                String source = sourceProperties[i][j];
                // A missing, short or null target row gives a null target name, and no index can
                // go out of bounds.
                String target = targetProperties != null && targetProperties.length > i && targetProperties[i] != null && targetProperties[i].length > j
                        ? targetProperties[i][j] : null;
                propertiesToCopy.add(new ReactorOptions.ReactantPropertyToCopy(i, source, target));
            }
        }

        options().setReactantPropertiesToCopy(propertiesToCopy);
    }

    /**
     * Sets the reactant ratio.
     *
     * @param ratio the ratio values
     */
    public void setRatio(int[] ratio) {
        options().setRatio(ratio);
        // The ratio changes how reactants combine, so both the current task and the cached
        // wrappers are discarded.
        restart();
        cachedReactants = null;
    }

    /**
     * Sets the molecule which holds the reaction data.
     *
     * @param rxmol the RXN molecule
     * @throws ReactionException
     * @see #setReactants(Molecule[])
     */
    public void setReaction(Molecule rxmol) throws ReactionException {
        setReaction(rxmol, null);
    }

    /**
     * <p> Sets the molecule which holds the reaction data.
     * The rid string parameter is used to set the reaction's id.
     *
     * @param rxmol the RXN molecule
     * @param rid   ID of the reaction
     * @throws ReactionException
     * @see #setReactants(Molecule[])
     */
    public void setReaction(Molecule rxmol, String rid) throws ReactionException {
        setReaction(rxmol, rid, null, null, (double[]) null);
    }

    /**
     * <p> Sets the molecule which holds the reaction data together with its
     * reactivity, selectivity rules and tolerances.
     *
     * <p>
     * E.g. <code>
     * reactor.setReaction(r, null, reactivityRule, selectivityRule, "1.2:1.0");
     * </code>
     *
     * @param rxmol       the RXN molecule
     * @param rid         ID of the reaction
     * @param reactivity  the reactivity rule
     * @param selectivity the selectivity rule
     * @param tolerances  the tolerances in String format
     * @throws ReactionException
     * @see #setReactants(Molecule[])
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String selectivity, String tolerances) throws ReactionException {
        // The tolerance string is parsed here and the call is delegated to the double[] overload.
        setReaction(rxmol, rid, reactivity, selectivity, Reaction.parseTolerances(tolerances));
    }

    /**
     * <p> Sets the molecule which holds the reaction data together with its
     * reactivity, selectivity rules and tolerances.
     *
     * <p>
     * E.g. <code>
     * reactor.setReaction(r, null, reactivityRule, selectivityRule, new double[] {1.2, 1.0});
     * </code>
     *
     * @param rxmol       the RXN molecule
     * @param rid         ID of the reaction
     * @param reactivity  the reactivity rule
     * @param selectivity the selectivity rule
     * @param tolerances  the tolerances
     * @throws ReactionException
     * @see #setReactants(Molecule[])
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String selectivity, double[] tolerances) throws ReactionException {
        // config.setReaction builds the Reaction before storing anything, so if building fails,
        // the previous reaction and task stay as they were.
        config.setReaction(ImmutableReaction.builder()
                .reactionMolecule(rxmol)
                .reactionId(rid)
                .reactivityRule(reactivity)
                .excludeRule(reactivity != null ? "" : null)
                .selectivityRule(selectivity, tolerances)
                .build()
        );

        // Discards the task so the next react() uses the new reaction. Reactants set earlier
        // remain and are not checked again against the new reactant count.
        restart();
    }

    /**
     * Returns the wrapped reaction.
     *
     * @return the wrapped reaction.
     */
    public RxnMolecule getReaction() {
        // Null-safe, unlike getReactionReactant and getReactionProduct.
        return reaction() == null ? null : reaction().getReaction();
    }

    /**
     * Sets the reaction data.
     *
     * @param str the RXN file in String format
     * @throws ReactionException
     * @see #setReactants(Molecule[])
     */
    public void setReactionString(String str) throws ReactionException {
        setReactionString(str, null);
    }

    /**
     * Set the reaction data, and it replaces reactionID with the given parameter value.
     *
     * @param str the RXN file in String format
     * @param rid new Id of reaction
     * @throws ReactionException
     * @see #setReactants(Molecule[])
     */
    public void setReactionString(String str, String rid) throws ReactionException {
        config.setReaction(ImmutableReaction.builder().reactionString(str).reactionId(rid).build());
        // Reached only if parsing and building the reaction succeeded.
        restart();
    }

    /**
     * Returns the number of reactants of the reaction.
     *
     * @return the number of reactants of the reaction.
     */
    public int getReactantCount() {
        // Swapped with the product count in reverse mode.
        return config.getReactantCount();
    }

    /**
     * Returns the number of products of the reaction.
     *
     * @return the number of products of the reaction.
     */
    public int getProductCount() {
        return config.getProductCount();
    }

    /**
     * Returns the i-th reactant.
     *
     * @param i index of the reactant
     * @return the i-th reactant.
     */
    public Molecule getReactionReactant(int i) {
        // Requires a reaction to be set; in reverse mode the templates are read from the product
        // side.
        return options().isReverse() ? reaction().getProduct(i) : reaction().getReactant(i);
    }

    /**
     * Returns the i-th product.
     *
     * @param i index of the product
     * @return the i-th product.
     */
    public Molecule getReactionProduct(int i) {
        return options().isReverse() ? reaction().getReactant(i) : reaction().getProduct(i);
    }

    /**
     * Returns the given reactants.
     *
     * @return the given reactants.
     */
    public Molecule[] getReactants() {
        // Returns the caller's own array, not the clones the reaction works on.
        return originalInputReactants;
    }

    /**
     * Restarts the reactor: the next react() call starts a new reaction process.
     */
    public void restart() {
        // Cached reactant wrappers are kept, so restarting alone does not re-wrap or
        // re-standardize.
        task = null;
    }

    /**
     * Sets the array of reactants to transform. None of the reactants can be null.
     * <p>
     *
     * Note, that reactants need to be set for each reactant template. Note: reactants are
     * cloned so their original later changes will not affect the reaction, as well as
     * their intermediate changes will not affect the original ones
     *
     * @param mols the array of {@link Molecule Molecule}s to transform.
     * @throws ReactionException
     * @see Molecule
     */
    public void setReactants(Molecule[] mols) throws ReactionException {
        // Must come first, because the count check below needs the reaction's reactant count,
        // which depends on reverse mode.
        if (reaction() == null) {
            throw new ReactionException("Reaction is not set.");
        }

        if (mols == null) {
            throw new ReactionException("Reactant array should not be null.");
        }

        if (mols.length != getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + getReactantCount() + " instead of " + mols.length + ".");
        }

        // Checked before anything is stored, so a rejected array leaves the previous reactants in
        // place.
        if (Arrays.asList(mols).contains(null)) {
            throw new ReactionException("None of the reactants can be null.");
        }

        this.originalInputReactants = mols;
        // The reaction works on clones, so changes the caller makes later do not reach the
        // reaction, and changes made during the reaction do not reach the caller's molecules.
        this.reactants = Arrays.stream(mols).map(r -> r.clone()).collect(Collectors.toList());
        cachedReactants = null;

        // The guard skips the format conversion unless CONFIG logging is enabled.
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Reactants: " + ReactionUtil.toFormat(this.reactants, "smiles", "cxsmiles", "mrv"));
        }

        restart();
    }

    /**
     * The method reacts the supplied reactants and returns the array of products.
     *
     * @return the array of products or null if no products were produced
     * @throws ReactionException
     * @see #setReaction Reaction Module
     */
    public Molecule[] react() throws ReactionException {
        // Checked on every call, using the license environment in force at that moment.
        config.checkLicense();

        // A task is created lazily and then reused, so repeated calls continue the same
        // enumeration until restart() or a setter discards it.
        if (task == null) {
            if (config.getReaction() == null) {
                throw new ReactionException("Reaction is not set.");
            }

            // The wrappers are shared across tasks and are rebuilt only after a setter or
            // setReactants has cleared them.
            if (cachedReactants == null) {
                cachedReactants = Reactant.OnDemandReactant.wrapAll(reactants, config);
            }

            task = new ReactorTask(cachedReactants, config);
        }

        // Each call returns the next product set of the ongoing task. A null result becomes a null
        // return, not an empty array.
        AdvancedReactor.ProductSet result = task.react();
        return result != null ? result.toArray(new Molecule[0]) : null;
    }

    @Override
    public boolean isLicensed() {
        return config.isLicensed();
    }

    /**
     * Returns the atom centric map of the last react call.
     *
     * @return atom centric map
     */
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        // Returns an empty map when no task exists, i.e. before the first react() call or after
        // any restart.
        return task != null ? task.getReactionMap() : Map.of();
    }

}
