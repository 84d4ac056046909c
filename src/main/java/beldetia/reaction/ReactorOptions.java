package beldetia.reaction;

import beldetia.marvin.io.MPropHandler;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Reactor options holder class.
 */
public class ReactorOptions implements Cloneable {

    private static final int DEFAULT_RESULT_QUEUE_SIZE_MULTIPLIER = 30;

    /**
     * Result type.
     */
    public enum ResultType {
        /**
         * Returns with product molecules.
         */
        PRODUCT,
        /**
         * Returns with reaction molecules (reactants, products, reaction owner group).
         */
        REACTION,
        /**
         * Returns with fused reaction molecules.
         */
        FUSED_REACTION;

        /**
         * Accepted legacy codes are 0, 1 and 4 only. The values 2, 3 and every other value throw
         * IllegalArgumentException.
         */
        static ResultType fromLegacyIntValue(int intValue) {
            switch (intValue) {
                case 0:
                    return ResultType.PRODUCT;
                case 1:
                    return ResultType.REACTION;
                case 4:
                    return ResultType.FUSED_REACTION;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
        }
    }

    /**
     * Duplicate product filtering method.
     */
    public enum DuplicateFiltering {
        /**
         * No duplicate filtering.
         */
        NONE,
        /**
         * Filters duplicate product sets by taking the order of the products into account.
         */
        ORDER_SENSITIVE,
        /**
         * Filters duplicate product sets without taking the order of the products into account.
         */
        ORDER_INSENSITIVE;
        /**
         * Legacy codes 0, 1 and 2 follow declaration order. Any other value throws
         * IllegalArgumentException.
         */
        static DuplicateFiltering fromLegacyIntValue(int intValue) {
            switch (intValue) {
                case 0:
                    return NONE;
                case 1:
                    return ORDER_SENSITIVE;
                case 2:
                    return ORDER_INSENSITIVE;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
        }
    }

    /**
     * Reaction mapping style.
     */
    public enum OutputReactionMappingStyle {
        /**
         * Molecules returned by the reactor won't contain reaction maps
         */
        NONE,
        /**
         * Only changing atoms (typically those on reaction center) will have reaction maps
         */
        CHANGING,
        /**
         * Every atom in the reaction components will have reaction maps
         */
        COMPLETE,
        /**
         * Only matching atoms in the reaction components will have reaction maps
         */
        MATCHING;

        /**
         * Legacy codes 0 to 3 follow declaration order. Any other value throws
         * IllegalArgumentException.
         */
        static OutputReactionMappingStyle fromLegacyIntValue(int intValue) {
            switch (intValue) {
                case 0:
                    return OutputReactionMappingStyle.NONE;
                case 1:
                    return OutputReactionMappingStyle.CHANGING;
                case 2:
                    return OutputReactionMappingStyle.COMPLETE;
                case 3:
                    return OutputReactionMappingStyle.MATCHING;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
        }
    }

    /**
     * A setting for copying a reactant property to the products.
     */
    public static final class ReactantPropertyToCopy {
        private final int reactantIndex;
        private final String source;
        private final String target;

        /**
         * Creates one instance with {@code source == target} param.
         *
         * @param reactantIndex   index of the reactant to use the copy source from
         * @param property name of the property to copy
         */
        public ReactantPropertyToCopy(int reactantIndex, String property) {
            this(reactantIndex, property, property);
        }

        /**
         * Creates one instance.
         *
         * @param reactantIndex   index of the reactant to use the copy source from
         * @param source name of the source property to copy
         * @param target name of the property to create with the value copied from {@code source}; can be {@code null} to
         *               use the same name as the source
         */
        public ReactantPropertyToCopy(int reactantIndex, String source, String target) {
            this.reactantIndex = reactantIndex;
            this.source = Objects.requireNonNull(source);
            // A null target falls back to the source name, so target() never returns null. A null
            // source throws NullPointerException here, and also through the two-argument
            // constructor.
            this.target = target != null ? target : source;
        }

        /**
         * Returns with the index of the reactant to use the copy source from.
         *
         * @return reactant index
         */
        public int reactantIndex() {
            return reactantIndex;
        }

        /**
         * Returns with the name of the source property to copy from.
         *
         * @return source property name
         */
        public String source() {
            return source;
        }

        /**
         * Returns with the name of the target property to paste the copied value to.
         *
         * @return target property name
         */
        public String target() {
            return target;
        }

