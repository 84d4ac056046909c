/*
 * Turns command-line arguments into a reaction run and writes the resulting molecules to standard
 * output or a file. main reads every option first and may stop early: for help, for listing
 * reaction names, for testing reaction examples, or when a value is invalid. It then attaches log
 * handlers to the "beldetia" logger and opens one importer per input, optionally wrapping each so
 * reactants get ID properties. Next it loads the reaction, fills the ReactorOptions of a
 * ReactorConfig and calls run. run uses createReactor to pick a reactor, flattens each result's
 * products and writes them through the exporter. Importers are always closed at the end, and the
 * exporter only when it writes to a file.
 */
package beldetia.reaction;

import beldetia.common.util.CLQ;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.reaction.AdvancedReactor.AdvancedReactorResult;
import beldetia.reaction.AdvancedReactor.Mode;
import beldetia.reaction.ReactorOptions.DuplicateFiltering;
import beldetia.reaction.ReactorOptions.OutputReactionMappingStyle;
import beldetia.reaction.ReactorOptions.ResultType;
import beldetia.reaction.tester.ReactionExampleTester;
import beldetia.reaction.util.PropertyInjectorMoleculeIterator;
import beldetia.reaction.util.SizedIterator;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.config.ConfigUtils;
import beldetia.util.logging.CustomFormatter;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ReactorCLI {

    /**
     * Class-level logger used by run. main declares a local logger with the same name, so inside
     * main that name refers to the "beldetia" logger instead.
     */
    private static final Logger logger = Logger.getLogger(ReactorCLI.class.getName());

    /**
     * Tags checked in this order on the reaction molecule when IDs are needed but neither
     * --reaction-id nor --reaction-id-tag was given. The last tag that has a value wins, so "NAME"
     * overrides "Synthesis Code" when both are present.
     */
    private static final String[] DEFAULT_REACTION_ID_TAGS = new String[]{
            "Synthesis Code",
            "NAME"
    };
    /**
     * Printed to standard error by main's catch block, while the full stack trace goes to the log.
     */
    private static final String CRITICAL_ERROR_MESSAGE = "ERROR: An error occurred, check the log for details. Use --ignore-error option to ignore errors during reaction processing.";

    /**
     * Platform line separator, so the help text matches the console's line endings.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Built once in the static block below and printed for -h/--help or when no arguments are
     * given.
     */
    private static final String helptext;

    static {
        // The version and build year are read from VersionInfo when the class loads, so the header
        // always matches the running build.
        helptext = "Reactor " + VersionInfo.getVersion() + ", (C) 1999-" + VersionInfo.getBuildYear() + " Beldetia Ltd." +
                lineSep +
                "Reaction product generator." + lineSep +
                "Usage:" + lineSep +
                "  react [input file(s)/string(s)] -r <reaction file/string> [options]" + lineSep +
                lineSep +
                "General options: " + lineSep +
                "  -h, --help                          this help message" + lineSep +
                "  -s, --reverse                       reverse reaction" + lineSep +
                "  -l, --single                        process unambiguous reactions only" + lineSep +
                "                                      (with each reactant having a single" + lineSep +
                "                                      reaction site)" + lineSep +
                "  -n, --no-rules <type>               ignore reaction rules," + lineSep +
                "                                      depending on type:" + lineSep +
                "                                      r  - ignore reactivity rule" + lineSep +
                "                                      s  - ignore selectivity rule" + lineSep +
                "                                      t  - ignore selectivity tolerance" + lineSep +
                "                                      rs - ignore both reactivity and" + lineSep +
                "                                           selectivity rules" + lineSep +
                "                                      rt - ignore reactivity rule and" + lineSep +
                "                                           selectivity tolerance" + lineSep +
                "  -S, --standardize < file/string>     standardize reactants according to" + lineSep +
                "                                      configuration" + lineSep +
                "  -m, --mode <mode>                   processing mode," + lineSep +
                "                                      valid modes are:" + lineSep +
                "                                      comb for combinatorial," + lineSep +
                "                                      seq for sequential" + lineSep +
                "                                      (default: seq)" + lineSep +
                "  -X, --ratio <ratio>                 ratio of the reactants (e.g. 1:4:4)" + lineSep +
                "      --list-reaction-names <filename>" + lineSep +
                "                                      list reaction names" + lineSep +
                "      --test-examples <filename>      test reaction examples" + lineSep +
                lineSep +
                "Input options:" + lineSep +
                "  -N, --reaction-name <name>          reaction name" + lineSep +
                "  -i, --reaction-id <id>              reaction ID" + lineSep +
                "  -I, --reaction-id-tag <id-tag>      RDF/MRV tag storing the reaction ID" + lineSep +
                "  -R, --reactant-id-tag <id-tag(s)>   SDF/MRV tag storing the reactant IDs" + lineSep +
                "                                      a comma-separated list of tags" + lineSep +
                "                                      if it differs for each reactant" + lineSep +
                "  -P, --product-id-tag <id-tag(s)>    SDF/MRV tag storing the product IDs" + lineSep +
                "                                      a comma-separated list of tags" + lineSep +
                "                                      if it differs for each product" + lineSep +
                "  -G, --generate-id                   generate ID" + lineSep +
                "      --copy-reactant-properties      copy reactant properties to output:" + lineSep +
                "                                      ID->R1ID,LOGP->R1LOGP;ID->R2ID... is the" + lineSep +
                "                                      comma-separated list of property names," + lineSep +
                "                                      semicolon separates reactants;" + lineSep +
                "      --generate-properties           creates pattern-based properties in output" + lineSep +
                "            Pattern:" + lineSep +
                "            \"<propertyName>=[<text>*#{<moleculeID>.<propertyID>}]*<text>*\"" + lineSep +
                "            Where:" + lineSep +
                "                propertyName - the name of the property in the output file" + lineSep +
                "                text - may contain anything except \"#{\" and .." + lineSep +
                "                moleculeID - a text that has a numeric postfix optionally:" + lineSep +
                "                    Non-numeric postfix - property of the reaction itself" + lineSep +
                "                    Numeric postfix - index of a reactant " + lineSep +
                "                                      (indexing starts from 1)" + lineSep +
                "                propertyID - a property of the input molecule" + lineSep +
                "            Examples of pattern:" + lineSep +
                "                \"logP=logP values of reactants: 1st:#{r1.LOGP}, 2nd:#{r2.LOGP}\"" + lineSep +
                "                \"id=#{Reaction.ID}(#{mol1.ID}, #{mol2.ID}, #{mol3.ID})\"" + lineSep +
                "                \"corp_ID=#{R.ID}(#{R1.corp_ID}, #{R2.corp_ID}, #{R3.corp_ID})\"" + lineSep +
                "  -r, --reaction <filepath/string>    reaction file or SMARTS string" + lineSep +
                "                                      optionally with reaction rules" + lineSep +
                "  -g, --ignore-error                  continue with next molecule on error" + lineSep +
                lineSep +
                "Output options:" + lineSep +
                "  -f, --format <format>               output file format (default: smiles)" + lineSep +
                "  -o, --output <filepath>             output file (default: standard output)" + lineSep +
                "  -p, --pieces <pieces>               number of product lists to be returned" + lineSep +
                "                                      (default: all)" + lineSep +
                "  -t, --type <output-type>            output type" + lineSep +
                "                                      product for product array output," + lineSep +
                "                                      reaction for reaction molecule output," + lineSep +
                "                                      fused for fused reaction molecule output" + lineSep +
                "                                      (default: product)" + lineSep +
                "  -M, --map-result <mapping-style>    output reaction mapping style:" + lineSep +
                "                                      changing for Beldetia style" + lineSep +
                "                                         (map all changing atoms)" + lineSep +
                "                                      matching for Daylight style" + lineSep +
                "                                         (map all matching atoms)" + lineSep +
                "                                      complete for complete mapping" + lineSep +
                "                                         (map all atoms)" + lineSep +
                "                                      (default: none)" + lineSep +
                "  -c, --mark-reacting-center          marks bonds of reaction center in case" + lineSep +
                "                                      of reaction output" + lineSep +
                "  -x, --extract <i1,i2,...>           return only the specified products:" + lineSep +
                "                                      i1,i2,... is the comma-separated" + lineSep +
                "                                      list of 1-based product indexes" + lineSep +
                "                                      according to reaction equation" + lineSep +
                "      --show-unsuccessful-reactions   show unsuccessful reactions" + lineSep +
                "                                      (reactions which do not result products)" + lineSep +
                "  -v, --verbose                       verbose output with time results" + lineSep +
                "      --log <filepath>                write log messages to file" + lineSep +
                "                                      default: write log to system error" + lineSep +
                "      --loglevel <level>              sets the log level" + lineSep +
                "                                      levels: [severe|warning|info|off]" + lineSep +
                lineSep +
                "Examples:" + lineSep +
                "  react a.mol b.mol -r r.rxn" +
                lineSep + "  react a.sdf b.sdf -r reaction.mrv -m comb --generate-id -f sdf" +
                lineSep +
                "  react a.smiles -r \"[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))\"" +
                lineSep;
    }

    /**
     * Reads the options in a fixed order, and several steps end the program with a plain return
     * instead of an exception. The option-parsing errors raised before the try block (bad ratio,
     * bad extract index) propagate out of main uncaught. Only failures from input opening onward
     * are turned into a logged message.
     */
    public static void main(String[] args) throws Exception {

        // Sets the product information on the license handler before any processing starts.
        LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Reactor CLI");

        // Throughout main, lookups with 1 are only tested for presence (flags), while lookups with
        // 2 carry a value read through getString or getInt.
        CLQ clq = new CLQ(args, null);
        // With no arguments at all the help text is shown instead of failing later on the missing
        // reaction.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }

        // Handlers added to this logger below are the ones that receive log records from the
        // reactor code and from this class.
        Logger logger = Logger.getLogger("beldetia");

        CLQ.Parameter pListReactionNames = clq.lookup("-L", "--list-reaction-names", "", 2, false, false);
        String reactionFileName = pListReactionNames == null ? null : pListReactionNames.getString();
        // Listing names needs only a reaction file, so it runs and exits before any other option
        // is validated or any logging is set up.
        if (reactionFileName != null) {
            listNames(reactionFileName);
            return;
        }

        CLQ.Parameter pReverse = clq.lookup("-s", "--reverse", "", 1, false, false);
        boolean reverse = (pReverse != null);

        CLQ.Parameter pSingle = clq.lookup("-l", "--single", "", 1, false, false);
        boolean single = (pSingle != null);

        CLQ.Parameter pShowUnsuccessfulReactions = clq.lookup(null, "--show-unsuccessful-reactions", "", 1, false, false);
        boolean showUnsuccessfulReactions = (pShowUnsuccessfulReactions != null);

        CLQ.Parameter pMarkReactionCenter = clq.lookup("-c", "--mark-reacting-center", "", 1, false, false);
        boolean markReactionCenter = (pMarkReactionCenter != null);

        // The value is tested letter by letter with contains, so the order and the other letters
        // do not matter. For example "rst" or "tsr" sets all three flags, "sr" behaves like "rs",
        // and a value with none of r, s, t changes nothing.
        CLQ.Parameter pNoRules = clq.lookup("-n", "--no-rules", "", 2, false, false);
        boolean ignoreReactivityAndExclude = false;
        boolean ignoreSelectivity = false;
        boolean ignoreTolerance = false;
        if (pNoRules != null) {
            String str = pNoRules.getString().toLowerCase();
            if (str.contains("r")) {
                ignoreReactivityAndExclude = true;
            }
            if (str.contains("s")) {
                ignoreSelectivity = true;
            }
            if (str.contains("t")) {
                ignoreTolerance = true;
            }
        }

        CLQ.Parameter pRatio = clq.lookup("-X", "--ratio", "", 2, false, false);
        // Parsing example: "1:4:4" splits on ':' into [1, 4, 4], one count per reactant. "1:x"
        // fails on "x" and aborts with a ReactionException before any input is opened.
        String sratio = (pRatio == null) ? null : pRatio.getString().toLowerCase();
        int[] ratios = null;
        if (sratio != null) {
            String[] sratios = sratio.split(":");
            if (sratios.length > 0) {
                ratios = new int[sratios.length];
                for (int i = 0; i < sratios.length; i++) {
                    try {
                        ratios[i] = Integer.parseInt(sratios[i]);
                    } catch (NumberFormatException e) {
                        throw new ReactionException("Ratios are not set correctly: " + sratio);
                    }
                }
            }
        }

        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
        CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
        boolean verbose = (pVerbose != null);

        CLQ.Parameter pReactionName = clq.lookup("-N", "--reaction-name", "", 2, false, false);
        String rname = pReactionName == null ? null : pReactionName.getString();
        CLQ.Parameter pReactionID = clq.lookup("-i", "--reaction-id", "", 2, false, false);
        String rid = pReactionID == null ? null : pReactionID.getString();
        CLQ.Parameter pReactionIDTag = clq.lookup("-I", "--reaction-id-tag", "", 2, false, false);
        String ridtag = pReactionIDTag == null ? null : pReactionIDTag.getString();
        CLQ.Parameter pReactantIDTag = clq.lookup("-R", "--reactant-id-tag", "", 2, false, false);
        // Reactant and product tag lists are split on commas and spaces by getStringArray. For
        // example "ID, CODE" becomes ["ID", "CODE"].
        String[] rtags = pReactantIDTag == null ? null : getStringArray(pReactantIDTag.getString());
        CLQ.Parameter pProductIDTag = clq.lookup("-P", "--product-id-tag", "", 2, false, false);
        String[] ptags = pProductIDTag == null ? null : getStringArray(pProductIDTag.getString());
        boolean generateId = clq.lookup("-G", "--generate-id", "", 1, false, false) != null;

        // Only checks the explicit options. When --generate-id is set, the later block at 456 can
        // still fall back to tags on the reaction molecule.
        if (rtags != null || ptags != null) {
            if (!generateId && rid == null && ridtag == null) {
                // -R or -P requires --generate-id, a reaction ID or a reaction ID tag
                System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
                return;
            }
        }

        CLQ.Parameter pCopyReactantProperies = clq.lookup(null, "--copy-reactant-properties", "", 2, false, false);
        // The single value "#" means copy every reactant property. Any other value is parsed as an
        // explicit list below.
        boolean copyAllReactantProperties = (pCopyReactantProperies != null && pCopyReactantProperies.getString().equals("#"));
        List<ReactorOptions.ReactantPropertyToCopy> propertiesToCopy = new ArrayList<>();
        // The explicit list is only parsed when no ratio was given, so --ratio leaves
        // propertiesToCopy empty. Example: "ID->R1ID,LOGP;ID->R2ID" yields (0, ID, R1ID), (0,
        // LOGP) and (1, ID, R2ID). The reactant index comes from the position between semicolons
        // (0-based), and an entry without "->" uses the one-name constructor.
        if (!copyAllReactantProperties && pCopyReactantProperies != null && ratios == null) {
            String[] reactantPropertyListsToCopy = pCopyReactantProperies.getString().split(";");
            String[][] sourceAndTargetProperties = new String[reactantPropertyListsToCopy.length][];
            int indexOfArrow;
            for (int i = 0; i < reactantPropertyListsToCopy.length; i++) {
                sourceAndTargetProperties[i] = reactantPropertyListsToCopy[i].split(",");
                for (int j = 0; j < sourceAndTargetProperties[i].length; j++) {
                    final String prop = sourceAndTargetProperties[i][j];
                    indexOfArrow = prop.indexOf("->");
                    propertiesToCopy.add(indexOfArrow == -1
                            ? new ReactorOptions.ReactantPropertyToCopy(i, prop)
                            : new ReactorOptions.ReactantPropertyToCopy(i, prop.substring(0, indexOfArrow), prop.substring(indexOfArrow + 2)));
                }
            }
        }
        CLQ.Parameter pPatternReactantProperies = clq.lookup(null, "--generate-properties", "", 2, false, false);
        // Stays null when the option is absent. Otherwise the pattern text is turned into a map by
        // PatternProperty.parsePatternsOfProperties.
        Map<String, String> patternBasedProperties = (pPatternReactantProperies == null) ? null : PatternProperty.parsePatternsOfProperties(pPatternReactantProperies.getString());

        CLQ.Parameter pReaction = clq.lookup("-r", "--reaction", "", 2, false, false);
        String re = pReaction == null ? null : pReaction.getString();

        CLQ.Parameter pPieces = clq.lookup("-p", "--pieces", "", 2, false, false);
        // Integer.MAX_VALUE stands for "no limit". It also makes pieces > 1 true at 477, so
        // duplicate filtering is on by default.
        int pieces = pPieces != null ? pPieces.getInt() : Integer.MAX_VALUE;

        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = pFormat == null ? "smiles" : pFormat.getString();

        CLQ.Parameter pType = clq.lookup("-t", "--type", "", 2, false, false);
        // Matched with startsWith on the lower-cased value, so "products", "Reactions" or
        // "fused-rxn" are accepted too. "fused" is tested first.
        String sType = pType == null ? "product" : pType.getString().toLowerCase();
        ResultType type;
        if (sType.startsWith("fused")) {
            type = ResultType.FUSED_REACTION;
        } else if (sType.startsWith("reaction")) {
            type = ResultType.REACTION;
        } else if (sType.startsWith("product")) {
            type = ResultType.PRODUCT;
        } else {
            System.out.println("Invalid output type: " + sType + " - should be 'reaction', 'product', or 'fused'.");
            return;
        }

        CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
        String sMode = pMode == null ? "seq" : pMode.getString();
        Mode mode;
        // Unlike the output type, the mode must match "seq" or "comb" exactly, ignoring case only.
        if (sMode.equalsIgnoreCase("seq")) {
            mode = Mode.SEQUENTIAL;
        } else if (sMode.equalsIgnoreCase("comb")) {
            mode = Mode.COMBINATORIAL;
        } else {
            System.out.println("Invalid processing mode: " + sMode + " - should be 'seq' or 'comb'.");
            return;
        }

        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        String stconfig = pStandardize == null ? null : pStandardize.getString();
        Standardizer standardizer = null;
        // An argument that names an existing file is loaded as a configuration file. Anything else
        // is passed to Standardizer as configuration text.
        if (stconfig != null) {
            File file = new File(stconfig);
            if (file.exists()) {
                standardizer = new Standardizer(file);
            } else {
                standardizer = new Standardizer(stconfig);
            }
        }

        CLQ.Parameter pExtract = clq.lookup("-x", "--extract", "", 2, false, false);
        String extract = (pExtract != null) ? pExtract.getString() : null;
        // getIntArray gives null when -x is absent. A non-numeric token throws
        // NumberFormatException here, outside the try block, so it leaves main directly.
        int[] inds = getIntArray(extract);

        CLQ.Parameter pOutputReactionMappingStyle = clq.lookup("-M", "--map-result", "", 2, false, false);
        String sOutputReactionMappingStyle = (pOutputReactionMappingStyle != null) ? pOutputReactionMappingStyle.getString() : null;
        // NONE stays in effect when -M is not given. A given value must be one of the three names,
        // ignoring case.
        OutputReactionMappingStyle outputReactionMappingStyle = OutputReactionMappingStyle.NONE;
        if (sOutputReactionMappingStyle != null) {
            if (sOutputReactionMappingStyle.equalsIgnoreCase("changing")) {
                outputReactionMappingStyle = OutputReactionMappingStyle.CHANGING;
            } else if (sOutputReactionMappingStyle.equalsIgnoreCase("complete")) {
                outputReactionMappingStyle = OutputReactionMappingStyle.COMPLETE;
            } else if (sOutputReactionMappingStyle.equalsIgnoreCase("matching")) {
                outputReactionMappingStyle = OutputReactionMappingStyle.MATCHING;
            } else {
                System.out.println("Invalid mapping style: " + sOutputReactionMappingStyle + " - should be 'changing', 'complete' or 'matching'.");
                return;
            }
        }

        CLQ.Parameter pLogFileName = clq.lookup(null, "--log", "", 2, false, false);
        // Handlers go on the "beldetia" logger, so loggers below it, including this class's own
        // logger used in run(), write through them. Parent handlers are disabled so records are
        // not printed a second time by the root console handler.
        if (pLogFileName == null) { //default: log to console
            Handler handler = new ConsoleHandler();
            handler.setFormatter(new CustomFormatter());
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        } else if (pLogFileName != null) { //log to specified file
            try {
                Handler handler = new FileHandler(pLogFileName.getString());
                handler.setFormatter(new CustomFormatter());
                logger.addHandler(handler);
                logger.setUseParentHandlers(false);

                // This check runs before --loglevel is applied below, so it sees whatever level
                // the logger had before that option.
                if (logger.isLoggable(Level.CONFIG)) { //log the used command
                    StringBuilder sb = new StringBuilder();
                    sb.append("react");
                    for (String arg : args) {
                        sb.append(" " + arg);
                    }
                    logger.log(Level.CONFIG, sb.toString());
                }
            } catch (IOException ioe) {
                System.err.println("Error creating log file: " + pLogFileName.getString());
            }
        }

        CLQ.Parameter pLogLevel = clq.lookup(null, "--loglevel", "", 2, false, false);
        if (pLogLevel != null) {
            try {
                // The value is upper-cased before Level.parse, so "info" and "INFO" both work. An
                // unparsable value falls back to WARNING with a note on standard error.
                logger.setLevel(Level.parse(pLogLevel.getString().toUpperCase()));
            } catch (IllegalArgumentException e) {
                System.err.println("Invalid log level: " + pLogLevel.getString().toUpperCase() + ". Using level " + Level.WARNING + " instead.");
                logger.setLevel(Level.WARNING);
            }
        }

        CLQ.Parameter pTestReactionExamples = clq.lookup(null, "--test-examples", "", 2, false, false);
        String reactionFileToTest = pTestReactionExamples == null ? null : pTestReactionExamples.getString();
        // Example testing runs after logging is configured but before any output stream or input
        // importer is opened, then exits.
        if (reactionFileToTest != null) {
            // A reaction string cannot be tested this way; only inputs recognised as a file name
            // or URL are opened.
            if (MFileFormatUtil.isURLOrFileName(reactionFileToTest)) {
                try (MolImporter importer = new MolImporter(reactionFileToTest)) {
                    System.out.println(ReactionExampleTester.testReactionExamples(importer.getMoleculeIterator()));
                }
            } else {
                System.err.println("Error: Only reaction files can be tested.");
            }
            return;
        }

        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // Standard output is wrapped in a buffer just like a file, so output goes through the same
        // exporter path either way.
        PrintStream out = (pOutput == null)
                ? new PrintStream(new BufferedOutputStream(System.out))
                : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        // The exporter is closed only for file output. Standard output is left open.
        boolean isExporterCloseable = (pOutput != null);

        MolImporter[] in = null;
        MolExporter exporter = null;

        try {
            List<String> inputFilesAndMols = new ArrayList<>();
            in = ConfigUtils.getTargetMolImporters(clq, inputFilesAndMols);
            for (MolImporter mi : in) {
                // Each importer is limited to one thread.
                mi.setThreadCount(1);
            }
            // Each importer is wrapped as a SizedIterator, giving one list entry per input in
            // command-line order. Entries may be replaced below by property-injecting wrappers.
            List<SizedIterator<Molecule>> reactantIterators = Arrays.stream(in)
                    .map(SizedIterator::of)
                    .collect(Collectors.toList());

            // Generated IDs are stored in the "Synthesis Code" property of each reactant. That tag
            // then becomes the reactant and product ID tag unless -R or -P gave one.
            if (generateId) {
                if (rtags == null) {
                    for (int i = 0; i < reactantIterators.size(); i++) {
                        if (i < inputFilesAndMols.size()) {
                            // Example for file inputs: "dir/a.sdf" injects the prefix "a.sdf#"
                            // with the flag true. An inline molecule string is injected as given,
                            // with the flag false.
                            if (MFileFormatUtil.isURLOrFileName(inputFilesAndMols.get(i))) {
                                String filename = new File(inputFilesAndMols.get(i)).getName();
                                reactantIterators.set(i, new PropertyInjectorMoleculeIterator(reactantIterators.get(i), "Synthesis Code", filename + "#", true));
                            } else {
                                reactantIterators.set(i, new PropertyInjectorMoleculeIterator(reactantIterators.get(i), "Synthesis Code", inputFilesAndMols.get(i), false));
                            }
                        } else {
                            // Fallback for importers with no matching command-line entry: the
                            // prefix uses the 0-based position, so the third such input gets
                            // "INPUT2#".
                            reactantIterators.set(i, new PropertyInjectorMoleculeIterator(reactantIterators.get(i), "Synthesis Code", "INPUT" + i + "#", true));
                        }
                    }
                    rtags = new String[]{"Synthesis Code"};
                }
                if (ptags == null) {
                    ptags = new String[]{"Synthesis Code"};
                }
            }
            exporter = new MolExporter(out, format);

            ReactorConfig config = new ReactorConfig();

            long t0, t1, t2;
            t0 = System.currentTimeMillis();

            Molecule reaction = null;
            // A missing -r is reported as a ReactionException inside the try block, so it goes
            // through the usual log-and-message path and the importers still get closed.
            if (re == null) {
                throw new ReactionException("no reaction is given");
            } else {
                ImmutableReactionBuilder builder = ImmutableReaction.builder();

                // File or URL arguments are read through getReactionFromLibrary, which honours -N.
                // Any other text is treated as a reaction string. In that case reaction stays
                // null, and only the ImmutableReaction carries the reaction.
                if (MFileFormatUtil.isURLOrFileName(re)) {
                    reaction = getReactionFromLibrary(re, rname);
                    builder.reactionMolecule(reaction);
                } else {
                    builder.reactionString(re);
                }

                // The reaction ID from -i is attached here even when it is null.
                config.setReaction(builder.reactionId(rid).build());
            }

            // Runs only when IDs are wanted and no reaction ID source was given. The reaction
            // molecule is then searched for the default tags, and the run stops with a message if
            // none has a value.
            if (rid == null && ridtag == null
                    && (generateId || rtags != null || ptags != null)) {
                for (final String tag : DEFAULT_REACTION_ID_TAGS) {
                    if (ReactorUtil.getMoleculeProperty(reaction, tag) != null) {
                        ridtag = tag;
                    }
                }
                if (ridtag == null) {
                    System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
                    return;
                }
            }

            ReactorOptions options = config.getOptions();
            // May still be null here when no IDs are requested.
            options.setReactionIdPropertyName(ridtag);

            options.setIgnoreReactivityAndExclude(ignoreReactivityAndExclude);
            options.setIgnoreSelectivity(ignoreSelectivity);
            options.setIgnoreTolerance(ignoreTolerance);
            options.setSingle(single);
            options.setShowUnsuccessfulReactions(showUnsuccessfulReactions);
            // Order-sensitive duplicate filtering applies whenever more than one product set may
            // be returned. For example -p 1 turns filtering off, while the default (no -p) turns
            // it on.
            options.setDuplicateFiltering(pieces > 1 ? DuplicateFiltering.ORDER_SENSITIVE : DuplicateFiltering.NONE);
            options.setReverse(reverse);
            options.setReactantIdPropertyNames(rtags);
            options.setProductIdPropertyNames(ptags);
            // Copy-all and the explicit list are mutually exclusive; the explicit list is used
            // only when "#" was not given.
            if(copyAllReactantProperties){
                options.setCopyAllReactantProperties(true);
            } else {
                options.setReactantPropertiesToCopy(propertiesToCopy);
            }
            options.setPatternBasedReactantPropertiesToCopy(patternBasedProperties);
            options.setMaxNumberOfProductSets(pieces);
            options.setOneBasedProductIndices(inds);
            options.setResultType(type);
            options.setReactionCenterMarkEnabled(markReactionCenter);
            options.setOutputReactionMappingStyle(outputReactionMappingStyle);
            options.setRatio(ratios);

            if (standardizer != null) {
                config.setStandardizer(standardizer);
            }

            // t0 to t1 covers loading the reaction and filling options. t1 to t2 covers the whole
            // reactor run including writing.
            t1 = System.currentTimeMillis();

            run(config, reactantIterators, mode, exporter, ignoreError);

            t2 = System.currentTimeMillis();
            if (verbose) {
                System.err.println("Total running time (ms) : " + (t2 - t0));
                System.err.println("Reaction setting (ms)   : " + (t1 - t0));
                System.err.println("Reaction processing (ms): " + (t2 - t1));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, getInnermostMessage(e), e);
            System.err.println(CRITICAL_ERROR_MESSAGE);
        } finally {
            // The finally block also runs after the early return at 465. A close failure without
            // --ignore-error is rethrown from here and leaves main.
            closeImporters(in, logger, ignoreError);
            if (isExporterCloseable) {
                closeExporter(exporter, logger, ignoreError);
            }
        }
    }

    /**
     * Every product goes to the one exporter in result order. The reactor is created inside the
     * try, so with ignoreError set a failure while building it is also logged instead of thrown.
     */
    private static void run(ReactorConfig config, List<SizedIterator<Molecule>> reactantIterators, Mode mode, MolExporter exporter, boolean ignoreError) throws Exception {

        // Sets the exporter's cleaning settings before the first product is written.
        exporter.setClean(2, null, MolExporter.FILTER_DIM0);

        try {
            // Each result's products is a collection of product sets, and each set holds
            // molecules. The two flatMaps turn this into one ordered stream of molecules. An
            // exception aborts the stream, so results after the failing one are not written.
            createReactor(config, reactantIterators, mode).stream()
                    .map(AdvancedReactorResult::products)
                    .flatMap(Collection::stream)
                    .flatMap(Collection::stream)
                    .forEachOrdered(mol -> writeMol(mol, exporter, ignoreError));
        } catch (Exception e) {
            // With ignoreError set, the failure is logged with its innermost message and run
            // returns normally. Otherwise it reaches main's catch block.
            if (!ignoreError) {
                throw e;
            } else {
                logger.log(Level.SEVERE, getInnermostMessage(e), e);
            }
        }
    }

    /**
     * Uses the single-input reactor when the reaction needs more than one reactant but only one
     * input was given. That whole input is first read into memory by listOf. Example: a
     * two-reactant reaction with one SDF file takes that path. Two files, or a one-reactant
     * reaction, go to the concurrent reactor with the chosen mode.
     */
    private static AdvancedReactor createReactor(ReactorConfig config, List<? extends SizedIterator<Molecule>> reactantIterators, Mode mode) throws ReactionException {
        return config.getReactantCount() > 1 && reactantIterators.size() == 1
                ? new SingleInputAdvancedReactor(listOf(reactantIterators.get(0)), config)
                : AdvancedReactorBuilder.createConcurrentReactor(reactantIterators, mode, config);
    }

    /**
     * Drains the iterator completely, so memory grows with the input size and the iterator is
     * exhausted afterwards.
     */
    private static <T> List<T> listOf(Iterator<T> it) {
        final ArrayList<T> list = new ArrayList<>();
        while(it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * Wraps IOException in an unchecked exception so it can be called from the stream lambda in
     * run. The exception is then handled by run's catch block.
     */
    private static void writeMol(Molecule mol, MolExporter exporter, boolean ignoreError) {
        try {
            ConfigUtils.writeMol(mol, exporter, ignoreError);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tokens are split on commas and spaces, so "1, 3" and "1,3" both give [1, 3]. An empty string
     * gives an empty array, and a non-numeric token throws NumberFormatException to the caller.
     */
    private static int[] getIntArray(final String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(list, ", ");
        int[] inds = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            inds[i++] = Integer.parseInt(st.nextToken());
        }
        return inds;
    }

    /**
     * Same splitting as getIntArray but keeps tokens as strings. Consecutive delimiters produce no
     * empty entries, so "A,,B" gives ["A", "B"].
     */
    private static String[] getStringArray(final String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(list, ", ");
        String[] strs = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            strs[i++] = st.nextToken();
        }
        return strs;
    }

    /**
     * The importer is opened in query mode and closed when the method returns or throws. Without a
     * name the first record is returned; with a name, records are read in order and compared
     * against the "name" property ignoring case.
     */
    private static Molecule getReactionFromLibrary(String filename, final String reactionName) throws IOException, ReactionException {
        try (MolImporter importer = new MolImporter(filename)) {
            importer.setQueryMode(true);
            Molecule rxmol;
            if (reactionName != null) {
                while ((rxmol = importer.read()) != null && ReactorUtil.getMoleculeProperty(rxmol, "name") != null &&
                        !ReactorUtil.getMoleculeProperty(rxmol, "name").equalsIgnoreCase(reactionName)) {
                }
                // A null record means the input ran out before the search loop stopped.
                if (rxmol == null) {
                    throw new ReactionException("reaction not found: " + reactionName);
                } else if (!rxmol.isReaction()) {
                    throw new ReactionException("reaction is not in rxn format.");
                }
            } else {
                rxmol = importer.read();
                if (rxmol != null && !rxmol.isReaction()) {
                    throw new ReactionException("reaction is not in rxn format.");
                }
            }
            return rxmol;
        }
    }

    /**
     * Numbers are positions in the file and count every record, including unnamed ones that are
     * not printed. Example: if record 1 has no name and record 2 is named "X", the output is
     * "2\tX".
     */
    private static void listNames(String filename) throws IOException {
        MolImporter importer = new MolImporter(filename);
        Molecule rxmol;
        String name;
        int count = 0;
        while ((rxmol = importer.read()) != null) {
            name = ReactorUtil.getMoleculeProperty(rxmol, "name");
            count++;
            if (name != null) {
                System.out.println(count + "\t" + name);
            }
        }
        importer.close();

    }

    /**
     * Does nothing when the importers were never created, for example when opening the inputs
     * failed. Without ignoreError the first close failure is rethrown and later importers in the
     * array are not closed. With it, failures are logged and the loop goes on.
     */
    private static void closeImporters(MolImporter[] in, Logger logger, boolean ignoreError) throws IOException {
        if (in == null) {
            return;
        }
        for (MolImporter importer : in) {
            try {
                importer.close();
            } catch (IOException e) {
                if (!ignoreError) {
                    throw e;
                }
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error while closing " + importer, e);
                }
            }
        }
    }

    /**
     * A null exporter means the failure happened before it was created, so there is nothing to
     * close. Close errors follow the same ignoreError rule as closeImporters.
     */
    private static void closeExporter(MolExporter exporter, Logger logger, boolean ignoreError) throws IOException {
        if (exporter == null) {
            return;
        }
        try {
            exporter.close();
        } catch (IOException e) {
            if (!ignoreError) {
                throw e;
            }
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error while closing " + exporter, e);
            }
        }
    }

    /**
     * Follows the getCause chain to its end and uses that exception. Example: a RuntimeException
     * wrapping an IOException("disk full") yields "disk full". If the last cause has no message,
     * its class name is returned instead.
     */
    private static String getInnermostMessage(Throwable t) {
        Throwable cause = t.getCause();
        while (cause != null) {
            t = cause;
            cause = t.getCause();
        }
        return (t.getMessage() == null) ? t.getClass().getName() : t.getMessage();
    }

}
