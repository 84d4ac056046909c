/*
 * Exports a data source's records into a spreadsheet workbook, while subclasses supply the
 * workbook format through abstract cell, header, structure and layout writers. performExport
 * fetches all record IDs and splits them into chunks. A fixed thread pool fetches each chunk and
 * renders its structure values into StructureInfo objects, while the calling thread takes the
 * chunks in order and writes each transformed row. The current sheet row is shared state in
 * rowIndex, advanced first by the header rows and then by every data row. Calls run in the order
 * initWorkbook, writeHeaders, setCellFormat, cell writing, setColumnWidths and finally
 * writeWorkbook; validate checks the structure format and record count beforehand.
 */
package beldetia.ijc.export.exporters;

import beldetia.formats.MolExporter;
import beldetia.ijc.export.api.ExportDataSource;
import beldetia.ijc.export.api.FileExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.struc.Molecule;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.export.api.config.ExcelConfig;
import com.beldetia.ijc.export.api.config.ExcelStructureFormat;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.ExportTableFormat;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.support.WellKnownMimeTypeXAttributes;
import com.im.df.api.util.DIFUtilities;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.ErrorManager;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Base Excel exporter.
 *
 */
public abstract class ExcelExporter extends FileExporter {
    
    private static final Logger LOG = Logger.getLogger(ExcelExporter.class.getName());
    
    static final int DEFAULT_FONT_SIZE = 11;
    /**
     * Upper bound on the number of record IDs accepted by performExport. Larger sets are reported
     * as an error and end the export with an IOException before the worker pool or the workbook is
     * created.
     */
    private static final int MAX_ROW_COUNT = 1048575;
    /**
     * Registry path whose default value, when set, names a component file on disk;
     * isJChem4ExcelInstalled reads it.
     */
    private static final String JC4XL_KEY = "CLSID\\{c0938b3b-20e4-42dd-99af-35d21296ff74}\\InprocServer32";  // Key to Jchem4Excel
    /**
     * Prefix that moves the lookup into the registry node holding 32-bit registrations on 64-bit
     * Windows.
     */
    private static final String WIN_64_BIT_REGISTRY_PREFIX = "Wow6432Node\\";
    
    // registry keys depending on 32/64 bit installation of MS Office and/or Windows.
    private static final List<String> JC4XL_KEYS = ImmutableList.of(
            JC4XL_KEY,                                      // 32 bit Excel on 32 bit WIN
            WIN_64_BIT_REGISTRY_PREFIX + JC4XL_KEY);        // 32 bit Excel on 64 bit WIN
    
    /*
     * Logical ppi: 72 points per one logical inch.
     * Windows uses a 96 dpi value.
     */
    protected static final float LOGICAL_PPI = 72f;
    protected static final float WINDOWS_PPI = 96f;
    
    /**
     * 1 << 20 = 1048576. validate compares dataSource.getSize() against it, while performExport
     * checks the fetched ID count against MAX_ROW_COUNT.
     */
    private static final int EXCEL_ROWS_LIMIT = 1 << 20;

    /**
     * Bounds for calcChunkSize, where a chunk is the number of record IDs fetched and converted by
     * one worker task; the computed chunk size is never below 10.
     */
    private static final int MIN_CHUNK_SIZE = 10;
    private static final int MAX_CHUNK_SIZE = 200;
    /**
     * Lower cap used when any exported field is a structure field, since every structure value in
     * a chunk is rendered by the worker during conversion.
     */
    private static final int MAX_CHUNK_SIZE_WITH_STRUCTURE = 50;
    
    // these are read in worker threads
    private volatile int structureWidth;
    /**
     * Configured structure cell size, written by performExport before any chunk task is submitted.
     * It is also the fixed column width for structure and image columns.
     */
    private volatile int structureHeight;
    
    /**
     * Next sheet row to write. writeHeaders advances it once per group row plus once for the field
     * header row, and writeCells once per transformed row; nothing in this class resets it.
     */
    private AtomicInteger rowIndex = new AtomicInteger();
    /**
     * Count of cells whose write threw; performExport reports a warning instead of the no-failures
     * message when it is above zero.
     */
    private AtomicInteger failures = new AtomicInteger();
    
    /**
     * Absent unless the table format supplies a row height; set in performExport and handed to
     * subclasses through getRowHeight.
     */
    private volatile Optional<Integer> rowHeight = Optional.<Integer>absent();

    /**
     * Group header labels indexed by header row, then column; a null entry means the column has no
     * label on that row. Filled by setHeaderGroup and written above the field header row.
     */
    protected List<List<String>> headerGroupsAtRows = Lists.<List<String>>newArrayList();
    /**
     * Null when the configuration gives no wrap setting, otherwise converted to a Boolean in
     * performExport for the subclass header writers.
     */
    protected Boolean wrapHeaderText;
    protected int headerRowHeight;
    /**
     * Alignment codes from getHorizontalAlignConstant and getVerticalAlignConstant; -1 means the
     * configuration gave no recognised value.
     */
    protected int textAlign;
    protected int textVerticalAlign;