        @Override
        public String toString() {
            return "ReactantPropertyToCopy{" +
                    "reactantIndex=" + reactantIndex +
                    ", source='" + source + '\'' +
                    ", target='" + target + '\'' +
                    '}';
        }
    }

    /**
     * Optional-like holder of a molecule property name that helps getting values from and setting values on
     * molecules.
     */
    public static final class PropertyName {
        /**
         * This is the shared empty instance. It is the only instance with a null name, because
         * of() rejects null and ofNullable() returns this constant for null.
         */
        private static final PropertyName NONE = new PropertyName(null);

        /**
         * Returns with an empty instance.
         *
         * @return empty instance
         */
        public static PropertyName none() {
            return NONE;
        }

        /**
         * Creates one instance from the given property name.
         *
         * @param name property name
         * @return non-empty instance
         */
        public static PropertyName of(String name) {
            return new PropertyName(Objects.requireNonNull(name));
        }

        /**
         * Creates one instance based on the given property name that can be {@code null}.
         *
         * @param name property name; can be null
         * @return empty instance if {@code name} is {@code null}, non-empty instance otherwise
         */
        public static PropertyName ofNullable(String name) {
            return name != null ? new PropertyName(name) : NONE;
        }

        private final String name;

        /**
         * The constructor is private so that a null name can only come from NONE. No equals is
         * defined, so two instances holding the same name are still distinct objects.
         */
        private PropertyName(String name) {
            this.name = name;
        }

        /**
         * @return {@code true} if this instance holds a non-null name.
         */
        public boolean isPresent() {
            return name != null;
        }

        /**
         * Returns with the held property name or null if it's missing.
         *
         * @return the property name or null
         */
        public String orNull() {
            return name;
        }

        /**
         * Returns with the property of the given molecule identified by the property name or returns with null.
         *
         * @param molecule molecule to get the property from
         * @return property value or null
         */
        String getOrNull(Molecule molecule) {
            // An empty instance returns null without reading the molecule.
            return name != null ? MPropHandler.getPropertyString(molecule, name) : null;
        }

        /**
         * Sets the given value as property on the given molecule if this instance is non-empty. Does nothing otherwise.
         *
         * @param molecule molecule to set the property on
         * @param value    property value
         */
        void setIfPresent(Molecule molecule, String value) {
            // For an empty instance the value is dropped silently.
            if (name != null) {
                molecule.setProperty(name, value);
            }
        }
    }

    private ResultType resultType = ResultType.PRODUCT;
    private DuplicateFiltering duplicateFilteringMethod = DuplicateFiltering.ORDER_SENSITIVE;
    private boolean ignoreReactivityAndExclude = false;
    private boolean ignoreSelectivity = false;
    private boolean ignoreTolerance = false;
    /**
     * Null, not an empty list, means no ratio processing. getRatio turns it into Optional.empty().
     */
    private List<Integer> ratio = null;
    /**
     * An empty list means no product index selection, and the setters turn null into this empty
     * list.
     */
    private List<Integer> pinds = List.of();
    private boolean reverse = false;
    private OutputReactionMappingStyle mappingStyle = OutputReactionMappingStyle.NONE;
    private boolean single = false;
    private boolean rmduprefs = true;
    private String searchOptionsString = null;
    /**
     * Each instance builds its own search options, and clone replaces them with a copy, so two
     * option objects never share this mutable state.
     */
    private MolSearchOptions searchOptions = getDefaultSearchOptions();
    private PropertyName reactionIDProp = PropertyName.NONE;
    private List<PropertyName> reactantIDProps = List.of();
    private List<PropertyName> productIDProps = List.of();
    private boolean copyAllReactantProperties = false;
    private Collection<ReactantPropertyToCopy> propertiesToCopy = List.of();
    private Map<String, String> patternBasedProperties = Map.of();
    private boolean showUnsuccessfulReactions = false;
    private boolean generateMinorProducts = false;
    private boolean markReactionCenter = false;
    /**
     * MAX_VALUE leaves the number of returned product sets effectively unlimited.
     */
    private int maxNumberOfProductSets = Integer.MAX_VALUE;
    private boolean ignoreReactionDefinedStandardizer = false;
    /**
     * No initializer is given, so this stays 0 until set. The setter makes no range check.
     */
    private int parallelism;
    private int resultQueueSizeMultiplier = DEFAULT_RESULT_QUEUE_SIZE_MULTIPLIER;

