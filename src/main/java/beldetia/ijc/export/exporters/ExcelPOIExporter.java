/*
 * Writes an export table into an .xlsx workbook through POI's streaming SXSSF workbook.
 * initWorkbook must run first to create the workbook, its single sheet, the drawing and the two
 * header styles. setCellFormat builds the shared plain, link, number and date styles that the
 * simpler writeCell variants apply. Each cell write first calls createCell, which leaves the
 * target in the shared row and cell fields that the caller then styles and fills. Styles built
 * from per-cell formatting are reused through a cache keyed by MyCellStyle, and writeWorkbook
 * writes the result either itself or, once a JC4XL structure was added, through that helper.
 */
package beldetia.ijc.export.exporters;

import beldetia.formats.MolExporter;
import beldetia.formats.documents.jchemexcel.StructureToJC4XL;
import beldetia.ijc.export.api.ExportDataSource;

import com.beldetia.ijc.export.api.config.ExcelStructureFormat;
import com.beldetia.ijc.export.api.config.ExportTableFormat;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.im.df.api.support.WellKnownMimeTypeXAttributes;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExcelPOIExporter extends ExcelExporter {

    private static final Logger LOG = Logger.getLogger(ExcelPOIExporter.class.getName());

    /**
     * Number of rows the SXSSF workbook keeps in memory. Older rows are flushed to temporary
     * files, so a later write aimed at a row more than this many rows back cannot reach it again.
     */
    private static final int MAX_ROW_CACHE_LIMIT = 1000;

    private static final Color DEFAULT_FG_COLOR = Color.BLACK;

    private static final Color DEFAULT_BG_COLOR = Color.WHITE;

    private static final int DEFAULT_HORIZONTAL_ALIGN = 0;

    private static final int DEFAULT_VERTICAL_ALIGN = 0;

    /**
     * Multiplier from the width given to setColumnWidth to POI's units of 1/256 of a character.
     * For example, a width of 100 gives (int) 3605.63 = 3605 units, about 14 characters.
     */
    private static final double CHARACTER_WIDTH = 36.056338028169016;

    /**
     * Format name used both to export a molecule to bytes and to tell the JC4XL helper how to read
     * those bytes.
     */
    private static final String MOL_FORMAT = "mrv";

    /**
     * Kept from initWorkbook, because output is written only at the end, by writeWorkbook or by
     * the JC4XL helper.
     */
    private OutputStream os;

    /**
     * Created on the first JC4XL structure. Once it exists, writeWorkbook leaves the writing of
     * the output to it instead of the workbook.
     */
    private StructureToJC4XL strucToJC4XL;

    private SXSSFWorkbook workbookSx;

    private Sheet sheet;

    /**
     * Row last reached through createRow. The write methods act on whatever this and cell point
     * at, so createRow or createCell must run before each write.
     */
    private Row row;

    private Cell cell;

    /**
     * Built in initWorkbook and used for headers that have no format info of their own. The
     * default alignment 0 maps to LEFT.
     */
    private MyCellStyle headerDefaultCellStyle;

    /**
     * Same as the header default except that the fallback horizontal alignment is 1, which
     * getHorizontalAlignment maps to CENTER for merged group headings.
     */
    private MyCellStyle headerGroupDefaultCellStyle;

    /**
     * One drawing shared by every picture placed on the sheet.
     */
    private Drawing patriarch;

    /**
     * These four styles stay null until setCellFormat runs.
     */
    private CellStyle cellStyle;

    private CellStyle urlCellStyle;

    private CellStyle floatCellStyle;

    private CellStyle dateCellStyle;

    private DataFormat dataFormat;

    /**
     * Equal style descriptions map to one workbook style, so repeated formatting does not add a
     * new style and font for every cell.
     */
    private final Map<MyCellStyle, CellStyle> stylesCache = Maps.newHashMap();

    static {
        // Logs the sorted ImageIO writer format names at FINE level.
        try {
            ImageIO.scanForPlugins();
            List<String> formats = new ArrayList<String>(
                    Arrays.asList(ImageIO.getWriterFormatNames()));
            Collections.sort(formats);
            StringBuilder sb = new StringBuilder();
            sb.append("Registered ImageIO.writerFormatNames:\n");
            for (String f : formats) {
                sb.append("ImageIO.writerFormatName: ").append(f).append('\n');
            }
            sb.append("----\n");
            LOG.log(Level.FINE, sb.toString());
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            LOG.log(Level.INFO, null, t);
        }
    }

    public ExcelPOIExporter(ExportDataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void initWorkbook(OutputStream outputStream, ExportDataSource dataSource) throws IOException {
        os = outputStream;
        workbookSx = new SXSSFWorkbook(MAX_ROW_CACHE_LIMIT);
        // createSafeSheetName replaces the characters that sheet names may not contain and
        // shortens the name to the length Excel allows.
        String sheetName = WorkbookUtil.createSafeSheetName(dataSource.getName());
        sheet = workbookSx.createSheet(sheetName);
        patriarch = sheet.createDrawingPatriarch();
        // The row and cell positions are cleared so that no state from a previous export carries
        // over.
        row = null;
        cell = null;
        // A text alignment of -1 means unset, so the default is used; wrapping stays off unless
        // wrapHeaderText is set.
        headerDefaultCellStyle = new MyCellStyle(
                null,
                DEFAULT_FG_COLOR,
                DEFAULT_BG_COLOR,
                textFont,
                textAlign != -1 ? textAlign : DEFAULT_HORIZONTAL_ALIGN,
                textVerticalAlign != -1 ? textVerticalAlign : DEFAULT_VERTICAL_ALIGN,
                wrapHeaderText != null ? wrapHeaderText : false,
                false);
        headerGroupDefaultCellStyle = new MyCellStyle(
                null,
                DEFAULT_FG_COLOR,
                DEFAULT_BG_COLOR,
                textFont,
                textAlign != -1 ? textAlign : 1,
                textVerticalAlign != -1 ? textVerticalAlign : DEFAULT_VERTICAL_ALIGN,
                wrapHeaderText != null ? wrapHeaderText : false,
                false);
        dataFormat = workbookSx.createDataFormat();
    }

    @Override
    protected void setColumnWidth(int column, int width) {
        // The width is scaled into POI units and truncated; see CHARACTER_WIDTH for a worked
        // value.
        sheet.setColumnWidth(column, (int) (width * CHARACTER_WIDTH));
    }

    /**
     * Does nothing, so a column keeps the width set by setColumnWidth or the sheet default.
     */
    @Override
    protected void autoSizeColumn(int column) {
    }

    @Override
    protected void setRowHeight(int rowIndex, int height) {
        // The row may not exist yet. createRow can call back into this method for a new row, but
        // by then the row exists, so the calls do not loop.
        createRow(rowIndex);
        row.setHeightInPoints(getRowHeight(height));
    }

    @Override
    protected void setCellFormat() throws Exception {
        // The font size falls back to DEFAULT_FONT_SIZE when no text font is set; the same rule is
        // repeated for the link font below.
        Font font = workbookSx.createFont();
        font.setColor(Font.COLOR_NORMAL);

        if (textFont != null) {
            font.setFontName(textFont.getFontName());
            font.setFontHeightInPoints((short) textFont.getSize());
        } else {
            font.setFontHeightInPoints((short) DEFAULT_FONT_SIZE);
        }
        cellStyle = workbookSx.createCellStyle();
        cellStyle.setFont(font);
        // Plain text cells wrap, so long values grow the row height instead of spilling into the
        // next column.
        cellStyle.setWrapText(true);

        Font urlFont = workbookSx.createFont();
        urlFont.setUnderline(Font.U_SINGLE);
        // Link cells get the usual underlined blue look.
        urlFont.setColor(IndexedColors.BLUE.getIndex());
        if (textFont != null) {
            urlFont.setFontName(textFont.getFontName());
            urlFont.setFontHeightInPoints((short) textFont.getSize());
        } else {
            urlFont.setFontHeightInPoints((short) DEFAULT_FONT_SIZE);
        }
        urlCellStyle = workbookSx.createCellStyle();
        urlCellStyle.setFont(urlFont);
        urlCellStyle.setWrapText(true);

        floatCellStyle = workbookSx.createCellStyle();
        // Numbers show two decimals, so 3.14159 appears as 3.14, but the cell keeps the full
        // value.
        floatCellStyle.setDataFormat(dataFormat.getFormat("0.00"));
        floatCellStyle.setFont(font);

        dateCellStyle = workbookSx.createCellStyle();
        // The date style sets no font, so its cells use the workbook's default font instead of the
        // text font.
        dateCellStyle.setDataFormat(dataFormat.getFormat("m/d/yy"));

        // Alignment is applied only when it was set explicitly; otherwise Excel's own defaults for
        // each cell type stay in effect.
        if (textAlign != -1) {
            HorizontalAlignment horizontalAlignment;
            horizontalAlignment = getHorizontalAlignment(textAlign);
            cellStyle.setAlignment(horizontalAlignment);
            urlCellStyle.setAlignment(horizontalAlignment);
            floatCellStyle.setAlignment(horizontalAlignment);
            dateCellStyle.setAlignment(horizontalAlignment);
        }
        if (textVerticalAlign != -1) {
            VerticalAlignment verticalAlignment;
            verticalAlignment = getVerticalAlignment(textVerticalAlign);
            cellStyle.setVerticalAlignment(verticalAlignment);
            urlCellStyle.setVerticalAlignment(verticalAlignment);
            floatCellStyle.setVerticalAlignment(verticalAlignment);
            dateCellStyle.setVerticalAlignment(verticalAlignment);
        }
    }

    @Override
    protected void writeCell(int column, int row, int value) throws Exception {
        createCell(column, row);
        cell.setCellStyle(cellStyle);
        // An int is stored as a numeric cell with the plain text style, not the two-decimal style.
        cell.setCellValue(value);
    }

    @Override
    protected void writeCell(int column, int row, double value) throws Exception {
        createCell(column, row);
        cell.setCellStyle(floatCellStyle);
        cell.setCellValue(value);
    }

    @Override
    protected void writeCell(int column, int row, Date value) throws Exception {
        createCell(column, row);
        cell.setCellStyle(dateCellStyle);
        cell.setCellValue(value);
    }

    @Override
    protected void writeCell(int column, int row, byte[] value, String mimeType) throws Exception {
        // The cell is created only so that the row exists; the image is placed on the drawing over
        // the cell rather than stored in it.
        createCell(column, row);
        writeImage(column, row, value, mimeType);
    }

    @Override
    protected void writeCell(int column, int row, String value, boolean isUrl) throws Exception {
        createCell(column, row);
        if (isUrl) {
            cell.setCellStyle(urlCellStyle);
            CreationHelper creationHelper = workbookSx.getCreationHelper();
            Hyperlink link = creationHelper.createHyperlink(HyperlinkType.URL);
            // The link address is the value with spaces and other characters that a URI may not
            // hold percent-encoded, and the cell shows the text as given.
            link.setAddress(linkAddress(value));
            cell.setHyperlink(link);
        } else {
            cell.setCellStyle(cellStyle);
        }
        // The cell shows the text unchanged, while only the hyperlink address is encoded.
        cell.setCellValue(value);
    }

    @Override
    protected void writeCell(int column,
                             int row,
                             Object value,
                             ExportTableFormat.TextFormatInfo formatInfo,
                             String formattingPattern,
                             boolean isUrl,
                             boolean isNumeric) throws Exception {

        // Explicit exporter settings (text font, alignments) override the per-cell formatting,
        // while colours, pattern and wrapping always come from formatInfo.
        createCell(column, row);
        MyCellStyle newCellStyle = new MyCellStyle(formattingPattern,
                formatInfo.getForeground(),
                formatInfo.getBackground(),
                textFont != null ? textFont : formatInfo.getFont(),
                textAlign != -1 ? textAlign : formatInfo.getHorizontalAlignment(),
                textVerticalAlign != -1 ? textVerticalAlign : formatInfo.getVerticalAlignment(),
                formatInfo.getLineWrap(),
                isUrl);
        // The style comes from the cache, so equal descriptions share one POI style.
        CellStyle style = getCellStyle(newCellStyle);
        cell.setCellStyle(style);
        if (isUrl) {
            CreationHelper creationHelper = workbookSx.getCreationHelper();
            Hyperlink link = creationHelper.createHyperlink(HyperlinkType.URL);
            // The link target is the formatted text, not the raw value.
            link.setAddress(linkAddress(formatInfo.getValueAsText()));
            cell.setHyperlink(link);
        }
        if (isNumeric) {
            // Numeric values are parsed from value.toString(), so the value must be non-null and
            // hold a number Double.parseDouble accepts, or a NumberFormatException is thrown. The
            // number is stored as a number, which lets the style's formattingPattern control how
            // it shows.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else {
            cell.setCellValue(formatInfo.getValueAsText());
        }
    }

    /**
     * Looks up a POI style for the description, or builds one from its fields and caches it.
     */
    private CellStyle getCellStyle(MyCellStyle newCellStyle) {
        if (stylesCache.containsKey(newCellStyle)) {
            return stylesCache.get(newCellStyle);
        } else {
            // The style is created on the underlying XSSF workbook because it needs XSSF-only
            // types such as XSSFColor and XSSFFont.
            XSSFCellStyle style = workbookSx.getXSSFWorkbook().createCellStyle();
            if (newCellStyle.formattingPattern != null) {
                style.setDataFormat(dataFormat.getFormat(newCellStyle.formattingPattern));
            }
            // A white background sets no fill at all, so it matches cells that were never styled.
            if (!Color.WHITE.equals(newCellStyle.bgColor)) { //Don't set the default background color
                style.setFillForegroundColor(
                        new XSSFColor(newCellStyle.bgColor, new DefaultIndexedColorMap()));
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            // Every new cached style gets its own font; fonts are not shared between styles.
            style.setFont(getFont(newCellStyle.font, newCellStyle.fgColor, newCellStyle.isUrl));
            style.setAlignment(getHorizontalAlignment(newCellStyle.horizontalAlignment));
            style.setVerticalAlignment(getVerticalAlignment(newCellStyle.verticalAlignment));
            style.setWrapText(newCellStyle.lineWrap);
            stylesCache.put(newCellStyle, style);
            return style;
        }
    }

    /**
     * Turns an AWT font and colour into an XSSF font. For a link the colour, bold and italic are
     * ignored, and it is drawn underlined and blue. awtFont must be non-null, which MyCellStyle
     * ensures by falling back to a default font.
     */
    private Font getFont(java.awt.Font awtFont, Color color, boolean isUrl) {
        XSSFFont poiFont = workbookSx.getXSSFWorkbook().createFont();
        if (isUrl) {
            poiFont.setUnderline(Font.U_SINGLE);
            poiFont.setColor(IndexedColors.BLUE.getIndex());
        } else {
            poiFont.setBold(awtFont.isBold());
            poiFont.setItalic(awtFont.isItalic());
            // Black and white map to indexed colours, and any other colour becomes an XSSFColor.
            if (Color.BLACK.equals(color)) { //Common cases: No need construct a new XSSFColor
                poiFont.setColor(IndexedColors.BLACK.getIndex());
            } else if (Color.WHITE.equals(color)) {
                poiFont.setColor(IndexedColors.WHITE.getIndex());
            } else {
                poiFont.setColor(new XSSFColor(color, new DefaultIndexedColorMap()));
            }
        }
        poiFont.setFontHeightInPoints((short) awtFont.getSize());
        poiFont.setFontName(awtFont.getFontName());
        return poiFont;
    }

    /**
     * Maps the codes 1, 0 and 3 to TOP, CENTER and BOTTOM; any other code throws
     * IllegalArgumentException, which aborts the write that asked for the style.
     */
    private VerticalAlignment getVerticalAlignment(int awtAlignment) {
        if (awtAlignment == 1) {
            return VerticalAlignment.TOP;
        } else if (awtAlignment == 0) {
            return VerticalAlignment.CENTER;
        } else if (awtAlignment == 3) {
            return VerticalAlignment.BOTTOM;
        } else {
            throw new IllegalArgumentException("Wrong value for vertical alignment: " + awtAlignment);
        }
    }

    /**
     * Maps the codes 0, 2, 1 and 3 to LEFT, RIGHT, CENTER and JUSTIFY; any other code throws
     * IllegalArgumentException.
     */
    private HorizontalAlignment getHorizontalAlignment(int awtAlignment) {
        if (awtAlignment == 0) {
            return HorizontalAlignment.LEFT;
        } else if (awtAlignment == 2) {
            return HorizontalAlignment.RIGHT;
        } else if (awtAlignment == 1) {
            return HorizontalAlignment.CENTER;
        } else if (awtAlignment == 3) {
            return HorizontalAlignment.JUSTIFY;
        } else {
            throw new IllegalArgumentException("Wrong value for horizontal alignment: " + awtAlignment);
        }
    }

    /**
     * Walks left from the column while the group row holds the same value and the row above gives
     * both columns the same parent, and returns the first column of that run. For the group row
     * ["A","A","B"], column 1 with value "A" returns 0, while column 2 with value "B" stops at
     * once and returns 2. value must be non-null.
     */
    private int getHeaderFirstMergingColumn(int column, int row, String value) {
        List<String> theRow = headerGroupsAtRows.get(row);
        for (int i = column - 1; i >= 0; i--) {
            if (!value.equals(theRow.get(i)) || hasHeaderDifferentParents(i, column, row)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the group value one column to the right, or null when the row or that column is out
     * of range.
     */
    private String getNextHeaderGroupValue(int columnIndex, int rowIndex) {
        if (headerGroupsAtRows.size() <= rowIndex) {
            return null;
        }
        List<String> hRow = headerGroupsAtRows.get(rowIndex);
        if (hRow.size() <= columnIndex + 1) {
            return null;
        }
        return hRow.get(columnIndex + 1);
    }

    /**
     * True when this column ends its run, because the next value differs (or is missing) or its
     * parent in the row above changes.
     */
    private boolean closeHeaderMergingRegion(int column, int row, String value) {
        String nextGroupValue = getNextHeaderGroupValue(column, row);
        return !value.equals(nextGroupValue) ||
               hasHeaderDifferentParents(column, column + 1, row);
    }

    /**
     * The top group row has no parents, so it never splits a run. A second column beyond the end
     * of the row above counts as a different parent.
     */
    private boolean hasHeaderDifferentParents(int column1, int column2, int row) {
        if (row <= 0) {
            return false;
        }
        List<String> prevRow = headerGroupsAtRows.get(row - 1);
        if (column2 >= prevRow.size()) {
            return true;
        }
        return !prevRow.get(column1).equals(prevRow.get(column2));
    }

    /**
     * Only the first column of a run gets a cell with text. Later columns write nothing, and the
     * column that ends the run merges the region from the first column to itself. For "A","A","A"
     * on row 0: column 0 writes "A", column 1 adds nothing, and column 2 merges columns 0 to 2.
     */
    @Override
    protected void writeHeaderGroup(int column, int row, String value) throws Exception {
        int firstMergingColumn = getHeaderFirstMergingColumn(column, row, value);
        if (firstMergingColumn < column) {
            if (closeHeaderMergingRegion(column, row, value)) {
                sheet.addMergedRegion(new CellRangeAddress(row, row, firstMergingColumn, column));
            }
        } else { //start new merging region
            createCell(column, row);
            CellStyle style = getCellStyle(headerGroupDefaultCellStyle);
            cell.setCellStyle(style);
            cell.setCellValue(value);
        }
    }

    /**
     * Counts, from the lowest group row upwards, how many group rows hold null in this column.
     * Each group row must have an entry at this column. For two group rows that are both null
     * here, the result is 2.
     */
    private int getNumberOfHeaderRowsToMerge(int column) {
        final int rowCount = headerGroupsAtRows.size();
        if (rowCount == 0) {
            return 0;
        }
        int result = 0;
        for (int i = rowCount - 1; i >= 0; i--) {
            if (headerGroupsAtRows.get(i).get(column) == null) {
                result++;
            } else { // not a header group
                break;
            }
        }
        return result;
    }

    @Override
    protected void writeHeader(int column, int row, String fieldName, ExportTableFormat.HeaderFormatInfo formatInfo) throws Exception {
        // The header goes to the top of the empty group cells above it, so that it fills the whole
        // height of the header area in that column.
        int numberOfRowsToMerge = getNumberOfHeaderRowsToMerge(column);
        createCell(column, row - numberOfRowsToMerge);
        if (headerRowHeight > 0) {
            // this.row is the field set by createCell; the parameter named row hides it.
            this.row.setHeightInPoints(headerRowHeight);
        }
        MyCellStyle headerCellStyle;
        String value = null;
        if (formatInfo != null) {
            // The header text colour is always black; only the background, font and alignment come
            // from formatInfo.
            headerCellStyle = new MyCellStyle(
                    null,
                    DEFAULT_FG_COLOR,
                    formatInfo.getBackground(),
                    formatInfo.getFont(),
                    textAlign != -1 ? textAlign : formatInfo.getAlignment(),
                    textVerticalAlign != -1 ? textVerticalAlign : DEFAULT_VERTICAL_ALIGN,
                    wrapHeaderText != null ? wrapHeaderText : false,
                    false);
            value = formatInfo.getText();
        } else {
            headerCellStyle = headerDefaultCellStyle;
        }
        // With no format info, or with format info that has no text, the field name is shown.
        if (value == null) {
            value = fieldName;
        }
        CellStyle style = getCellStyle(headerCellStyle);
        cell.setCellStyle(style);
        cell.setCellValue(value);
        if (numberOfRowsToMerge > 0) {
            // Merges the column vertically from the header cell down to the given row. For
            // example, row 2 with two empty group rows gives a cell at row 0 merged over rows 0 to
            // 2.
            sheet.addMergedRegion(new CellRangeAddress(row - numberOfRowsToMerge, row, column, column));
        }
    }

    @Override
    protected void writeStructure(int column,
                                  int row,
                                  ExcelStructureFormat format,
                                  int width,
                                  int height,
                                  String formatParm,
                                  StructureInfo structureInfo) throws Exception {

        // JC4XL structures are exported as bytes and handed to the helper at this cell. Other
        // non-image formats become the text from getSmiles. Image formats become a picture.
        if (format == ExcelStructureFormat.JC4XL) {
            byte[] structureData = MolExporter.exportToBinFormat(structureInfo.getMol(), MOL_FORMAT);
            addJC4XLStructure(structureData, column, row, MOL_FORMAT);
            setRowHeight(row, height);
        } else if (!format.isImage()) {
            writeCell(column, row, structureInfo.getSmiles(), false);
        } else {
            createCell(column, row);
            setRowHeight(row, height);
            try {
                // writeImage then sets the row height to getStructureHeight(), and that height
                // replaces the one set just above.
                writeImage(column, row, structureInfo.getImage(), format);
            } catch (IllegalArgumentException iae) {
                // Only the message is kept, so the exception's type and stack trace are lost. An
                // IllegalStateException for an unknown format is not caught here and passes out as
                // it is.
                throw new Exception(iae.getMessage());
            } catch (SecurityException se) {
                throw new Exception(se.getMessage());
            }
        }
    }

    /**
     * The helper is created once over the shared workbook and output stream, aimed at the first
     * sheet with its header off; each call only moves its start position before adding.
     */
    private void addJC4XLStructure(byte[] structureData, int column, int row, String format) throws Exception {
        if (strucToJC4XL == null) {
            strucToJC4XL = new StructureToJC4XL(workbookSx, os);
            strucToJC4XL.setSheetName(workbookSx.getSheetAt(0).getSheetName());
            strucToJC4XL.showHeader(false);
        }
        strucToJC4XL.setStartRow(row);
        strucToJC4XL.setStartColumn(column);
        strucToJC4XL.addStructure(structureData, format);
    }

    /**
     * Builds "name:" followed by comma-separated parameters. For an image format with width 200,
     * height 150 and extra "x", the result is name:w200,h150,x. Non-image formats ignore width and
     * height, blank extras are dropped, and with no parameters only the name and colon remain.
     */
    public static String getFormatString(ExcelStructureFormat format,
                                         int width,
                                         int height,
                                         String additionalParams) {
        final StringBuilder formatBuilder = new StringBuilder(format.getName());
        formatBuilder.append(":");
        final ArrayList<String> params = new ArrayList<String>();
        if (format.isImage()) {
            if (width > 0) {
                params.add("w" + width);
            }
            if (height > 0) {
                params.add("h" + height);
            }
        }
        if (additionalParams != null && additionalParams.trim().length() > 0) {
            params.add(additionalParams);
        }
        final Joiner joiner = Joiner.on(",");
        joiner.appendTo(formatBuilder, params);
        return formatBuilder.toString();
    }

    /**
     * Only the JPEG mime key selects JPEG; any other type is written as PNG. mimeType must be
     * non-null.
     */
    private void writeImage(int column, int row, byte[] image, String mimeType) throws Exception {
        ExcelStructureFormat excelImageFormat;
        if (mimeType.equals(WellKnownMimeTypeXAttributes.IMAGE_JPEG.getKey())) {
            excelImageFormat = ExcelStructureFormat.JPEG;
        } else {
            excelImageFormat = ExcelStructureFormat.PNG;
        }
        writeImage(column, row, image, excelImageFormat);
    }

    @Override
    protected void writeImage(int column, int row, byte[] image, ExcelStructureFormat imageFormat) throws Exception {
        int format;
        // Only EMF, JPEG and PNG map to a POI picture type; any other format throws
        // IllegalStateException.
        switch (imageFormat) {
            case EMF:
                format = Workbook.PICTURE_TYPE_EMF;
                break;
            case JPEG:
                format = Workbook.PICTURE_TYPE_JPEG;
                break;
            case PNG:
                format = Workbook.PICTURE_TYPE_PNG;
                break;
            default:
                throw new IllegalStateException("Unknow format: " + imageFormat);
        }
        // The row is set to the structure height so that the picture has room to show.
        setRowHeight(row, getStructureHeight());
        int index = workbookSx.addPicture(image, format);
        CreationHelper helper = workbookSx.getCreationHelper();
        ClientAnchor anchor = helper.createClientAnchor();

        // The anchor runs from the cell's top-left corner to the top-left corner of the next row
        // and column, so the picture covers exactly one cell and moves with it without being
        // resized.
        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
        anchor.setCol1(column);
        anchor.setRow1(row);
        anchor.setCol2(column + 1);
        anchor.setRow2(row + 1);
        patriarch.createPicture(anchor, index);
    }

    @Override
    protected void writeWorkbook() throws IOException {
        if (strucToJC4XL != null) {
            // The helper writes the output itself, so calling workbookSx.write here as well would
            // write the workbook twice.
            strucToJC4XL.finish();
        } else {
            workbookSx.write(os);
        }
        // After dispose the workbook cannot be used again, so this must be the last step.
        workbookSx.dispose(); // Deletes all the backing temp files
    }

    /**
     * Percent-encodes the characters that may not stand in a URI, so "http://x.org/a b" gives
     * "http://x.org/a%20b".
     */
    private static String linkAddress(String url) {
        StringBuilder address = new StringBuilder();
        for (char c : url.toCharArray()) {
            // Characters at or below the space and the listed ones become % followed by two hex
            // digits of the char code, so "|" gives "%7C". Any other character, including
            // non-ASCII, passes through unchanged.
            address.append(c <= ' ' || "\"<>\\^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
        }
        return address.toString();
    }

    private int getRowHeight(int pixel) {
        // Multiplies by 3/4 and truncates, so 100 gives 75 points and 50 gives 37.
        float scale = 4.0f / 3.0f;
        return (int) (pixel / scale);
    }

    private void createCell(int col, int rowIndex) {
        createRow(rowIndex);
        // An existing cell is reused, so writing to the same position again overwrites it instead
        // of adding a cell.
        cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
    }

    /**
     * Only a newly created row gets the default height from getRowHeight(); an existing row keeps
     * whatever height it has.
     */
    private void createRow(int rowIndex) {
        row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
            Optional<Integer> rowHeight = getRowHeight();
            if (rowHeight.isPresent()) {
                setRowHeight(rowIndex, rowHeight.get());
            }
        }
    }

    /**
     * Describes a style as plain values so it can serve as the stylesCache key. equals and
     * hashCode cover all eight fields, so any difference, even in the pattern alone, yields a
     * separate POI style.
     */
    private static final class MyCellStyle {

        private String formattingPattern;

        private final Color fgColor;

        private final Color bgColor;

        private final java.awt.Font font;

        private final int horizontalAlignment;

        private final int verticalAlignment;

        private final boolean lineWrap;

        private boolean isUrl;

        private MyCellStyle(String formattingPattern,
                            Color fgColor,
                            Color bgColor,
                            java.awt.Font font,
                            int horizontalAlignment,
                            int verticalAlignment,
                            boolean lineWrap,
                            boolean isUrl) {
            this.formattingPattern = formattingPattern;
            this.fgColor = fgColor;
            this.bgColor = bgColor;
            // A null font is replaced by a JLabel's default font, so getFont always gets a font.
            // Two descriptions built with null fonts compare equal.
            this.font = font != null ? font : new JLabel().getFont();
            this.horizontalAlignment = horizontalAlignment;
            this.verticalAlignment = verticalAlignment;
            this.lineWrap = lineWrap;
            this.isUrl = isUrl;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MyCellStyle other = (MyCellStyle) obj;
            return Objects.equal(this.formattingPattern, other.formattingPattern)
                    && Objects.equal(this.fgColor, other.fgColor)
                    && Objects.equal(this.bgColor, other.bgColor)
                    && Objects.equal(this.font, other.font)
                    && Objects.equal(this.horizontalAlignment, other.horizontalAlignment)
                    && Objects.equal(this.verticalAlignment, other.verticalAlignment)
                    && Objects.equal(this.lineWrap, other.lineWrap)
                    && Objects.equal(this.isUrl, other.isUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                    formattingPattern,
                    fgColor,
                    bgColor,
                    font,
                    horizontalAlignment,
                    verticalAlignment,
                    lineWrap,
                    isUrl
            );
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("formattingPattern", formattingPattern)
                    .add("fgColor", fgColor)
                    .add("bgColor", bgColor)
                    .add("font", font)
                    .add("horizontalAlignment", horizontalAlignment)
                    .add("verticalAlignment", verticalAlignment)
                    .add("lineWrap", lineWrap)
                    .add("isUrl", isUrl)
                    .toString();
        }
    }
}
