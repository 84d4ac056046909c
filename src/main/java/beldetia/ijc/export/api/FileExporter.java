package beldetia.ijc.export.api;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.ExportTableFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Base class for exporting files.
 */
public abstract class FileExporter {

    public static final String FIELD_MIME_TYPE_PROPERTY_NAME = "FieldMimeTypeProperty";
    private static final Logger LOG = Logger.getLogger(FileExporter.class.getName());
    private static final String LAST_RESORT_STRUCTURE_FILE_FORMAT = "smiles:-H";
    /**
     * These instances are shared and are cloned before every use, because DateFormat keeps mutable
     * state. The default locale is read when the class is loaded.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT =
            DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static final DateFormat DEFAULT_DATETIME_FORMAT =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    
    /**
     * Data source for the exported data.
     */
    protected final ExportDataSource dataSource;
    
    /**
     * Specification/format of the export file.
     */
    protected ExportTableFormat tableFormat;
    
    /**
     * Cached on first use by getMasterVertex. Later changes to the data source's master vertex are
     * not seen.
     */
    private DFDataTree.Vertex masterVertex;
    
    /**
     * Constructor.
     * 
     * @param dataSource    a data source for the exported data, that provides information
     *        about the fields and the entity. Cannot be {@code null}.
     */
    public FileExporter(ExportDataSource dataSource) {
        Preconditions.checkNotNull(dataSource, "dataSource");
        this.dataSource = dataSource;
    }

    /**
     * Returns the list of DF fields corresponding to the specified
     * field references, using the exported fields of the data source.
     * 
     * @param fields    the field references
     * @return  the list of the corresponding {@code DFField} objects
     *   (references without a corresponding {@code DFField} object are skipped).
     *   The returned collection cannot be {@code null}.
     */
    public Collection<? extends DFField> getDFFieldsFromFieldRefs(
                                Collection<? extends FieldReference> fields) {
        List<DFField> result = Lists.newArrayList();
        for (FieldReference fieldRef : fields) {
            // Each lookup scans the exported fields linearly. Duplicate references give duplicate
            // entries in the result.
            DFField dfField = getDFField(fieldRef);
            if (dfField != null) {
                result.add(getDFField(fieldRef));
            }
        }
        return result;
    }
    
    /**
     * Returns the list of DF fields corresponding to the specified
     * field IDs, using the exported fields of the data source.
     * 
     * @param fields    the field IDs
     * @return  the list of the corresponding {@code DFField} objects
     *   (IDs without a corresponding {@code DFField} object are skipped).
     *   The returned collection cannot be {@code null}.
     */
    public Collection<? extends DFField> getDFFieldsFromFieldIds(
                                Collection<? extends String> fields) {
        List<DFField> result = Lists.newArrayList();
        for (String fieldId : fields) {
            DFField dfField = getDFField(fieldId);
            if (dfField != null) {
                result.add(getDFField(fieldId));
            }
        }
        return result;
    }

    /**
     * Implementation of the field search logic.
     * 
     * <p>Returns the field corresponding to the specified field
     * ID, using the exported fields of the data source.
     * 
     * @param fieldId    the ID of the field reference
     * @return  the corresponding {@code DFField} object;
     *   or {@code null} if no corresponding {@code DFField} object is found.
     */
    protected DFField getDFField(String fieldId) {
        for (DFField dfField : dataSource.getExportedFields()) {
            // The first field with a matching ID wins, and a null ID never matches.
            if (dfField.getId().equals(fieldId)) {
                return dfField;
            }
        }
        return null;
    }
    
    /**
     * Implementation of the field search logic.
     * 
     * <p>Returns the field corresponding to the specified field
     * reference, using the exported fields of the data source.
     * 
     * @param fieldRef    the field reference
     * @return  the corresponding {@code DFField} object;
     *   or {@code null} if no corresponding {@code DFField} object is found.
     */
    protected DFField getDFField(FieldReference fieldRef) {
        return getDFField(fieldRef.getFieldId());
    }
    