    /**
     * A new instance is built on every call, so each ReactorOptions starts from identical but
     * separate search settings.
     */
    private static MolSearchOptions getDefaultSearchOptions() {
        MolSearchOptions mso = new MolSearchOptions(2);
        mso.setOrderSensitiveSearch(true);
        mso.setDoubleBondStereoMatchingMode(0);
        mso.setMarkushEnabled(false);
        mso.setUndefinedRAtom(2);
        mso.setBridgingRAllowed(true);
        return mso;
    }

    /**
     * Returns with the result type.
     *
     * @return result type
     */
    public ResultType getResultType() {
        return resultType;
    }

    /**
     * Sets the result type.
     *
     * @param resultType result type
     */
    public void setResultType(ResultType resultType) {
        this.resultType = Objects.requireNonNull(resultType);
    }

    /**
     * Returns with the duplicate filtering method. Default is {@link DuplicateFiltering#ORDER_SENSITIVE}.
     *
     * @return duplicate filtering method
     */
    public DuplicateFiltering getDuplicateFiltering() {
        return duplicateFilteringMethod;
    }

    /**
     * Sets the duplicate product filtering method.
     *
     * @param duplicateFilteringMethod duplicate filtering method
     */
    public void setDuplicateFiltering(DuplicateFiltering duplicateFilteringMethod) {
        this.duplicateFilteringMethod = Objects.requireNonNull(duplicateFilteringMethod);
    }

    /**
     * Returns with true if the process ignores RGP.EXCLUSIVE (reactivity) and RGP.MERGED properties.
     *
     * @return is set
     */
    public boolean isIgnoreReactivityAndExclude() {
        return ignoreReactivityAndExclude;
    }

    /**
     * Ignores RGP.EXCLUSIVE (reactivity) and RGP.MERGED properties.
     *
     * @param ignoreReactivityAndExclude does set
     */
    public void setIgnoreReactivityAndExclude(boolean ignoreReactivityAndExclude) {
        this.ignoreReactivityAndExclude = ignoreReactivityAndExclude;
    }

    /**
     * Returns with true if the process ignores selectivity rules.
     *
     * @return is set
     */
    public boolean isIgnoreSelectivity() {
        return ignoreSelectivity;
    }

    /**
     * Ignores selectivity rules.
     *
     * @param ignoreSelectivity does set
     */
    public void setIgnoreSelectivity(boolean ignoreSelectivity) {
        this.ignoreSelectivity = ignoreSelectivity;
    }

    /**
     * Returns with true if the process ignores tolerance rules.
     *
     * @return is set
     */
    public boolean isIgnoreTolerance() {
        return ignoreTolerance;
    }

    /**
     * Ignores tolerance rules.
     *
     * @param ignoreTolerance does set
     */
    public void setIgnoreTolerance(boolean ignoreTolerance) {
        this.ignoreTolerance = ignoreTolerance;
    }

    /**
     * Returns with the zero-based reactant ratio in an {@link Optional}.
     *
     * @return zero-based ratio value, or {@link java.util.Optional#empty()} if there is no ratio set
     */
    public Optional<List<Integer>> getRatio() {
        return Optional.ofNullable(ratio);
    }

    /**
     * Sets the zero-based ratio of the reactants.
     *
     * @param ratio zero-based ratio or <code>null</code> if no processing should be done on product ratio
     */
    public void setRatio(int[] ratio) {
        setRatio(ReactionUtil.asListOrNull(ratio));
    }

    /**
     * Sets the zero-based ratio of the reactants.
     *
     * @param ratio zero-based ratio or <code>null</code> if no processing should be done on product ratio
     */
    public void setRatio(List<Integer> ratio) {
        // Stores an unmodifiable copy, so later changes to the caller's list are not seen. A null
        // list clears the ratio, and a null element throws.
        this.ratio = unmodifiableListOrElse(ratio, null);
    }

    /**
     * Returns with the zero-based indices of the products.
     *
     * @return product indices, or an empty list if not set
     */
    public List<Integer> getProductIndices() {
        return pinds;
    }

    /**
     * Sets the zero-based indices of the products.
     *
     * @param pinds indices of products, null means all products
     */
    public void setZeroBasedProductIndices(int[] pinds) {
        setZeroBasedProductIndices(ReactionUtil.asListOrNull(pinds));
    }

