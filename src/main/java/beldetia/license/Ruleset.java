package beldetia.license;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Contains an implication ruleset for the software field of the {@link License}s.
 */
record Ruleset(
        Map<String, List<Ruleset.ImplicationRule>> implications
) {

    /**
     * Copies the map and every list into unmodifiable ones, so later changes to the source do not
     * leak in. A null key, null list or null element throws NullPointerException.
     */
    Ruleset {
        implications = implications.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> List.copyOf(e.getValue())));
    }

    /**
     * Gets the implication rules from the ruleset for the specified software.
     * If there are no rules defined for the given software, returns an empty list.
     *
     * @param software the software for which to look up the rules
     * @return the rules or an empty list if no rule found
     */
    List<ImplicationRule> implications(String software) {
        return implications.getOrDefault(software, List.of());
    }

    /**
     * Implies the licenses based on the configured ruleset.
     *
     * @param consumer the consumer that will process the unique location & product
     *                 paired with the parent license
     */
    void convert(License license, ImplicationConsumer consumer) {
        // The license's own product is always passed first, with its integration as environment.
        // Implied products follow in rule order. Nothing is deduplicated here, so a product
        // implied by several matching rules reaches the consumer once per rule.
        String integration = getIntegration(license);
        String edition = getEdition(license);
        String software = license.getSoftware();

        // Product specified by the license
        consumer.accept(license, integration, software);

        // Products implied by the license
        for (ImplicationRule rule : implications(software)) {
            // B/S/P(E) applicability
            if (!rule.correctEdition(edition)) {
                continue;
            }

            // Product implication logic
            String env = rule.inEnvironment != null
                    ? rule.inEnvironment
                    : integration;

            // A rule's fixed environment overrides the license integration. Without one, implied
            // products inherit the integration, which may be null.
            for (String product : rule.implicates) {
                consumer.accept(license, env, product);
            }
        }
    }

    /**
     * A missing and a blank "Integrated With" restriction both become null.
     */
    private static String getIntegration(License license) {
        String env = license.getRestriction("Integrated With");
        return env == null || env.isBlank() ? null : env;
    }

    /**
     * "B/S/P/E" takes precedence over "B/S/P". With neither present, "Unspecified Edition" is
     * returned, which only matches a rule listing that exact text.
     */
    private static String getEdition(License license) {
        String fieldValue = license.getRestriction("B/S/P/E");
        if (fieldValue == null) {
            fieldValue = license.getRestriction("B/S/P");
            if (fieldValue == null) {
                return "Unspecified Edition";
            }
        }
        return fieldValue.trim();
    }

    @FunctionalInterface
    interface ImplicationConsumer {
        void accept(License license, String environment, String software);
    }

    /**
     * A rule that specifies implication of zero or more other products.
     * The rule may apply to a specific set of editions
     * and in a specific environment. If anything is not specified, the rule applies to everything.
     *
     * @param inEditions  a comma separated set of editions in which this rule applies, anything if null
     * @param inEnvironment the environment in which this rule applies, anything if null
     * @param implicates    the list of products this rule results in, if the other criteria hold
     */
    record ImplicationRule(
            String inEditions,
            String inEnvironment,
            List<String> implicates
    ) {
        /**
         * Makes the list immutable; a null list or null element throws NullPointerException.
         */
        ImplicationRule {
            implicates = List.copyOf(implicates);
        }

        /**
         * @return true if the given edition matches the rule restrictions
         */
        boolean correctEdition(String edition) {
            // Matching ignores case. Example: "Basic,Pro" accepts "pro" but not "Enterprise".
            return inEditions == null || Arrays.stream(inEditions.split(","))
                    .anyMatch(edition::equalsIgnoreCase);
        }
    }
}