    /**
     * Null when neither font name nor size is configured; otherwise built in performExport, with
     * sizes below 6 replaced by DEFAULT_FONT_SIZE.
     */
    protected Font textFont;
    
    public ExcelExporter(ExportDataSource dataSource) {
        super(dataSource);
    }
    
    /**
     * Creates the workbook on the output stream. performExport calls it first inside its try
     * block, before any header or cell is written, and calls writeWorkbook in its finally block.
     */
    protected abstract void initWorkbook(OutputStream os, ExportDataSource dataSource) throws IOException;
    
    /**
     * Excel specific format of terminal cells content: date
     */
     protected abstract void setCellFormat() throws Exception;

    protected abstract void autoSizeColumn(int columnIndex);
    
    protected abstract void setColumnWidth(int columnIndex, int width);
    
    protected abstract void setRowHeight(int rowIndex, int height);

    /**
     * Calculates and sets column widths.
     * Structure and image fields get the structure width.
     * Other fields get the user specified width or are auto-sized.
     * @param exportedFields
     */
    void setColumnWidths(List<? extends DFField> exportedFields, Fields fields) {
        // Column index i is the field's position in exportedFields, the same order writeHeaders
        // and writeCells use, so widths line up with their columns.
        for (int i = 0; i < exportedFields.size(); i++) {
            String fldId = exportedFields.get(i).getId();
            
            // Structure and image columns take structureWidth even when the table format gives a
            // width for that field.
            if (fields.structureFields.contains(fldId) || fields.imageFields.keySet().contains(fldId)) {
                // fixed size for structure and image fields
                setColumnWidth(i, structureWidth);
            } else {// auto-size for all others or user specified value
                int widthInt = 0;
                // A missing table format, an absent width, or a width of zero or less all fall
                // through to autoSizeColumn; for example a configured width of 0 auto-sizes.
                if (tableFormat != null){
                    Optional<Integer> columnWidth = tableFormat.getColumnWidth(fldId);
                    if (columnWidth.isPresent()) {
                        widthInt = columnWidth.get();
                    }
                }
                if (widthInt > 0) {  // user defined explicitly
                    setColumnWidth(i, widthInt);
                } else { // else fit to data
                    autoSizeColumn(i);
                }
            }

        }
    }
    
    /**
     * Detects field type and calls specific write*() method.
     * Called while data writing.
     * @param value Field value (masked)
     * @param formattingValue Unmasked value (used in conditional formatting)
     * @param fldId Field ID
     * @param fields All supported field types in export
     * @param column Column index in output
     * @param row Row index in output
     * @throws Exception
     */
    private void writeValue(Object value, Object formattingValue, String fldId, Fields fields, int column, int row) throws Exception {
        // The order of checks matters because one field ID can sit in several Fields sets:
        // rendered structures come first, then image bytes, then conditional formatting, and only
        // then date, float, integer, text, text array and a toString fallback.
        if (value instanceof StructureInfo) {
            StructureInfo info = (StructureInfo) value;
            writeStructure(column, row, fields.structureFormat, structureWidth, structureHeight, fields.getStructureTextFormat(), info);
        } else if (fields.imageFields.keySet().contains(fldId) && value instanceof byte[]) {
            writeCell(column, row, (byte[]) value, fields.imageFields.get(fldId));
        } else {     
            ExportTableFormat.TextFormatInfo formatInfo = null;
            // When a conditional format applies it takes over the cell, and the type-specific
            // writers below are skipped; the number pattern and the URL and numeric flags are
            // passed along so the subclass can still format the value.
            if (tableFormat != null) {
                formatInfo = tableFormat.getTextFormatInfo(fldId, value, formattingValue);
            }
            if (formatInfo != null) {
                String formattingPattern = tableFormat.getNumberFormatPattern(fldId);
                boolean isUrl = fields.urlFields.contains(fldId);
                boolean isNumeric = fields.integerFields.contains(fldId) || fields.floatFields.contains(fldId);
                writeCell(column, row, value, formatInfo, formattingPattern, isUrl, isNumeric);
            } else if (fields.dateFields.contains(fldId) && value instanceof Date) {
                writeCell(column, row, (Date) value);
            } else if (fields.floatFields.contains(fldId) && value instanceof Number) {
                writeCell(column, row, ((Number) value).doubleValue());
            } else if (fields.integerFields.contains(fldId) && value instanceof Number) {
                writeCell(column, row, ((Number) value).intValue());
            } else if (fields.stringFields.contains(fldId)) {
                writeCell(column, row, value.toString(), fields.urlFields.contains(fldId));
            }  else if (fields.stringArrayFields.contains(fldId)) {
                // Text array fields must hold a String[]; any other type throws
                // ClassCastException, which writeCells counts as a failure. The elements go into
                // one multi-line cell with a newline separator.
                String s = convertStringArrayToMultiLineText((String[]) value, "\n");
                writeCell(column, row, s, fields.urlFields.contains(fldId));
            } else {
                writeCell(column, row, value.toString(), fields.urlFields.contains(fldId));
            }
        }
    }

