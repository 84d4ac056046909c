package beldetia.reaction.tester;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.reaction.EqualableMolecule;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Class that can test a reaction based on its example reactions.
 */
public class ReactionExampleTester {

    public static final String EXAMPLE_PROPERTY_NAME = "EXAMPLE";
    private static final String DEFAULT_REACTION_NAME = "Unnamed reaction";
    private static final String[] FORMATS = new String[]{"cxsmiles", "cxsmarts", "mrv"};
    private static final String TEST_REPORT_SEPARATOR = "\n\n==========\n\n";

    private static class EqualedMolecule extends EqualableMolecule {

        EqualedMolecule(Molecule mol) {
            super(mol);
        }

        @Override
        public int hashCode() {
            // A constant hash puts every molecule in one bucket, so HashSet matches purely by the
            // equality inherited from EqualableMolecule. A per-object hash could keep equal
            // structures apart.
            return 1;
        }
    }

    private static class EqualedMoleculeList {
        /**
         * Being a set, order and duplicates are ignored: products [A, A, B] equal [B, A].
         */
        private final Set<EqualedMolecule> productGroupSet = new HashSet<>();

        EqualedMoleculeList(Molecule[] products) {
            for (Molecule product : products) {
                productGroupSet.add(new EqualedMolecule(product));
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof EqualedMoleculeList)) {
                return false;
            }
            EqualedMoleculeList other = (EqualedMoleculeList) obj;

            return productGroupSet.equals(other.productGroupSet);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(productGroupSet);
        }