    /**
     * Sets the zero-based indices of the products.
     *
     * @param pinds indices of products, null means all products
     */
    public void setZeroBasedProductIndices(List<Integer> pinds) {
        // Null becomes the empty list, which stands for all products. The list is copied, and null
        // elements throw.
        this.pinds = unmodifiableListOrElse(pinds, List.of());
    }

    /**
     * Sets the one-based indices of the products.
     *
     * @param pinds indices of products, null means all products
     */
    public void setOneBasedProductIndices(int[] pinds) {
        setOneBasedProductIndices(ReactionUtil.asListOrNull(pinds));
    }

    /**
     * Sets the one-based indices of the products.
     *
     * @param pinds indices of products, null means all products
     */
    public void setOneBasedProductIndices(List<Integer> pinds) {
        // Shifts each index down by one, for example [1, 3] becomes [0, 2]. An input of 0 becomes
        // -1 without a check, and a null element fails on unboxing. A null list still means all
        // products.
        setZeroBasedProductIndices(pinds != null ? pinds.stream().map(i -> i - 1).collect(Collectors.toList()) : null);
    }

    /**
     * Returns with true if reverse mode (product-to-reactant transformation) is on.
     *
     * @return is reverse mode enabled
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Sets reverse mode (product-to-reactant transformation) on or off.
     * Products of the reaction become Reactants and vice versa.
     *
     * @param reverse does set reverse mode
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Any style other than NONE asks for mapped output.
     */
    boolean isMappingResult() {
        return mappingStyle != OutputReactionMappingStyle.NONE;
    }

    /**
     * Returns the reaction mapping style that will be applied on the product(s) of an  {@link AdvancedReactor}.
     *
     * @return mapping style
     * @see AdvancedReactor
     */
    public OutputReactionMappingStyle getOutputReactionMappingStyle() {
        return mappingStyle;
    }

    /**
     * Sets the mapping style of the product(s) of an {@link AdvancedReactor}.
     *
     * @param mappingStyle mapping style - can't be {@code null}
     * @see AdvancedReactor
     */
    public void setOutputReactionMappingStyle(OutputReactionMappingStyle mappingStyle) {
        this.mappingStyle = Objects.requireNonNull(mappingStyle);
    }

    /**
     * Returns true if single hit mode is set, else false.
     *
     * @return single hit flag
     */
    public boolean isSingle() {
        return single;
    }

    /**
     * Indicates that the result should contain only one result in case the original
     * reaction specifies different product sets for the same reactant set.
     *
     * @param single indicates the single hit search mode
     */
    public void setSingle(boolean single) {
        this.single = single;
    }

    /**
     * The flag takes effect only for REACTION or FUSED_REACTION output. For PRODUCT this returns
     * false whatever was set.
     */
    boolean validateShowUnsuccessfulReactionsOption() {
        return showUnsuccessfulReactions && (resultType == ResultType.REACTION || resultType == ResultType.FUSED_REACTION);
    }

    /**
     * Returns with true if the output is to contain unsuccessful reaction attempts.
     *
     * @return unsuccessful reaction attempts shown
     */
    public boolean isShowUnsuccessfulReactions() {
        return showUnsuccessfulReactions;
    }

    /**
     * Sets if the output is to contain unsuccessful reaction attempts. Only applies for
     * {@link #setResultType} set to {@link ResultType#REACTION} or {@link ResultType#FUSED_REACTION}.
     *
     * @param showUnsuccessfulReactions unsuccessful reaction attempts are shown
     */
    public void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
        this.showUnsuccessfulReactions = showUnsuccessfulReactions;
    }

    /**
     * Returns true if duplicate references of reaction products in reaction post processing are filtered out, else false.
     *
     * @return duplicate product reference removal is true
     */
    public boolean isRemoveDuplicateProductReferences() {
        return rmduprefs;
    }

    /**
     * Removes duplicate references of reaction products in reaction post processing.
     *
     * @param rmduprefs true = remove duplicates, false = keep duplicates
     */
    public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
        this.rmduprefs = rmduprefs;
    }


    /**
     * Returns current search options string.
     *
     * @return current search options string
     */
    public String getSearchOptionsString() {
        return searchOptionsString;
    }