    /**
     * Loops on table (rows-columns of transformed data).
     * Called for each data chunk at export.
     * @param transformedData
     * @param fields
     * @param feedback
     */
    private void writeCells(Table<Integer, String, Object> transformedData, Fields fields, DFFeedback feedback) {
        // records
        final int rowCount = transformedData.rowKeySet().size();
        // Row keys of the transformed table are read as 0..rowCount-1, so transform has to number
        // its rows consecutively from zero; each iteration fills one sheet row at rowIndex.
        for (int rIndex = 0; rIndex < rowCount; rIndex++) {
            // pairs: fieldname = column value
            Map<String, Object> row = transformedData.row(rIndex);
            
            // fields
            final int columnCount = fields.exportedFields.size();
            // Columns follow fields.exportedFields, not the table's columns, so unmasked
            // conditional-formatting fields loaded as extras are read but never written.
            for (int cIndex = 0; cIndex < columnCount; cIndex++) {
                String fieldId = fields.exportedFields.get(cIndex).getId();
                
                // get unmasked value for conditional formatting
                Optional<String> formattingField = tableFormat == null ? Optional.<String>absent() : tableFormat.getConditionalFormattingFieldId(fieldId);
                Map<Integer, Object> formattingColumn = !formattingField.isPresent() ? null : transformedData.column(formattingField.get());
                
                // masked value that may be a multi-line text
                Object value = row.get(fieldId);
                
                // get value type from fields
                if (value != null) {
                    Object formattingValue = formattingColumn == null ? null : formattingColumn.get(rIndex);
                    try {
                        writeValue(value, formattingValue, fieldId, fields, cIndex, rowIndex.get());                                               
                    } catch (Exception ex) {
                        feedback.addMessage(
                                DFFeedback.Type.INFO, 
                                NbBundle.getMessage(ExcelExporter.class, "ERROR_failedToExport", rowIndex, ex.getMessage()), 
                                ex);
                        failures.incrementAndGet();
                        LOG.log(Level.FINE, "Exception on excel export", ex);
                    }
                }
            }
            // Advanced once per transformed row even when every cell is null, so an empty record
            // still takes a sheet row.
            rowIndex.incrementAndGet();
        }
    }
    
    protected abstract void writeCell(int column, int row, int value) throws Exception;

    protected abstract void writeCell(int column, int row, double value) throws Exception;

    protected abstract void writeCell(int column, int row, Date value) throws Exception;

    protected abstract void writeCell(int column, int row, String value, boolean isUrl) throws Exception;
    
    protected abstract void writeCell(int column, int row, byte[] image, String format) throws Exception;
    
    /**
     * Conditional formatting fields
     * @param column
     * @param row
     * @param value
     * @param formatInfo
     * @param formattingPattern
     * @param isUrl
     * @param isNumeric
     * @throws Exception
     */
    protected abstract void writeCell(int column, int row, Object value, ExportTableFormat.TextFormatInfo formatInfo, String formattingPattern, boolean isUrl,  boolean isNumeric) throws Exception;
    
    /**
     * Pads headerGroupsAtRows with empty rows, and the target row with nulls, up to the requested
     * position before storing the label. Example: on an empty list, ("A", 2, 1) gives [[], [null,
     * null, "A"]]. A null group only pads.
     */
    private void setHeaderGroup(String group, int cIndex, int rIndex) {
        while(headerGroupsAtRows.size() <= rIndex) {
            headerGroupsAtRows.add(new ArrayList<String>());
        }
        
        List<String> row = headerGroupsAtRows.get(rIndex);
        while(row.size() <= cIndex) {
            row.add(null);
        }
        
        if(group != null) {
            row.set(cIndex,group);
        }
    }
    