    /*
     * @param list      the input list
     * @param start     the index of the start of the sublist
     * @param length    number of items in the sublist
     * @return      the sublist, or null if start is beyond the end of the list
     */
    @SuppressWarnings("CollectionWithoutInitialCapacity")
    protected static <E> List<E> subList(List<E> list, int start, int length) {
        final int listSize = list.size();
        // A start at or past the end returns null rather than an empty list.
        if (start >= listSize) {
            return null;
        }
        // The length is clipped to the list end. For example, size 10, start 8 and length 5 give
        // the 2 items at 8 and 9. A start + length past the int range wraps negative and makes
        // subList throw.
        final int toIndex = Math.min(listSize, start + length);
        // The result is a view backed by the input list.
        return list.subList(start, toIndex);
    }
    
    /**
     * Reports the number of exported records to the feedback.
     * (Reporting is not needed all the time.)
     * 
     * @param c	number of the records exported until this moment
     * @param feedback  the {@code DFFeedback} object for the current job
     * @param forceSend {@code boolean} variable to indicate if all records has been processed and
     *                 the proggress can be set to 100%
     */
    protected void sendProgress(int c, DFFeedback feedback, boolean forceSend) {
        // Progress is reported for every record below 100, every 10th below 1000 and every 100th
        // after that, or whenever forceSend is set. For example, 250 is reported and 255 is not;
        // 1500 is reported and 1550 is not.
        if (forceSend || c < 100 
                || (c < 1000 && c % 10 == 0)
                || (c % 100 == 0)) {
            // progress messages:
            String s = NbBundle.getMessage(FileExporter.class, "MSG_rowsExported", Integer.valueOf(c));
            feedback.progress(c);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, s, null);
        }
    }
    
    /**
     * Formats the specified value according to the specified field type.
     * 
     * @param value         the value to format. Cannot be {@code null}.
     * @param fieldType     informative type of the field. Cannot be {@code null}.
     * @param useQuotationMarks {@code true} means that the value  will be protected by double quotation marks if necessary
     * @param singleLineFormat 
     * @param format string and date formatting
     *             
     * @return  the formatted value, as a string.
     */
    // TODO review CurrencyCapability, HTMLCapability, URICapability, XMLDocumentCapability
    protected String formatValue(Object value, DFFieldDataTypeCapability fieldType, 
            boolean useQuotationMarks, boolean singleLineFormat, String format) {
        try {
            if (fieldType instanceof DFFieldTextCapability) {
                if (useQuotationMarks) {
                    return '"'+value.toString()+'"';
                } else {
                    return value.toString();
                }

            } else if (fieldType instanceof DFFieldStructureCapability) {
                // String values are parsed as structures, and any other value must be a Structure,
                // or a ClassCastException is thrown.
                Molecule mol = (Molecule) (value instanceof String ? 
                    new MarvinStructure((String) value) : ((Structure) value))
                    .getNative();
                // convert structure to standard file format
                return MolExporter.exportToFormat(mol, 
                        format == null ? LAST_RESORT_STRUCTURE_FILE_FORMAT : format);

            } else if (fieldType instanceof DFFieldDateCapability) {
                // The value must be a Date, and the format string only selects between date and
                // date-time output.
                return formatDate((Date)value, format);

            } else if (fieldType instanceof DFFieldTextArrayCapability) {
                if (singleLineFormat)  {
                    // Guava's Joiner throws NullPointerException on a null array element.
                    return convertStringArrayToCommaSeparated((String[])value, useQuotationMarks);
                } else {
                    // Without a format, array items are separated by a single newline.
                    return convertStringArrayToMultiLineText((String[])value, 
                            format == null ? "\n" : format);
                }
                
            } else {
                // fallback to simple string conversion
                return value.toString();
            }
            
        } catch (ThreadDeath td) {

            // ThreadDeath is rethrown so that a stopped export thread really ends.
            throw td;
            
        } catch (IOException e) {

            // Only IOException from structure export is caught here. One bad structure then yields
            // "ERR" in its cell and does not stop the export; other exceptions still propagate.
            LOG.log(
                Level.INFO, 
                NbBundle.getMessage(
                    FileExporter.class, "MSG_cannotFormatValue", fieldType.getDataTypeName()), 
                e);
            return "ERR";
        }
    }
    
    /**
     * Formats a date to a given format.
     *
     * @param date to be formatted
     * @param format
     * @return date passed as a string argument
     */
    protected String formatDate(Date date, String format)
    {
        // Only the exact string "DateTime" selects date and time. Any other format, null included,
        // gives the date alone.
        final DateFormat dateFormat = "DateTime".equals(format) ? (DateFormat)DEFAULT_DATETIME_FORMAT.clone() 
            : (DateFormat)DEFAULT_DATE_FORMAT.clone();
        return dateFormat.format(date);
    }
    
    /**
     * Converts a string array to comma separated string 
     * Uses guava library to join values
     * 
     * @param arr
     * @param useQuotationMarks {@code true} means that the value  will be protected by double quotation marks if necessary
     * @return field a string array as a comma-sepa string 
     */
    public static String convertStringArrayToCommaSeparated(String[] arr, boolean useQuotationMarks) {
        // With quotation marks the whole joined string is wrapped once, not each item.
        final String joinedArr = Joiner.on(",").join(arr);
        return useQuotationMarks ? "\""+joinedArr+"\"" : joinedArr;
    }
    
    /**
     * Converts a string array to a multiline string. 
     * Uses guava library to join the values.
     * @param arr
     * @param lineEndChar    the character that will be used to separate rows, 
     *          it can be a multiple character sequence like a simple \n or \r\n
     * @return a string array as a multi-line string
     */
    public static String convertStringArrayToMultiLineText(String[] arr, String lineEndChar) {
        return Joiner.on(lineEndChar).join(arr);
    }
    
    /**
     * Finds field types for the given list of fields.
     *
     * @param fields list of DF fields
     * @return map with the field Ids and the types
     */
    protected Map<String, DFFieldDataTypeCapability> findFieldTypes(Collection<? extends DFField> fields) {
        Map<String, DFFieldDataTypeCapability> fieldTypes = new HashMap<>();
        for (DFField dFField : fields) {
            // Fields without a data type capability are left out of the map. For a repeated ID the
            // last field wins.
            DFFieldDataTypeCapability cap = DIFUtilities.findCapability(dFField, DFFieldDataTypeCapability.class);
            if (cap != null) {
                fieldTypes.put(dFField.getId(), cap);
            }
        }
        return fieldTypes;
    }

    
    /**
     * Collects all the Date Time type fieldIds
     * @param fieldTypes map of DFField.Ids and their types
     * @return set of DateTime fieldIDs
     */
    protected Set<String> findDateTimeFieldIds(Map<String, DFFieldDataTypeCapability> fieldTypes) {
        Set<String> dateTimeFieldIds = new HashSet<>();
        for (Map.Entry<String, DFFieldDataTypeCapability> entry : fieldTypes.entrySet()) {
            DFFieldDataTypeCapability cap = entry.getValue();
            if (cap instanceof DFFieldDateCapability) {
                // Only date fields flagged as date-time are collected; plain date fields are not.
                if (((DFFieldDateCapability)cap).isDateTime()) {
                    dateTimeFieldIds.add(entry.getKey());
                }
            }
        }
        return dateTimeFieldIds;
    }

    /**
     * Indicates whether this file exporter imp supports files are written 
     * for the given {@code DFEntity} entity.
     * The default implementation always returns {@code true}. Sub-classes
     * may override this method to indicate that they may only support
     * exporting data for some entities.
     * 
     * @param entity
     * @return {@code true}
     */
    public boolean supports(DFEntity entity) {
        return true;
    }
    
    /**
     * Indicates whether this file exporter can export the given 
     * {@code ExportDataSource} data source.
     * The default implementation always returns {@code true}.
     * Sub-classes may override this method to indicate that they only
     * support some kind of selected {@code ExportDataSource} sources.
     * 
     * @param dataSource
     * @return {@code true}
     */
    public boolean supports(ExportDataSource dataSource) {
        return true;
    }

    /**
     * Validates the supplied config.
     *
     * @param config configuration to validate
     * @return {@code null} when the config is valid, error message, otherwise.
     */
    public String validate(ExportConfig config) {
        return null;
    }

    /**
     * Exports data to the specified {@code OutputStream}, according to the
     * specified export configuration.
     * 
     * <p>Each sub-class of {@code FileExporter} class must implement this
     * method.
     * 
     * @param out    the {@code OutputStream} (=the file) to write to. 
     *          Cannot be {@code null}.
     * @param environment environment in which scripts will be run.
     * @param cfg            the export configuration. Cannot be {@code null}.
     * @throws IOException if the export operation fails.
     */
    public abstract void performExport(OutputStream out,
            DFEnvironmentRO environment,
            ExportConfig cfg)
            throws IOException;

    public void setTableFormat(ExportTableFormat tableFormat) {
        this.tableFormat = tableFormat;
    }
    
    /**
     * Transforms the input row data to an internal data format (Guava table).
     * This transformation achieves the implicit "merging" of child entity
     * records into the row items of parent entity records.
     * With this transformation, the result will be a set of simple scalar
     * field values (as Java objects) that can be written directly to
     * a file (spreadsheet, CSV or Text file).
     * 
     * @param rowData   the input row data,
     *      containing data for multiple entities in the data tree
     * @param repeatRows if we want the child rows to be duplicated 
     * @return  transformed data, so that each item in it is a simple
     *      value (Java object) to be written to a single cell in a file.
     */    
    protected final Table<Integer, String, Object> transform(
            RelationalData.Row rowData, boolean repeatRows) {
        // A new table is built for every input row. Row keys therefore restart at 0 for each
        // exported record.
        final Table<Integer, String, Object> transformedData 
                = HashBasedTable.create();
        transform(rowData, transformedData, getMasterVertex(), repeatRows);
        return transformedData;
    }
    
    /**
     * Returns the output tree vertex that represents the master entity of the
     * data tree.
     */
    private DFDataTree.Vertex getMasterVertex() {
        // A null master vertex is not cached and is asked for again on the next call.
        if (masterVertex == null) {
            masterVertex = dataSource.getMasterVertex();
        }
        return masterVertex;
    }
    
    /**
     * Transforms input row data to the export table format. This method
     * is invoked recursively, by applying a depth-first traversal of the data
     * tree. 
     * 
     * @param rowData   input row data
     * @param transformedData   table with transformed data
     * @param vertex    tree node of the entity corresponding to the input row data
     * @param repeatRows {@code true} if rows should be repeated in case of master-detail 
     * relation.
     */
    private void transform(RelationalData.Row rowData, 
            Table<Integer, String, Object> transformedData,
            DFDataTree.Vertex vertex, boolean repeatRows) {
        final DFEntity entity = vertex != null ?
                vertex.getEntity() : dataSource.getEntity();
        // The linked set keeps the response field order, so the table columns follow the entity's
        // own field order.
        final Set<String> entityFieldsIds = getEntityFieldsIds(entity,
                Sets.newLinkedHashSet(rowData.fieldIds()));
        transform(rowData, transformedData, vertex, entityFieldsIds, repeatRows);
        // A null vertex has no children, so only the data source entity is transformed.
        if (vertex != null) {
            final Collection<DFDataTree.Vertex> childVertices = getChildVertices(vertex);
            for (DFDataTree.Vertex childVertex : childVertices) {
                // going through the tree depth first
                transform(rowData, transformedData, childVertex, repeatRows);
            }
        }
    }
    
    /**
     * Returns the IDs of the fields which are present in the input row data,
     * and belong to a specific entity. 
     */
    private static Set<String> getEntityFieldsIds(DFEntity entity,
            Set<String> responseFieldsIds) {
        Set<String> result = Sets.newLinkedHashSet();
        // When the entity's id field is absent from the response, the entity is skipped, and so
        // are its fields.
        if (!responseFieldsIds.contains(entity.getIdField().getId())) {
            return result;
        }
        for (DFField entityField : entity.getFields().getItems()) {
            if (responseFieldsIds.contains(entityField.getId())) {
                result.add(entityField.getId());
            }
        }
        return result;
    }
    
    /**
     * Returns the data tree vertices which are children of the passed
     * vertex.
     */
    private static Collection<DFDataTree.Vertex> getChildVertices(DFDataTree.Vertex vertex) {
        // A linked set keeps the edge order and lists a destination reached by two edges only
        // once.
        Set<DFDataTree.Vertex> childVertices = Sets.newLinkedHashSet();
        List<DFDataTree.Edge> edges = vertex.getEdges();
        for (DFDataTree.Edge edge : edges) {
            childVertices.add(edge.getDestination());
        }
        return childVertices;
    }

    /*
     * Transforms data corresponding to a single entity (tree node)
     * to transformedData.
     * 
     * @param rowData   the input row data to transform
     * @param transformedData   cross-table where the transformed data is collected
     * @param vertex    vertex in the data tree corresponding to the entity
     * @param entityFieldsIds   IDs of the input fields corresponding to the entity
     * @param repeatRows if we want the child rows to be duplicated 
     */
    private static void transform(RelationalData.Row rowData, 
            Table<Integer, String, Object> transformedData,
            DFDataTree.Vertex vertex, Set<String> entityFieldsIds, boolean repeatRows) {
        if (entityFieldsIds.isEmpty()) {
            return;
        }
        // A vertex with no incoming edge, or no vertex at all, is written as master data. Any
        // other vertex is located through its parent's id field.
        if (vertex == null || vertex.getIncomingEdge() == null) { 
            transformMasterData(rowData, transformedData, entityFieldsIds);
        } else {
            // Child rows are matched by the value of the parent entity's id field, which must
            // already be in the table. This is why parents are transformed before their children.
            final String parentFieldId = vertex.getIncomingEdge()
                    .getOrigin().getEntity().getIdField().getId();
            transformChildData(rowData, transformedData, entityFieldsIds, 
                    parentFieldId, repeatRows);
        }
    }

    private static void transformMasterData(RelationalData.Row rowData,
            Table<Integer, String, Object> transformedData,
            Set<String> entityFieldsIds) {
        // On the fresh table built by transform the master vertex is handled first, so master
        // fields land in row 0.
        final int rowKey = getMaxRowKey(transformedData);
        for (String fieldId : entityFieldsIds) {
            Object value = rowData.value(fieldId);
            dataPut(transformedData, rowKey, fieldId, value);
        }
    }
    
    /*
     * Transforms one field which represents child records to transformedData.
     * In the input data, the many-to-one relationship is represented by a field
     * which has a multimap  type.
     */
    private static void transformChildData(RelationalData.Row rowData,
            Table<Integer, String, Object> transformedData,
            Set<String> entityFieldsIds, String parentFieldId, boolean repeatRows) {
        for (String fieldId : entityFieldsIds) {
            Object o = rowData.value(fieldId);
            // A multimap value carries several child values per parent id. Each value gets its own
            // row offset from the parent's first row.
            if (o instanceof Multimap<?, ?>) {
                @SuppressWarnings("unchecked")
                final Multimap<Comparable<?>, Object> valueMultimap =
                        (Multimap<Comparable<?>, Object>) o;
                for (Comparable<?> parentId : valueMultimap.keySet()) {
                    Collection<Object> values = valueMultimap.get(parentId);
                    // The offset restarts at 0 for every parent id, so the first child value
                    // shares the parent's row.
                    int rowOffset = 0;
                    for (Object value : values) {
                        dataInsert(transformedData, fieldId, value,
                                parentFieldId, parentId, rowOffset, repeatRows);
                        rowOffset++;
                    }
                }
            } else {
                // A scalar value is matched to the parent whose id this row carries.
                Object parentId = rowData.value(parentFieldId);
                // update all rows if we want repetitive rows
                // or update only the first occurrence of the parent record
                if (repeatRows) {
                    for (int rowKey : getRowKeysForField(transformedData,
                            parentId, parentFieldId)) {
                        dataPut(transformedData, rowKey, fieldId, o);
                    }
                } else {
                    // Without repeatRows only the first row of the parent gets the value. The
                    // other rows of that parent keep no cell for this field.
                    int rowKey = getRowKeysForField(transformedData,
                            parentId, parentFieldId).get(0);
                    dataPut(transformedData, rowKey, fieldId, o);
                }
            }
        }
    }
    
    /*
     * Puts an observation into the position [rowKey, fieldId].
     * If the value is null, then any other value is removed from this position.
     * 
     * @param transformedData 
     * @param rowKey
     * @param fieldId
     * @param value 
     */
    private static void dataPut(
            Table<Integer, String, Object> transformedData, 
            int rowKey, String fieldId, Object value) {
        if (value != null) {
            transformedData.put(rowKey, fieldId, value);
        } else { // value == null
            transformedData.remove(rowKey, fieldId);
        }
    }
    
    /*
     * Inserts a record into the table, at a given offset from the record
     * which has the given parentFieldId with the parent ID.
     * 
     * @param transformedData
     * @param fieldId
     * @param value
     * @param parentFieldId
     * @param parentId
     * @param rowOffset 
     * @param repeatRows if we want the child rows to be duplicated 
     */
    private static void dataInsert(
            Table<Integer, String, Object> transformedData, 
            String fieldId, Object value, 
            String parentFieldId, Comparable<?> parentId,
            int rowOffset, boolean repeatRows) {
        // The scan assumes row keys run from 0 to rowCount-1 without gaps. Only the first row
        // holding parentId is used as the anchor.
        final Map<Integer, Map<String, Object>> rowMap = transformedData.rowMap();
        final int rowCount = transformedData.rowKeySet().size();
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> row = rowMap.get(i);
            Comparable<?> parentIdTable = (Comparable<?>) row.get(parentFieldId);
            if (parentId.equals(parentIdTable)) {
                // Example: rows 0 {id=1} and 1 {id=2}, with child values a and b for parent 1.
                // Offset 0 puts a into row 0. Offset 1 targets row 1, which belongs to parent 2,
                // so that row is shifted down to row 2 and b goes into the freed row 1.
                int targetRowId = i + rowOffset;
                if (rowOffset > 0) {
                    Map<String, Object> targetRow = rowMap.get(targetRowId);
                    if (targetRow != null) {
                        parentIdTable = (Comparable<?>) targetRow.get(parentFieldId);
                        // Shifting happens only when the target row already belongs to another
                        // parent. A target row of the same parent is reused, so other child fields
                        // of that parent line up on the same offsets.
                        if (parentIdTable != null && !parentIdTable.equals(parentId)) {
                            // record on the position i+rowOffset belongs to other entity,
                            // shift the records below
                            dataShift(transformedData, targetRowId);
                        }
                    }
                    // if not repeat rows, don't prefill with the previous rows, insert null
                    if (repeatRows) {
                        // With repeatRows the new row first gets a copy of the previous row, so
                        // every child row carries its parent's values. Without it, the row holds
                        // only the child value.
                        dataPrefill(transformedData, targetRowId, fieldId);
                    }
                }
                // A null value removes the cell instead of storing it, because dataPut never
                // stores null.
                dataPut(transformedData, targetRowId, fieldId, value);
                break;
            }
        }
    }
    
    /*
     * Fills the row with the index targetRowId with the values of the
     * previous row. The parent field must have the same value, so this 
     * is to avoid empty parent records which are illegal.
     * 
     * @param transformedData 
     * @param targetRowId
     * @param fieldId
     */
    private static void dataPrefill(
            Table<Integer, String, Object> transformedData,
            int targetRowId, String fieldId) {
        // Row 0 has no previous row, so nothing is prefilled there.
        if (targetRowId > 0) {
            Map<String, Object> previousRow = transformedData.row(targetRowId - 1);
            Map<String, Object> currentRow = transformedData.row(targetRowId);
            // An empty target row is the one freed by dataShift, and it gets the whole previous
            // row. Otherwise only the given field is taken from the previous row.
            if (currentRow.isEmpty()) { // regular case
                for (String column : previousRow.keySet()) {
                    dataPut(transformedData, targetRowId, column, 
                            previousRow.get(column));
                }
            } else { // in this case must be a single field - most wrong case
                dataPut(transformedData, targetRowId, fieldId, 
                            previousRow.get(fieldId));
            }
        }
    }
    
    /*
     * Shifts all the records one row down, starting at fromRowKey.
     * For this, a new empty row is created at the end of the table,
     * then the records are moved one by one, starting from the end.
     * 
     * @param transformedData
     * @param fromRowKey 
     */
    private static void dataShift(
            Table<Integer, String, Object> transformedData, int fromRowKey) {
        final int rowCount = transformedData.rowKeySet().size();
        // The column keys are copied first because removing the last value of a column also drops
        // it from the live columnKeySet view.
        final Set<String> columns = ImmutableSet.copyOf(transformedData.columnKeySet());
        // copy from rowCount down to fromRowKey+1
        for (int i = rowCount; i > fromRowKey; i--) { 
            for (String column : columns) {
                // Rows move from the end upward, so no value is overwritten before it has moved.
                // Afterwards row fromRowKey is empty.
                Object value = transformedData.remove(i - 1, column);
                if (value != null) {
                    transformedData.put(i, column, value);
                }
            }
        }
    }
    
    /*
     * @param transformedData
     * @return     maximum row ID in transformedData
     */
    private static int getMaxRowKey(Table<Integer, String, Object> transformedData) {
        Set<Integer> rowKeys = transformedData.rowKeySet();
        if (!rowKeys.isEmpty()) {
            return Collections.max(rowKeys);
        } else {
            return 0;
        }
    }

    /*
     * @param transformedData
     * @param id
     * @param fieldId
     * @return  list of row keys for the row containing the value {@code id}
     *      for the record with offset 0 for the field {@code fieldId}
     */
    private static List<Integer> getRowKeysForField(
            Table<Integer, String, Object> transformedData,
            Object id, String fieldId) {
        List<Integer> result = Lists.newArrayList();
        // A null parent id always maps to row 0 and skips the search.
        if (id == null) {
            result.add(0);
            return result;
        }
        Map<Integer, Object> column = transformedData.column(fieldId);
        // The scan starts from the highest row and skips empty cells. It stops at the first
        // different non-null value, so only the last block of rows holding id is found. Example:
        // column values 1, 2, 2 with id 2 give rows 1 and 2. Column values 2, 3 with id 2 give
        // nothing.
        for (int i = getMaxRowKey(transformedData); i >= 0; i--) {
            Object value = column.get(i);
            if (value != null) {
                if (value.equals(id)) { // this is the parent record
                    result.add(i);
                } else {
                    // it is one of the child records
                    // no corresponding record found, because we ascend to
                    // the beginning of the parent record before getting here
                    break;
                }
            }
        }
        // When no matching row is found, an IllegalStateException is thrown rather than an empty
        // list being returned.
        Preconditions.checkState(!result.isEmpty(),
                "No row key found for fieldId " + fieldId + " with value " + id);
        // The rows were collected bottom-up, so they are reversed to ascending order. Callers that
        // take get(0) receive the first row of the parent.
        return Lists.reverse(result);
    }
}