    /**
     * Sets specific options on reactant hit searching.
     * Options are key-value pairs separated by semicolon: "opt1=value1;opt2=value2;..."
     *
     * @param searchOptionsString optional last search options string
     */
    public void setSearchOptionsString(String searchOptionsString) {
        // The string is stored before it is applied. If setOptions throws, the stored string no
        // longer matches the live search options.
        this.searchOptionsString = searchOptionsString;
        // Changes the instance held by this object, which is the same instance getSearchOptions
        // hands out.
        this.searchOptions.setOptions(searchOptionsString);
    }

    /**
     * Returns the live instance, not a copy. Changes made through it affect these options and are
     * not reflected in searchOptionsString.
     */
    MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * Returns with true if the process generates products not marked major in the reaction.
     *
     * @return does generate minor products
     */
    public boolean isGenerateMinorProducts() {
        return generateMinorProducts;
    }

    /**
     * With value {@code true}, the process generates products that aren't mapped as major products in the reaction.
     *
     * @param generateMinorProducts does generate minor products
     */
    public void setGenerateMinorProducts(boolean generateMinorProducts) {
        this.generateMinorProducts = generateMinorProducts;
    }

    /**
     * Returns the name of the property to get a reaction ID from. Empty instance means that no property shall be used.
     *
     * @return name of the property to extract the reaction ID from, or {@link PropertyName#none()}
     */
    public PropertyName getReactionIdPropertyName() {
        return reactionIDProp;
    }

    /**
     * Sets the name of the property to extract the reaction ID from.
     *
     * @param reactionIDProp name of the property to extract the reaction ID from, or {@code null}
     */
    public void setReactionIdPropertyName(String reactionIDProp) {
        setReactionIdPropertyName(PropertyName.ofNullable(reactionIDProp));
    }

    /**
     * Sets the name of the property to extract the reaction ID from.
     *
     * @param reactionIDProp name of the property to extract the reaction ID from; must not be {@code null}
     * @see #setReactionIdPropertyName(String)
     */
    public void setReactionIdPropertyName(PropertyName reactionIDProp) {
        // Unlike the other reference setters, this one does not check for null. Pass
        // PropertyName.none() to mean no property.
        this.reactionIDProp = reactionIDProp;
    }

    /**
     * Returns with a list of names of the properties to extract the reactant ID from.
     *
     * @return id properties on the reactants or an empty list
     */
    public List<PropertyName> getReactantIdPropertyNames() {
        return reactantIDProps;
    }

    /**
     * An empty reactant list falls back to the product list, so one configured list serves both
     * sides. If both lists are empty, the result is empty.
     */
    private List<PropertyName> getReactantIdPropsOrFallback() {
        return !reactantIDProps.isEmpty() ? reactantIDProps : productIDProps;
    }

    /**
     * Reverse mode swaps the two lists before the fallback applies. With reactant props [A] and
     * product props [B], reverse returns [B]. If the product props are empty, reverse falls back
     * and returns [A] again.
     */
    List<PropertyName> getReactantIdPropsConsideringReversalOrFallback() {
        return reverse ? getProductIdPropsOrFallback() : getReactantIdPropsOrFallback();
    }

    /**
     * Sets the names that represent the properties to extract the reactant ID from.
     * <p>
     * In reverse mode, product IDs are used to extract reactant IDs.
     *
     * @param reactantIDProps array of plans used to match the reactant to the particular reaction instance.
     */
    public void setReactantIdPropertyNames(String[] reactantIDProps) {
        setReactantIdPropertyNames(toPropertyNameList(reactantIDProps));
    }

    /**
     * Sets the names that represent the properties to extract the reactant ID from.
     *
     * @param reactantIDProps array of plans used to match the reactant to the particular reaction instance.
     * @see #setReactantIdPropertyNames(String[])
     */
    public void setReactantIdPropertyNames(List<PropertyName> reactantIDProps) {
        this.reactantIDProps = unmodifiableListOrElse(reactantIDProps, List.of());
    }

    /**
     * Returns with a list of names of the properties to extract the product ID from.
     *
     * @return id properties on the products or an empty list
     */
    public List<PropertyName> getProductIdPropertyNames() {
        return productIDProps;
    }

    /**
     * An empty product list falls back to the reactant list. If both lists are empty, the result
     * is empty.
     */
    private List<PropertyName> getProductIdPropsOrFallback() {
        return !productIDProps.isEmpty() ? productIDProps : reactantIDProps;
    }

