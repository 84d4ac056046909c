/*
 * Produces PDF output through FreeHEP in two ways. The single-image path goes through open, which
 * loads a built-in set of sketch and view settings, merges the caller's container into them, turns
 * the result into an option string and hands it to the base export, whose canvas comes from
 * newVectorGraphics. The document path is a call sequence: createPdfDocument, then openPage and
 * closePage for each page, then endExport on the same PDFGraphics2D. Both paths read FreeHEP's
 * process-wide default properties, which the static block and setUpPrintProperties change.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.ImageExportBaseUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

public class PdfExport extends VectGraphicsExport {

    /**
     * Properties text parsed by open; lines whose first character is # are comments to
     * Properties.load, while a # after the equals sign stays part of the value, as in the
     * background colours.
     */
    private static final String DEFAULT_PROPERTIES = "autoCheckStructure = false\n" +
            "automaticReactionEnabled = true\n" +
            "viewColorScheme = cpk\n" +
            "sketchColorScheme = cpk\n" +
            "checkerConfigFileName = \n" +
            "servicesConfigURL = \n" +
            "#sketchmolbg2d currently not used, but should be... review molbg hack.\n" +
            "#molbg should not have any default because it ruins other background defaults.\n" +
            "sketchMolbg2d = #ffffff\n" +
            "sketchMolbg3d = #ffffff\n" +
            "viewMolbg2d = #ffffff\n" +
            "viewMolbg3d = #ffffff\n" +
            "sketchImplicitH = heteroterm\n" +
            "viewImplicitH = heteroterm\n" +
            "viewAtomMarkEnabled = true\n" +
            "viewAnyBond = auto\n" +
            "sketchAnyBond = auto\n" +
            "downWedge = mdl\n" +
            "coordinateBondStyle = arrow\n" +
            "coordinateBondStyleAtMulticenter = hashed\n" +
            "bondDraggedAlong = true\n" +
            "copyAsFormat = \n" +
            "defaultSaveFormat = mrv\n" +
            "valenceErrorVisible = true\n" +
            "valenceErrorVisibleInView = false\n" +
            "EZVisible = false\n" +
            "mpVisible = false\n" +
            "chiralitySupport = off\n" +
            "absLabelVisible = off\n" +
            "lonePairsAutoCalc = true\n" +
            "sketchRendering2d = wireframe\n" +
            "sketchRendering3d = wireframe\n" +
            "viewRendering2d = wireframe\n" +
            "viewRendering3d = wireframe\n" +
            "viewNavmode2d = rotZ\n" +
            "viewNavmode3d = rot3d\n" +
            "clean2dOpts = t0ts0\n" +
            "cleanHOption = false\n" +
            "clean3dOpts = S{fine}\n" +
            "aromatizeMethod = 1\n" +
            "atomMappingMethod = 27\n" +
            "atomFont = SansSerif\n" +
            "atomFontSize = 10\n" +
            "atomsize = 0.35714285714\n" +
            "boldBondWidth = 5.0\n" +
            "bondLength = 28.0\n" +
            "bondSpacing = 0.180375\n" +
            "bondHashSpacing = 0.15\n" +
            "wireThickness = 0.066666\n" +
            "stickThickness = 0.1\n" +
            "ballRadius = 0.5\n" +
            "marginSize = 10.0\n" +
            "sketchArrowHeadLength = 0.8\n" +
            "sketchArrowHeadWidth = 0.5\n" +
            "sketchArrowTailLength = 0.8\n" +
            "sketchArrowTailWidth = 0.5\n" +
            "viewRecentFileList = \n" +
            "viewRecentFileListSize = 10\n" +
            "sketchRecentFileList = \n" +
            "sketchRecentFileListSize = 15\n" +
            "loadSaveLocation = saveLastLocation\n" +
            "loadWorkingDir = \n" +
            "viewLoadWorkingDir = \n" +
            "viewSaveWorkingDir = \n" +
            "sketchLoadWorkingDir = \n" +
            "sketchSaveWorkingDir = \n" +
            "saveLoadZoomFactorToMRV = false\n" +
            "saveGUIProperties = true\n" +
            "viewCarbonVisibility = inChain\n" +
            "sketchCarbonVisibility = inChain\n" +
            "transformationEnabled = true\n" +
            "viewLayout = 0\n" +
            "rLogicVisible = off\n" +
            "atomPropertiesVisible = true\n" +
            "valencepropertyVisible = true\n" +
            "viewLigandOrderVisibility = showOnlyWithDefinition\n" +
            "sketchLigandOrderVisibility = showOnlyWithDefinition\n" +
            "terminalBondDeletionStyle = withAtom\n" +
            "validateSgroupsAtCreation = true\n" +
            "fogFactor = 66\n" +
            "showMultiMoleculeOnEditSource = false\n" +
            "peptideDisplayType = 3-letter\n" +
            "lonePairsAsLine = false\n" +
            "chargeWithCircle = false\n" +
            "imageImportServiceURL = \n" +
            "nameIOServiceURL = \n" +
            "useAdvancedSave = false\n" +
            "zoomToScaffoldOnLoad=false\n" +
            "sketchLastWidth = 0\n" +
            "sketchLastHeight = 0\n" +
            "viewLastWidth = 0\n" +
            "viewLastHeight = 0\n" +
            "documentStyleName = \n" +
            "saveBOM =  false\n" +
            "sketchGridVisible = false\n" +
            "dataCollectionConsent = none\n" +
            "dataCollectionServer = https://logs.example/data\n";


    static {
        // Runs once when the class loads, so every PDFGraphics2D created afterwards, from any
        // caller, starts from this compatibility setting.
        UserProperties props = (UserProperties)PDFGraphics2D.getDefaultProperties();
        // default PDF file compatibility mode
        props.setProperty(PDFGraphics2D.VERSION, "Acrobat Reader 4.x");
        PDFGraphics2D.setDefaultProperties(props);
    }

    public PdfExport() {
        super("PDF");
    }

    /**
     * Changes the shared FreeHEP defaults rather than a single canvas, so font embedding stays on
     * for every later PDFGraphics2D, including those built by newVectorGraphics for open.
     */
    private void setUpPrintProperties() {
        UserProperties props = (UserProperties)PDFGraphics2D.getDefaultProperties();
        props.setProperty(PDFGraphics2D.VERSION, "Acrobat Reader 4.x");
        // Embed fonts in the PDF
        props.setProperty(PDFGraphics2D.EMBED_FONTS, true);
        PDFGraphics2D.setDefaultProperties(props);
    }

    @Override
    protected VectorGraphics newVectorGraphics(OutputStream out, Dimension size) {
        return new PDFGraphics2D(out, size);
    }

    @Override
    public Object open(String opts, MPropertyContainer propertyContainer) throws MolExportException {

        Properties properties = new Properties();
        try {
            // Properties.load reads these UTF-8 bytes as ISO-8859-1; the text is plain ASCII, so
            // both encodings agree.
            properties.load(new ByteArrayInputStream(DEFAULT_PROPERTIES.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException ignored) {}
        // Merges the caller's container into the defaults before they are turned into options.
        ImageExportBaseUtil.mergeProperties(properties, propertyContainer, null);
        // The option string is derived from the merged settings and the incoming opts, built
        // against a new empty molecule document, and replaces opts for the base open.
        opts = ImageExportBaseUtil.createImageExporterParameter(properties, opts, new MDocument(new Molecule()));

        // The container is passed on as well, so the base open sees it alongside the rewritten
        // options.
        return super.open(opts, propertyContainer);
    }

    /**
     * Comes first in the page sequence: it turns font embedding on globally, builds the canvas,
     * sets multi-page mode before startExport, and returns null only when newVectorGraphics yields
     * something other than a PDFGraphics2D, which this class's own newVectorGraphics never does.
     */
    public PDFGraphics2D createPdfDocument(OutputStream out, Dimension d, boolean mpage) {
        setUpPrintProperties();
        VectorGraphics vg = newVectorGraphics(out, d);
        if (vg instanceof PDFGraphics2D) {
            PDFGraphics2D pg2d = (PDFGraphics2D)vg;
            pg2d.setMultiPage(mpage);
            pg2d.startExport();
            return pg2d;
        }
        return null;      
    }

    /**
     * Starts a page of size d labelled pageNum on a canvas obtained from createPdfDocument.
     */
    public void openPage(PDFGraphics2D pg2d, Dimension d, String pageNum) throws IOException {
        pg2d.openPage(d, pageNum);
    }

    public void closePage(PDFGraphics2D pg2d) throws IOException {
        pg2d.closePage();
    }

    /**
     * Ends the export begun by the startExport call in createPdfDocument.
     */
    public void endExport(PDFGraphics2D pg2d) {
        pg2d.endExport();
    }
}
