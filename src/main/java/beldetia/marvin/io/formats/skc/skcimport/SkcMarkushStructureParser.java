/*
 * Builds a Markush structure from an SKC tree in three passes that must run in order. The first
 * pass builds the root, either as a reaction or as one molecule made from the plain type 12
 * children, and wraps it in a Markush builder. The second pass adds every member of each R-group
 * definition to that builder, and the third hands each type 20 child to an R-logic parser.
 * Sub-builders come from the document builder when one was given, and otherwise from the factory.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.formats.util.ConversionUtil;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

public class SkcMarkushStructureParser<A, B> {
    
    private final DocumentBuilder<A, B> docBuilder;
    private final SkcTreeNode root;
    /**
     * Stays null until readRoot assigns it, and both readDefinitions and readRLogic dereference
     * it.
     */
    private MarkushStructureBuilder<A,B> markushBuilder;
    private final StructureBuilderFactory<A, B> factory;
    

    public SkcMarkushStructureParser(DocumentBuilder<A, B> docBuilder, SkcTreeNode root, StructureBuilderFactory<A, B> factory) {
        this.docBuilder = docBuilder;
        this.root = root;
        this.factory = factory;
    }

    /**
     * readRoot must come first because it creates markushBuilder. The definitions and R-logic
     * nodes are then attached to that builder before construct() finalizes the structure.
     */
    public MarkushStructureForBuilder parse() throws MolFormatException {
        readRoot();
        readDefinitions();
        readRLogic();
        return markushBuilder.construct();
    }
    
    private void readDefinitions() throws MolFormatException {
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == 12 && SkcParserUtil.isItRgDefinition(node)) {
                readDefinition(node);
            }
        }
    }
    
    /**
     * A root the utility classes as a reaction is filled by the reaction parser as a whole.
     * Otherwise every type 12 child that is not an R-group definition is parsed into one shared
     * molecule builder, so separate fragments end up in a single root molecule.
     */
    private void readRoot() throws MolFormatException {
        if (SkcParserUtil.isItReaction(root)) {
            if (docBuilder == null) {
                ReactionBuilder<A, B> rootReactionBuilder = factory.createReactionBuilder();
                SkcReactionMoleculeParser<A, B> reactionParser = new SkcReactionMoleculeParser<>(root, factory, rootReactionBuilder);
                reactionParser.parse();
                markushBuilder = factory.createMarkushStructureBuilder(rootReactionBuilder.construct());
            } else {
                // The document builder's reaction builder is cast to the generic type so that it
                // can be passed to the reaction parser.
                ReactionBuilder<A, B> rootReactionBuilder = (ReactionBuilder<A, B>)docBuilder.createReactionBuilder();
                SkcReactionMoleculeParser<A, B> reactionParser = new SkcReactionMoleculeParser<>(root, factory, rootReactionBuilder);
                reactionParser.parse();
                markushBuilder = docBuilder.createMarkushStructureBuilder(rootReactionBuilder.construct());
            }
        } else {
            if (docBuilder == null) {
                MoleculeBuilder<A, B> rootMoleculeBuilder = factory.createMoleculeBuilder();
                for (SkcTreeNode node : root.getChildren()) {
                    if (node.getType() == 12 && !SkcParserUtil.isItRgDefinition(node)) {
                        readRootFragment(node, rootMoleculeBuilder);
                    }
                }
                markushBuilder = factory.createMarkushStructureBuilder(rootMoleculeBuilder.construct());
            } else {
                MoleculeBuilder<A, B> rootMoleculeBuilder = docBuilder.createMoleculeBuilder();
                for (SkcTreeNode node : root.getChildren()) {
                    if (node.getType() == 12 && !SkcParserUtil.isItRgDefinition(node)) {
                        readRootFragment(node, rootMoleculeBuilder);
                    }
                }
                markushBuilder = docBuilder.createMarkushStructureBuilder(rootMoleculeBuilder.construct());
            }
        }
        // The name is read from the root node and set only after the Markush builder exists, in
        // both the reaction and the molecule branch.
        markushBuilder.setName(SkcParserUtil.readMoleculeName(root));
    }
    
    private void readRLogic() {
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == 20) {
                SkcRLogicParser<A, B> rlParser = new SkcRLogicParser<>(node, markushBuilder);
                rlParser.parse();
            }
        }
    }
    /**
     * The definition number is read first because each member builder is created under that
     * number.
     */
    private void readDefinition(SkcTreeNode rgDefinition) throws MolFormatException {
        int rgDefinitionNo = readRgDefinitionNo(rgDefinition);
        readRgMembers(rgDefinition, rgDefinitionNo);
    }
    
    private void readRgMembers(final SkcTreeNode rgDefinition, int rgDefinitionNo) throws MolFormatException {
        for (SkcTreeNode rgMember : rgDefinition.getChildren()) {
            if (rgMember.getType() == 12) {
                // Every type 12 child of a definition becomes its own member builder registered
                // under the same definition number, so two such children give two members of one
                // R-group.
                MoleculeBuilder<A, B> rgMemberBuilder = markushBuilder.createRgroupMemberBuilder(rgDefinitionNo);
                SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<>(rgMember, rgMemberBuilder, factory);
                moleculeParser.parse();
                // Each member is constructed as soon as it has been parsed, before the next member
                // builder is created.
                rgMemberBuilder.construct();
            }
        }
    }
    
    /**
     * Returns 0 when the definition has no type 17 child. When there are several, the value from
     * the last one wins, because the loop overwrites the number instead of stopping.
     */
    private int readRgDefinitionNo(SkcTreeNode node) {
        int rgDefinitionNo = 0;
        for (SkcTreeNode rgIdInfo : node.getChildren()) {
            if (rgIdInfo.getType() == 17) {           
                rgDefinitionNo = ConversionUtil.joinToInt(rgIdInfo.getProperty(49));
            }
        }
        return rgDefinitionNo;
    }

    private void readRootFragment(final SkcTreeNode node, MoleculeBuilder<A, B> rgRootBuilder) throws MolFormatException {
        SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<>(node, rgRootBuilder, factory);
        moleculeParser.parse();
    }
}