    /**
     * This mirrors the reactant variant: in reverse mode the reactant list, or its fallback,
     * supplies the product IDs.
     */
    List<PropertyName> getProductIdPropsConsideringReversalOrFallback() {
        return reverse ? getReactantIdPropsOrFallback() : getProductIdPropsOrFallback();
    }

    /**
     * Sets the names that represent the properties to extract the product ID from.
     *
     * @param productIDProps array of plans used to match the product to the particular reaction instance.
     */
    public void setProductIdPropertyNames(String[] productIDProps) {
        setProductIdPropertyNames(toPropertyNameList(productIDProps));
    }

    /**
     * Sets the names that represent the properties to extract the product ID from.
     *
     * @param productIDProps array of plans used to match the product to the particular reaction instance.
     */
    public void setProductIdPropertyNames(List<PropertyName> productIDProps) {
        this.productIDProps = unmodifiableListOrElse(productIDProps, List.of());
    }

    /**
     * Returns with true if the process copies all properties on the major reactants of the productSet.
     *
     * @return does copy all property
     */
    public boolean isCopyAllReactantProperties() {
        return copyAllReactantProperties;
    }

    /**
     * Copies properties on the corresponding major reactants of the productSet.
     *
     * @param copyAllReactantProperties true iff reactant properties are copied to the products
     */
    public void setCopyAllReactantProperties(boolean copyAllReactantProperties) {
        this.copyAllReactantProperties = copyAllReactantProperties;
    }

    /**
     * Returns with the collection of property name mappings instructing the reactor to copy reactant property
     * values to products (when getting products) in reaction execution time. Empty collection means no mapped property
     * names.
     *
     * @return collection of reactant-to-target property name mappings
     * @see #setReactantPropertiesToCopy
     */
    public Collection<ReactantPropertyToCopy> getReactantPropertiesToCopy() {
        return propertiesToCopy;
    }

    /**
     * Instructs the reactor to copy reactant property values to products (when getting products) in reaction execution
     * time.
     *
     * @param propertiesToCopy collection of reactant-to-target property name mappings; can be {@code null}
     */
    public void setReactantPropertiesToCopy(Collection<ReactantPropertyToCopy> propertiesToCopy) {
        // Copied into an unmodifiable list in the collection's iteration order. Null means no
        // mappings.
        this.propertiesToCopy = unmodifiableListOrElse(propertiesToCopy, List.of());
    }

    /**
     * Returns with the mapping regexp pattern_to_target_property_name mappings instructing the reactor to copy
     * reactant property values to products (when getting products) in reaction execution time. Key is a regular
     * expression defining property names on reactants, values are target property names on products.
     *
     * @return regex pattern-to-target property name mapping
     * @see #setPatternBasedReactantPropertiesToCopy
     */
    public Map<String, String> getPatternBasedReactantPropertiesToCopy() {
        return patternBasedProperties;
    }

    /**
     * Instructs the reactor to copy matching major reactant property values to products (when getting products) in
     * reaction execution time.
     *
     * @param patternBasedProperties property key as regexp pattern and target property name as value.
     */
    public void setPatternBasedReactantPropertiesToCopy(Map<String, String> patternBasedProperties) {
        // Map.copyOf gives an unmodifiable copy and throws on null keys or values. A null map
        // means no mappings.
        this.patternBasedProperties = patternBasedProperties != null ? Map.copyOf(patternBasedProperties) : Map.of();
    }

    @Override
    public String toString() {
        return "ReactorOptions{" +
                "resultType=" + resultType +
                ", duplicateFilteringMethod=" + duplicateFilteringMethod +
                ", ignoreReactivityAndExclude=" + ignoreReactivityAndExclude +
                ", ignoreSelectivity=" + ignoreSelectivity +
                ", ignoreTolerances=" + ignoreTolerance +
                ", ratio=" + ratio +
                ", pinds=" + pinds +
                ", reverse=" + reverse +
                ", mappingStyle=" + mappingStyle +
                ", single=" + single +
                ", rmduprefs=" + rmduprefs +
                ", searchOptionsString='" + searchOptionsString + '\'' +
                ", reactionIDProp='" + reactionIDProp + '\'' +
                ", reactantIDProps=" + reactantIDProps +
                ", productIDProps=" + productIDProps +
                ", copyAllReactantProperties=" + copyAllReactantProperties +
                ", propertiesToCopy=" + propertiesToCopy +
                ", patternBasedProperties=" + patternBasedProperties +
                ", showUnsuccessfulReactions=" + showUnsuccessfulReactions +
                ", generateMinorProducts=" + generateMinorProducts +
                ", markReactionCenter=" + markReactionCenter +
                ", maxNumberOfProductSets=" + maxNumberOfProductSets +
                ", parallelism=" + parallelism +
                ", resultQueueSizeMultiplier=" + resultQueueSizeMultiplier +
                '}';
    }