        @Override
        public String toString() {
            return productGroupSet.toString();
        }
    }

    /**
     * Tests every reaction that is in a molecule iterator.
     * The results of the reactions are tested against the complete example reactions that are in the {@link RxnMolecule}s.
     *
     * @param iterator The iterator that can be used to iterate the reactions to be tested.
     * @return A report on errors that occurred during testing.
     */
    public static String testReactionExamples(MoleculeIterator iterator) {
        String testReport;
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            try {
                // A reaction that cannot be read still adds a report and does not stop the loop.
                testReport = ReactionExampleTester.testReactionExamples(iterator.next());
            } catch (NoSuchElementException e) {
                testReport = "Cannot read reaction.";
            }
            if (testReport != null) {
                sb.append(testReport);
                sb.append(TEST_REPORT_SEPARATOR);
            }
        }
        // Only the separator after the last report is removed. If nothing was reported, the
        // success text is returned instead.
        return sb.length() != 0 ? sb.delete(sb.lastIndexOf(TEST_REPORT_SEPARATOR), sb.length()).toString() : "All tests completed successfully.";
    }

    /**
     * Tests the given reaction based on its example reactions.
     * The results of the reaction are tested against the complete example reactions that are in the {@link RxnMolecule}s.
     *
     * @param reaction The molecule object containing the reaction and its example reactions.
     * @return A report on errors that occurred during testing. Null if no errors occurred.
     */
    public static String testReactionExamples(Molecule reaction) {
        return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, true, false);
    }

    /**
     * Tests the given reaction based on its example reactions.
     * The results of the reaction are tested against the complete example reactions that are in the {@link RxnMolecule}s.
     *
     * @param reaction The molecule object containing the reaction and its example reactions.
     * @param reportAlways Whether to report always if the reaction test was successful
     * @return A report on errors that occurred during testing.
     */
    public static String testReactionExamples(Molecule reaction, boolean reportAlways) {
        return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, true, reportAlways);
    }

    /**
     * Tests the given reaction based on its example reactions.
     * The results of the reaction are tested against the complete example reactions that are in the {@link RxnMolecule}s.
     *
     * @param reaction The molecule object containing the reaction and its example reactions.
     * @param errorOnMissingExamples Whether to report an error on reactions with no examples
     * @param reportAlways Whether to report always if the reaction test was successful
     * @return A report on errors that occurred during testing.
     */
    public static String testReactionExamples(Molecule reaction, boolean errorOnMissingExamples, boolean reportAlways) {
        return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, errorOnMissingExamples, reportAlways);
    }

    /**
     * Tests the given reaction based on its example reactions.
     * The results of the reaction are tested against the complete example reactions that are in the {@link RxnMolecule}s.
     *
     * @param reaction The molecule object containing the reaction and its example reactions.
     * @param examplePropertyName The property name for the examples
     * @param errorOnMissingExamples Whether to report an error on reactions with no examples
     * @param reportAlways Whether to report always if the reaction test was successful
     * @return A report on errors that occurred during testing.
     */
    public static String testReactionExamples(Molecule reaction, String examplePropertyName, boolean errorOnMissingExamples, boolean reportAlways) {
        String reactionName = ReactorUtil.getMoleculeProperty(reaction, "NAME") == null ? DEFAULT_REACTION_NAME : ReactorUtil.getMoleculeProperty(reaction, "NAME");
        List<RxnMolecule> exampleReactions;
        try {
            exampleReactions = getExampleReactions(reaction, examplePropertyName);
        } catch (MolFormatException e) {
            return reactionName + ": example reaction is in a format that cannot be read.";
        } catch (IOException e) {
            return reactionName + ": I/O error occurred while reading example reactions.";
        }
        return testReactionExamples(reaction, exampleReactions, errorOnMissingExamples, reportAlways);
    }

    /**
     * Tests the given reaction based on its example reactions.
     * The results of the reaction are tested against the complete example reactions that are in the {@link RxnMolecule}s.
     *
     * @param reaction The molecule object containing the reaction and its example reactions.
     * @param exampleReactions The list of example reactions
     * @param errorOnMissingExamples Whether to report an error on reactions with no examples
     * @param reportAlways Whether to report always if the reaction test was successful
     * @return A report on errors that occurred during testing.
     */
    public static String testReactionExamples(Molecule reaction, List<RxnMolecule> exampleReactions, boolean errorOnMissingExamples, boolean reportAlways) {
        String exceptionMeesage;
        String reactionName = ReactorUtil.getMoleculeProperty(reaction, "NAME") == null ? DEFAULT_REACTION_NAME : ReactorUtil.getMoleculeProperty(reaction, "NAME");
        // A non-reaction is rejected before examples are considered, even when examples are
        // missing.
        if (!reaction.isReaction()) {
            return reactionName + ": not a reaction.";
        }
        // With no examples, the result is an error message or null (success) depending on
        // errorOnMissingExamples.
        if (exampleReactions.isEmpty()) {
            return errorOnMissingExamples ? reactionName + ": reaction has no examples." : null;
        }
        Reactor reactor = new Reactor();
        reactor.setResultType(Reactor.FUSED_REACTION_OUTPUT);
        reactor.setShowUnsuccessfulReactions(true);
        try {
            reactor.setReaction(reaction);
        } catch (ReactionException e) {
            // An empty exception message is replaced so the report never ends in a bare colon.
            exceptionMeesage = e.getMessage().length() > 0 ? e.getMessage() : "error occurred while setting the reaction.";
            return reactionName + ": " + exceptionMeesage;
        }
        StringBuilder sb = new StringBuilder();
        boolean ok = true;
        int count = 0;
        RxnMolecule fusedReaction;
        for (RxnMolecule exampleReaction : exampleReactions) {
            ++count;
            // Null entries come from getExampleReactions for records that were unreadable or not
            // reactions. The count/size position lets the user find the bad record.
            if (exampleReaction == null) {
                ok = false;
                sb.append("Error while testing reaction '" + reactionName + "': cannot read example, or not a reaction " + count + "/" + exampleReactions.size() + "\n");
            } else {
                // An example is skipped only when "enabled" is present and is not "true" in any
                // case. A missing property means enabled. Skipped examples still advance count, so
                // numbering keeps matching positions.
                if (ReactorUtil.getMoleculeProperty(exampleReaction, "enabled") != null && !ReactorUtil.getMoleculeProperty(exampleReaction, "enabled").equalsIgnoreCase("true")) continue;
                EqualedMoleculeList exampleProducts = new EqualedMoleculeList(exampleReaction.getProducts());
                try {
                    reactor.setReactants(exampleReaction.getReactants());
                    Molecule[] result = reactor.react();
                    // Only the first result is compared. Its products are checked against the
                    // example's products.
                    fusedReaction = (RxnMolecule)result[0];
                    EqualedMoleculeList products = new EqualedMoleculeList(fusedReaction.getProducts());
                    if (exampleProducts == null || products == null) {
                        ok = false;
                        sb.append("Error while testing reaction '" + reactionName + "' example " + count + "/" + exampleReactions.size() + "\nExpected:\n" + ReactionUtil.toFormat(exampleReaction, FORMATS) + "\nCalculated:\n" + ReactionUtil.toFormat(fusedReaction, FORMATS) + "\n\n");
                        continue;
                    }
                    // The example passes if either direction of the comparison reports equal.
                    if (!exampleProducts.equals(products) && !products.equals(exampleProducts)) {
                        ok = false;
                        sb.append("Error while testing reaction '" + reactionName + "' example " + count + "/" + exampleReactions.size() + "\nExpected:\n" + ReactionUtil.toFormat(exampleReaction, FORMATS) + "\nCalculated:\n" + ReactionUtil.toFormat(fusedReaction, FORMATS) + "\n\n");
                        continue;
                    }
                } catch (ReactionException e) {
                    ok = false;
                    sb.append("Error while testing reaction '" + reactionName + "': testing of example " + count + "/" + exampleReactions.size() + " failed. " + e.getMessage() + "\n");
                    continue;
                }
            }
        }
        // Success gives null unless reportAlways is set. Failures give every collected message,
        // trimmed of the trailing newlines.
        return ok ? (reportAlways ? reactionName + ": test completed successfully." : null) : sb.toString().trim();
    }

    /**
     * A missing or empty property yields an empty list. Each record that is not a reaction adds
     * null in its place. A read error adds one null and stops reading, so the caller reports it
     * instead of losing it.
     */
    private static List<RxnMolecule> getExampleReactions(Molecule mol, String examplePropertyName) throws IOException {
        String examples = ReactorUtil.getMoleculeProperty(mol, examplePropertyName);
        List<RxnMolecule> reactionList = new ArrayList<RxnMolecule>();
        if (examples == null || examples.equals("")) {
            return reactionList;
        }
        // The text is turned into UTF-8 bytes, as MolImporter reads text, before import.
        try (MolImporter importer = new MolImporter(new ByteArrayInputStream(examples.getBytes(StandardCharsets.UTF_8)));){
            try {
                Molecule examplerxn;
                while ((examplerxn = importer.read()) != null) {
                    RxnMolecule rxn = RxnMolecule.getReaction(examplerxn);
                    if (rxn != null) {
                        reactionList.add(rxn);
                        continue;
                    }
                    reactionList.add(null);
                }
            } catch (IOException e) {
                reactionList.add(null);
            }
        }
        return reactionList;
    }
}