    /**
     * Header write failures go to the platform error manager at informational level and do not
     * stop the export; isField chooses between a field header and a group label.
     */
    private void writeHeaderNoException(int column, int row, String value, ExportTableFormat.HeaderFormatInfo formatInfo, boolean isField) {
        try {
            if(isField) {
               writeHeader(column, row, value, formatInfo); 
            }
            else {
                writeHeaderGroup(column, row, value);
            }
        } catch (Exception ex) {
            Exceptions.attachMessage(ex, NbBundle.getMessage(ExcelExporter.class, "MSG_excelHeaderFailed"));
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, ex);
        }
    }
    
    /**
     * Writes one header row per group level, then a single row of field names, leaving rowIndex
     * just below the names where writeCells starts. Example: fields with groups [G1, G2], [G1] and
     * none give two group rows and then the name row, so data starts three rows lower.
     */
    protected void writeHeaders(List<? extends DFField> exportedFields) {

        // group header levels
        for(int cIndex = 0; cIndex < exportedFields.size(); cIndex++) {
            DFField field = exportedFields.get(cIndex);
            List<Comparable<?>> groups = DFFieldsUtils.getFieldGroups(field);
            if(!groups.isEmpty()) {
                for(int rIndex=0; rIndex<groups.size(); rIndex++) {
                    Object group = groups.get(rIndex);
                    // A null group level is written as the literal text <null> so the level still
                    // shows a label.
                    String groupStr = group != null ? group.toString() : "<null>";
                    setHeaderGroup(groupStr, cIndex, rIndex);
                }
            }
            else {
                // A field without groups puts null in its column on the group rows that already
                // exist; group rows added later by other fields get padded through setHeaderGroup.
                if(!headerGroupsAtRows.isEmpty()) {
                    for(int rIndex=0; rIndex<headerGroupsAtRows.size(); rIndex++) {
                        setHeaderGroup(null, cIndex, rIndex);
                    }
                }
            }
        }
        
        // Each group label is written in every column that carries it, and rowIndex moves down one
        // row per group level.
        for(List<String> row : headerGroupsAtRows) {
            
            for(int c=0; c<row.size(); c++) {
                String value = row.get(c);
                if(value != null) {
                   writeHeaderNoException(c, rowIndex.intValue(), value, null, false); 
                }
            }
            rowIndex.incrementAndGet();
        }
        
        
        // field headers
        for (int i = 0; i < exportedFields.size(); i++) {
            DFField field = exportedFields.get(i);
            
            // get user defined format from configuration.
            ExportTableFormat.HeaderFormatInfo headerFormat = null;
            // The header format is looked up per field ID and stays null when no table format is
            // configured.
            if (tableFormat != null) {
                headerFormat = tableFormat.getHeaderFormatInfo(field.getId());
            }
            // The header shows the field's display name, while formats are keyed by its ID.
            writeHeaderNoException(i, rowIndex.intValue(), field.getName(), headerFormat, true);
        }
        rowIndex.incrementAndGet();
    }
    
    protected abstract void writeHeader(int column, int row, String header, ExportTableFormat.HeaderFormatInfo formatInfo) throws Exception;
    
    protected abstract void writeHeaderGroup(int column, int row, String groupHeader) throws Exception;

    abstract void writeStructure(int column, int row, ExcelStructureFormat structureFormat, int width, int height, String textFormat, StructureInfo info) throws Exception;

    protected abstract void writeImage(int column, int row, byte[] image, ExcelStructureFormat format) throws Exception;

    protected abstract void writeWorkbook() throws IOException;
    
    /**
     * Returns user specified row height
     * @return Non-empty optional if user defined explicit row height
     */
    protected Optional<Integer> getRowHeight() {
        return rowHeight;
    }
    
    int getStructureWidth() {
        return structureWidth;
    }
    
    int getStructureHeight() {
        return structureHeight;
    }
    
    private static String getMessage(String key) {
        return NbBundle.getMessage(ExcelExporter.class, key);
    }
    
    private String getMessage(String key, Object param) {
        return NbBundle.getMessage(ExcelExporter.class, key, param);
    }

    @Override
    public String validate(ExportConfig config) {
        // Returns null when the configuration is acceptable, otherwise a localized message. The
        // format check runs first, and the record limit is checked only if the format passes. The
        // cast requires an ExcelConfig.
        ExcelConfig eConfig = (ExcelConfig)config;
        String msg = isFormatValid(eConfig);
        if(msg == null) {
            if(dataSource.getSize() > EXCEL_ROWS_LIMIT) {
                msg = NbBundle.getMessage(ExcelConfig.class, "MSG_excelTooManyRows", EXCEL_ROWS_LIMIT);
            }
        }
        return msg;            
    }
    
    /**
     * Returns true if JChem4Excel is installed on the computer and known by the system.
     * Can be used to disable/hide export to it.
     * Expensive windows registry is accessed.
     */
    public static boolean isJChem4ExcelInstalled() {
        // Keys are tried in JC4XL_KEYS order, and the first whose default value names an existing
        // file returns true; an empty value or a missing file moves on to the next key. The
        // finally block closes the registry handle on every path, including continue and return.
        for(String key: JC4XL_KEYS) {
            RegistryUtil util = Jacob.getInstance().getRegistryUtil();
            try {
                // HKEY_CLASSES_ROOT
                util.open(Integer.MIN_VALUE, key, false);
                // The empty name reads the key's default value.
                String dllFileName = util.getStringValue("");
                if(dllFileName == null || dllFileName.isEmpty()) {
                    continue;
                }
                File file = new File(dllFileName);
                if(!file.exists()) {
                    continue;
                }
                return true;
            } finally {
                util.close();
            }
        }
        return false;

    }
    
    /**
     * Returns null when valid. For formats other than JC4XL it builds a discarded exporter from
     * the same format string used for rendering, so bad size or option values surface as
     * IllegalArgumentException and become a user message; other exporter errors are rethrown
     * unchecked.
     */
    private String isFormatValid(ExcelConfig eConfig) {
        
        try {
            if(eConfig.getStructureFormat() != ExcelStructureFormat.JC4XL) {
                new MolExporter(
                    new ByteArrayOutputStream(),
                    ExcelPOIExporter.getFormatString(
                        eConfig.getStructureFormat(),
                        eConfig.getStructureSizeWidth(),
                        eConfig.getStructureSizeHeight(),
                        eConfig.getStructureTextFormat()
                    )
                );
            }
            return null;
        }
        catch(MolExportException ex) {
            throw new RuntimeException(ex);
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }
        catch(IllegalArgumentException ex) {
            return NbBundle.getMessage(ExcelExporter.class, "FORMAT_ERROR", ex.getLocalizedMessage());
        }
        
    }
    
    /**
     * Maps left, center and right, in any letter case, to integer codes for textAlign; null or any
     * other text gives -1.
     */
    private static int getHorizontalAlignConstant(String align) {
        int undefined = -1;
        if(align == null) {
            return undefined;
        }
        if(align.equalsIgnoreCase("left")) {
            return 0;
        }
        if(align.equalsIgnoreCase("right")) {
                return 2;
        }
        if(align.equalsIgnoreCase("center")) {
                return 1;
        }
        return undefined;
    }
    
    /**
     * Maps top, center and bottom, in any letter case, to integer codes for textVerticalAlign;
     * null or any other text gives -1. Example: "Top" gives 1.
     */
    private static int getVerticalAlignConstant(String align) {
        int undefined = -1;
        if(align == null) {
            return undefined;
        }
        if(align.equalsIgnoreCase("top")) {
            return 1;
        }
        if(align.equalsIgnoreCase("bottom")) {
            return 3;
        }
        if(align.equalsIgnoreCase("center")) {
                return 0;
        }
        return undefined;
    }
    
    @Override
    public void performExport(OutputStream outputStream, DFEnvironmentRO env, ExportConfig config) throws IOException {
        // Timing starts before the IDs are fetched, so the reported duration covers ID lookup,
        // header writing and all chunk work.
        long startTime = System.currentTimeMillis();
        
        DFFeedback feedback = env.getFeedback();
        ExcelConfig eConfig = (ExcelConfig) config;
        boolean repeatRows = eConfig.isRepeatRows();
        
        // Set before any chunk task is submitted, so the worker threads render structures at the
        // configured size.
        structureWidth = eConfig.getStructureSizeWidth();
        structureHeight = eConfig.getStructureSizeHeight();
        
        wrapHeaderText = eConfig.getWrapHeaderText() == null ? null : Boolean.valueOf(eConfig.getWrapHeaderText());
        headerRowHeight = eConfig.getHeaderRowHeight();
        textAlign = getHorizontalAlignConstant(eConfig.getAlign());
        textVerticalAlign = getVerticalAlignConstant(eConfig.getVAlign());

        String fontName = eConfig.getFontName();
        int fontSize = eConfig.getFontSize();
        // Example: name null and size 0 leaves textFont null, while any name with size 4 builds a
        // plain font of size 11.
        if(fontName == null && fontSize == 0) {
            textFont = null;
        }
        else {
            if(fontSize < 6) {
                fontSize = DEFAULT_FONT_SIZE;
            }
            textFont = new Font(fontName, Font.PLAIN, fontSize);
        }
        
        
        // user defined formats
        if (tableFormat != null) {
            // The table format may give an absent height; without a table format rowHeight keeps
            // its current value.
            rowHeight =  tableFormat.getRowHeight();
        }
        
        // Copied into a mutable list; its order fixes the column order for headers, cells and
        // widths.
        List<? extends DFField> exportedFields = Lists.newArrayList(getDFFieldsFromFieldRefs(config.getExportedFields()));
        Collection<? extends DFField> cfFields = getDFFieldsFromFieldIds(config.getConditionalFormattingFields());
                
        // Set data source fields
        // 1. exported fields, some of which may have been masked.
        // 2. conditional formatting fields (unmasked)
        //      some of them may be already included in exported fields
        List<? extends DFField> fieldsToLoad = Lists.newArrayList(Iterables.concat(exportedFields, cfFields));
        // The data source loads both exported and conditional-formatting fields, so each fetched
        // row carries the unmasked values writeCells looks up. Iterables.concat keeps a field
        // twice when it appears in both lists.
        dataSource.setExportedFields(fieldsToLoad);
        // All IDs are fetched up front; their count drives the row limit, the chunk size and the
        // progress range.
        List<? extends Comparable<?>> ids = dataSource.getIds(DFEnvironmentRO.DEV_NULL);

        int rows = ids.size();
        if (rows > MAX_ROW_COUNT) {
            String message = NbBundle.getMessage(ExcelExporter.class, "ERROR_maxRowsExceeded", rows,MAX_ROW_COUNT);
            feedback.addMessage(DFFeedback.Type.ERROR, message, null);
            throw new IOException(message);
        }
        
        
        DFSchema schema = dataSource.getDataTree() == null ? null : dataSource.getDataTree().getSchema();
        
        int available;
        // For a database schema, the worker count follows the pool connections not yet in use,
        // since each chunk task fetches its own data; other schemas assume 2.
        if(schema instanceof DBSchemaImpl) {
            DBSchemaImpl dBSchema = (DBSchemaImpl) schema;
            BaseDataSource ds = (BaseDataSource) dBSchema.getDatabasePlatform().getDataSource();
            // use only the currently free pool connections
            available = ds.getPoolSize() - ds.getNumActive();
        } else {
            available = 2;
        }

        int processors = Runtime.getRuntime().availableProcessors();
        // One slot is held back and at least one thread is used. Example: a pool of 10 with 4
        // active gives 6, and with 8 processors threads = min(6, 8) - 1 = 5. A non-database source
        // gives min(2, processors) - 1 = 1 on a multi-core machine, and an exhausted pool still
        // gives 1.
        int threads = Math.max(1, Math.min(available, processors) -1);
        ExecutorService execSrv = ThreadContext.contextAware(Executors.newFixedThreadPool(threads));
        
        try {
            // The order matters: writeHeaders needs the workbook and moves rowIndex past the
            // header rows, and cell formats are set before any data cell is written.
            initWorkbook(outputStream, dataSource);

            Fields fields = Fields.newFields(exportedFields, eConfig.getStructureFormat(), eConfig.getStructureTextFormat());

            writeHeaders(exportedFields);

            setCellFormat();
            
            // Chunking uses the thread count, not the processor count; see calcChunkSize for
            // worked numbers.
            int chunkSize = calcChunkSize(exportedFields, rows, threads);

            // fetch and convert are done in background threads
            List<Future<RelationalData>> convertedChunks = new ArrayList<>();
            // All chunks are submitted at once, so at most `threads` chunks run together and the
            // rest queue. Lists.partition makes the last chunk smaller when rows is not a multiple
            // of chunkSize.
            List<? extends List<? extends Comparable<?>>> chunks = Lists.partition(ids, chunkSize);
            for (List<? extends Comparable<?>> chunkIds : chunks) {
                Future<RelationalData> future = execSrv.submit(() -> fetchAndConvertChunk(chunkIds, fields));
                convertedChunks.add(future);
            }
            
            // The progress range is the record count, matching the single increment per non-null
            // record below.
            feedback.switchToDeterminate(rows);

            // ordered
            int progress = 0;
            // Futures are read in submission order, so sheet rows keep the ID order even when
            // chunks finish out of order. get blocks until that chunk is ready, and a task failure
            // surfaces here as an exception.
            for (Future<RelationalData> convertedFuture : convertedChunks) {
                RelationalData convertedChunkData = convertedFuture.get();
                
                // Records the chunk returns no row for are skipped and not counted in progress.
                for (Comparable<?> key : convertedChunkData.rowIds()) {
                    RelationalData.Row rowData = convertedChunkData.row(key);
                    
                    if (rowData != null) {
                        // One record can become several sheet rows through transform, with
                        // repeatRows passed on; progress still counts records, not sheet rows.
                        Table<Integer, String, Object> transformedData = transform(rowData, repeatRows);

                        // write to sheet
                        writeCells(transformedData, fields, feedback);

                        progress++;
                        sendProgress(progress, feedback, false);
                    }
                }
                
                // Cancellation is checked once per chunk, so the current chunk's rows are all
                // written first. After break, the remaining futures are not read, but column
                // widths, progress and summary messages are still produced.
                if (feedback.isCancelled()) {
                    feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_exportCancelled"), null);
                    LOG.info("Export cancelled");
                    break;
                }
            }
            
            // Widths are set after all data rows, so auto-sizing sees every written cell.
            setColumnWidths(exportedFields, fields);

            sendProgress(progress, feedback, true);

            // feedback
            long finishTime = System.currentTimeMillis();
            // Integer division truncates, so 1999 ms is reported as 1 second.
            long durationSeconds = (finishTime - startTime) / 1000;
            
            // The completion message reports the number of records written, not sheet rows.
            feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_exportCompleted", progress), null);
            if (failures.get() > 0) {
                feedback.addMessage(DFFeedback.Type.WARNING, getMessage("MSG_failures", failures), null);
            } else {
                feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_noFailures"), null);
            }
            feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_timeTaken", durationSeconds), null);
        } catch (Exception ex) {
            feedback.addMessage(DFFeedback.Type.ERROR, getMessage("MSG_excelExportFailed"), ex);
            throw new IOException(getMessage("MSG_excelExportFailed"), ex);            
        } finally {
            // shutdown accepts no new tasks but lets queued chunk tasks run to completion.
            // writeWorkbook runs after success, cancellation and failure alike, so the workbook is
            // written out in every case.
            execSrv.shutdown();
            writeWorkbook();
        }
    }
    
    // chunk size is bounded, with a smaller upper bound when structures are exported
    private int calcChunkSize(List<? extends DFField> exportedFields, int rows, int threads) {
        // Spreads rows evenly over the threads, then clamps. Example: 1000 rows on 3 threads gives
        // 333, capped to 200, or to 50 when a structure field is exported; 20 rows on 3 threads
        // gives 6, raised to 10. Zero rows also give 10, and partitioning then yields no chunks.
        int size = rows / threads;
        if (size < MIN_CHUNK_SIZE) {
            return MIN_CHUNK_SIZE;
        }
        int max = exportsStructure(exportedFields) ? 
                MAX_CHUNK_SIZE_WITH_STRUCTURE : 
                MAX_CHUNK_SIZE;
        return size > max ? max : size;
    }
    
    private boolean exportsStructure(List<? extends DFField> exportedFields) {
        // Returns true as soon as one exported field has a structure field type.
        for (DFField field : exportedFields) {
            if (DFFields.isStructure(field)) {
                return true;
            }
        }
        return false;
    }
    
    // asynchronously submitted
    private RelationalData fetchAndConvertChunk(List<? extends Comparable<?>> chunkIds, Fields fields) {
        // Runs on a worker thread, so fetching and structure rendering happen off the writing
        // thread, which only writes finished chunks.
        RelationalData chunkData = dataSource.getData(chunkIds, DFEnvironmentRO.DEV_NULL);
        return convertChunk(chunkData, fields);
    }

    /**
     * For RelationalData returned by data source transform each structure field value to a {@link StructureInfo}.
     */
    @VisibleForTesting
    RelationalData convertChunk(RelationalData chunkData, Fields fields) {
        // Every cell is mapped, but only structure fields are replaced while other values pass
        // through unchanged. Checked exceptions are wrapped unchecked, so one failing structure
        // fails its chunk and, through Future.get, the whole export, whereas cell-writing failures
        // are only counted.
        return chunkData.mapCells((RelationalData.Cell cell) -> {
            try {
                return fields.structureFields.contains(cell.fieldId()) ? 
                        convertStructure(cell.value(), fields) :
                        cell.value();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, chunkData.fieldIds());
    }
    
    private Object convertStructure(Object value, Fields fields) throws Exception {
        // Multi-valued cells keep their keys and entry order in a LinkedListMultimap; each
        // non-null value is rendered on its own and null values stay null.
        if (value instanceof Multimap<?, ?>) {
            @SuppressWarnings("unchecked")
            Multimap<Comparable<?>,Object> multiValue = (Multimap<Comparable<?>,Object>) value;
            LinkedListMultimap<Comparable<?>,Object> multimap = LinkedListMultimap.create(multiValue.size());
            for (Map.Entry<Comparable<?>, Object> mEntry : multiValue.entries()) {
                Object mValue = mEntry.getValue();
                
                Object mNewValue = mValue == null ? 
                        null :
                        convertValue(mValue, fields.structureFormat, fields.getStructureTextFormat(), structureWidth, structureHeight);
                
                multimap.put(mEntry.getKey(), mNewValue);
            }
            
            return multimap;
        } else {
            return convertValue(value, fields.structureFormat, fields.getStructureTextFormat(), structureWidth, structureHeight);
        }
    }
    
    @VisibleForTesting
    static final StructureInfo convertValue(Object value, ExcelStructureFormat excelStructureFormat, String structureTextFormat, int structureWidth, int structureHeight) throws Exception {
        // Multimaps have to be split up by convertStructure first; passing one fails fast with
        // IllegalArgumentException.
        Preconditions.checkArgument(!(value instanceof Multimap), "structure value cannot be complex data type Multimap");
        
        LOG.log(Level.FINE, "Structure rendering started");
        long ts = System.currentTimeMillis();
        
        String smiles = null;
        byte[] image = null;
        
        MarvinStructure struct = ExportUtils.convertToMarvinStructure(value);
        
        Molecule mol = struct.getNative();
        
        // JC4XL keeps only the molecule, so neither text nor image is produced and both stay null
        // in the StructureInfo.
        if (excelStructureFormat != ExcelStructureFormat.JC4XL) {
            if (!excelStructureFormat.isImage()) {
                // text format
                String formatPattern = Strings.nullToEmpty(structureTextFormat).trim();
                // Example: options " opts " are trimmed, giving the format name + ":opts"; null or
                // blank options give the bare format name.
                formatPattern = formatPattern.length() > 0 ?
                        excelStructureFormat.getName() + ":" + formatPattern :
                        excelStructureFormat.getName();

                // Every text format stores its output in the smiles slot, whichever text format is
                // chosen.
                smiles = MolExporter.exportToFormat(mol, formatPattern);
            } else {            
                // Use exporter widthxheight in pixels
                image = MolExporter.exportToBinFormat(
                    mol, 
                    ExcelPOIExporter.getFormatString(
                        excelStructureFormat,
                        structureWidth,
                        structureHeight, 
                        structureTextFormat));
            }
        }
        
        // The identity string tells molecule instances apart in fine-level logs without exporting
        // them.
        LOG.log(Level.FINE, "Structure rendering finished in {0} ms: {1}", new Object[]{System.currentTimeMillis() - ts, identityString(mol)});
        return new StructureInfo(mol, smiles, image);
    }
    
    private static String identityString(Object o) {
        // Builds the class name, "@" and the hex identity hash, so an overridden toString is never
        // called.
        return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

    /**
     * Per-type sets of field IDs, built once by newFields before any chunk is submitted and then
     * read by convertChunk on worker threads and by writeValue on the writing thread.
     */
    @VisibleForTesting
    final static class Fields {

        private final ImmutableSet<String> structureFields;
        private final ImmutableSet<String> integerFields;
        private final ImmutableSet<String> floatFields;
        private final ImmutableSet<String> dateFields;
        private final ImmutableSet<String> stringFields;
        private final ImmutableSet<String> stringArrayFields;
        private final ImmutableSet<String> urlFields;
        private final ImmutableMap<String, String> imageFields; // field ID to mimetype
        private final ExcelStructureFormat structureFormat;
        /**
         * The exported fields in column order; writeCells iterates it to place each value.
         */
        private final ImmutableList<? extends DFField> exportedFields;
        private final String structureTextFormat;

        @VisibleForTesting
        Fields(ExcelStructureFormat structureFormat, 
                String structureTextFormat, 
                ImmutableSet<String> structureFields, 
                ImmutableSet<String> integerFields, 
                ImmutableSet<String> floatFields, 
                ImmutableSet<String> dateFields, 
                ImmutableSet<String> stringFields, 
                ImmutableSet<String> stringArrayFields,
                ImmutableSet<String> urlFields, 
                ImmutableMap<String, String> imageFields, 
                ImmutableList<? extends DFField> exportedFields) {
            this.structureFormat = structureFormat;
            this.structureTextFormat = structureTextFormat;
            this.structureFields = structureFields;
            this.integerFields = integerFields;
            this.floatFields = floatFields;
            this.dateFields = dateFields;
            this.stringFields = stringFields;
            this.stringArrayFields = stringArrayFields;
            this.urlFields = urlFields;
            this.imageFields = imageFields;
            this.exportedFields = exportedFields;
        }

        /**
         * Classifies each field on its own, so one field can land in several sets, for example a
         * text field that is also a URL field is in both stringFields and urlFields; the check
         * order in writeValue then decides how it is written.
         */
        private static Fields newFields(List<? extends DFField> exportedFs, ExcelStructureFormat structureFormat, String structureTextFormat) {
            ImmutableSet.Builder<String> structureFields = ImmutableSet.builder();
            ImmutableSet.Builder<String> integerFields = ImmutableSet.builder();
            ImmutableSet.Builder<String> floatFields = ImmutableSet.builder();
            ImmutableSet.Builder<String> dateFields = ImmutableSet.builder();
            ImmutableSet.Builder<String> stringFields = ImmutableSet.builder();
            ImmutableSet.Builder<String> stringArrayFields = ImmutableSet.builder();
            ImmutableSet.Builder<String> urlFields = ImmutableSet.builder();
            ImmutableMap.Builder<String, String> imageFields = ImmutableMap.builder();
            ImmutableList<? extends DFField> exportedFields = ImmutableList.copyOf(exportedFs);

            for (DFField dFField : exportedFields) {
                // A field counts as structure either by its field type or by a structure mime
                // type.
                if (DFFields.isStructure(dFField) || ExportUtils.isStructureMimeType(dFField)) {
                    structureFields.add(dFField.getId());
                }
                if (DFFields.isFloat(dFField)) {
                    floatFields.add(dFField.getId());
                }
                if (DFFields.isInteger(dFField)) {
                    integerFields.add(dFField.getId());
                }
                if (DFFields.isDate(dFField)) {
                    dateFields.add(dFField.getId());
                }
                if (DFFields.isText(dFField)) {
                    stringFields.add(dFField.getId());
                }
                if (DFFields.isURL(dFField)) {
                    urlFields.add(dFField.getId());
                }

                if (DIFUtilities.findCapability(dFField, DFFieldTextArrayCapability.class) != null) {
                    stringArrayFields.add(dFField.getId());
                }
                
                String mimeType = DIFUtilities.findMimeType(dFField);
                // The mime type is kept so writeCell can be told the image format. If a field is
                // listed twice, the set builders merge it, but ImmutableMap.Builder.build throws
                // IllegalArgumentException for a repeated image field ID.
                if (WellKnownMimeTypeXAttributes.of(mimeType).isImage()) {
                    imageFields.put(dFField.getId(), mimeType);
                }
            }
            return new Fields(structureFormat, structureTextFormat, structureFields.build(), integerFields.build(),
                    floatFields.build(), dateFields.build(), stringFields.build(), stringArrayFields.build(), urlFields.build(), imageFields.build(), exportedFields);
        }

        String getStructureTextFormat() {
            return structureTextFormat;
        }
    }

    /**
     * Rendered form of one structure cell, made on worker threads by convertValue and passed to
     * writeStructure. Text formats fill smiles, image formats fill image, and JC4XL leaves both
     * null, so only the molecule is kept.
     */
    final static class StructureInfo {
        private final Molecule mol;
        private final String smiles;
        private final byte[] image;

        StructureInfo(Molecule mol, String smiles, byte[] image) {
            this.mol = mol;
            this.smiles = smiles;
            this.image = image;
        }

        byte[] getImage() {
            return image;
        }

        Molecule getMol() {
            return mol;
        }

        String getSmiles() {
            return smiles;
        }
    }
}