    /**
     * Changing reaction centered atoms will be marked by reaction maps.
     *
     * @param enabled is the setting enabled
     */
    public void setReactionCenterMarkEnabled(boolean enabled) {
        markReactionCenter = enabled;
    }

    /**
     * Does the setting mark reaction centers.
     *
     * @return does the setting mark reaction centers
     * @see #setReactionCenterMarkEnabled(boolean)
     */
    public boolean isReactionCenterMarkEnabled() {
        return markReactionCenter;
    }

    /**
     * Returns the maximum number of product sets returned by the product enumerator.
     *
     * @return maximal number of product sets
     */
    public int getMaxNumberOfProductSets() {
        return maxNumberOfProductSets;
    }

    /**
     * Sets the maximum number of product sets returned by the enumerator.
     *
     * @param maxNumberOfProductSets maximum number of product sets
     */
    public void setMaxNumberOfProductSets(int maxNumberOfProductSets) {
        // No range check is made. A value of 0 or less makes ReactorTask.react return null on its
        // first call.
        this.maxNumberOfProductSets = maxNumberOfProductSets;
    }


    /**
     * Returns with true if reaction defined standardizer group is ignored.
     * @return is reaction defined standardizer group ignored
     */
    public boolean isIgnoreReactionDefinedStandardizer() {
        return ignoreReactionDefinedStandardizer;
    }

    /**
     * Sets whether the reaction defined standardizer group is ignored.
     * @param ignoreReactionDefinedStandardizer does ignore reaction standardizer
     */
    public void setIgnoreReactionDefinedStandardizer(boolean ignoreReactionDefinedStandardizer) {
        this.ignoreReactionDefinedStandardizer = ignoreReactionDefinedStandardizer;
    }

    /**
     * Defines the number of threads the process should use for execution.
     *
     * @return number of threads
     */
    public int getParallelism() {
        return parallelism;
    }

    /**
     * Defines the number of threads the process should use for execution.
     *
     * @param parallelism number of threads
     */
    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    /**
     * Returns the multiplier of the result queue capacity used during product enumeration.
     *
     * @return result queue capacity per worker
     */
    public int getResultQueueSizeMultiplier() {
        return resultQueueSizeMultiplier;
    }

    /**
     * Sets the multiplier of the result queue capacity used during product enumeration.
     *
     * @param resultQueueSizeMultiplier result queue capacity per worker
     */
    public void setResultQueueSizeMultiplier(int resultQueueSizeMultiplier) {
        // No range check is made here.
        this.resultQueueSizeMultiplier = resultQueueSizeMultiplier;
    }

    /**
     * @return a shallow copy of this instance with its own copy of the search options
     */
    @Override
    public ReactorOptions clone() {
        // super.clone copies fields shallowly. The list, map and collection fields hold
        // unmodifiable copies of immutable elements, so clones can share them. Only the mutable
        // search options need their own instance.
        ReactorOptions clone;
        try {
            clone = (ReactorOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so Object.clone does not throw here. The Error only
            // satisfies the checked exception.
            throw new Error(e);
        }
        // The target is built with the same search type before every setting is copied into it.
        // Sharing the source instance would let setSearchOptionsString on one clone change the
        // other.
        clone.searchOptions = new MolSearchOptions(searchOptions.getSearchType());
        searchOptions.clonecopy(clone.searchOptions);
        return clone;
    }

    /**
     * Null yields the caller's fallback, which is null for ratio and an empty list elsewhere.
     * List.copyOf rejects null elements.
     */
    private static <T> List<T> unmodifiableListOrElse(Collection<T> list, List<T> valueIfNull) {
        return list != null ? List.copyOf(list) : valueIfNull;
    }

    /**
     * Keeps array positions by mapping null entries to PropertyName.none(). A null array becomes
     * an empty list.
     */
    private static List<PropertyName> toPropertyNameList(String[] names) {
        return names != null
                ? Arrays.stream(names).map(PropertyName::ofNullable).collect(Collectors.toList())
                : List.of();
    }
}
