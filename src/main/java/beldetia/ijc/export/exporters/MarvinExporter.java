/*
 * Writes the records of an export data source as molecule records through MolExporter, with the
 * other exported fields attached to each molecule as named properties. performExport builds the
 * exporter options from the config, fetches all ids, and loads their data in chunks of CHUNK_SIZE.
 * Each row is expanded by transform into one or more rows, and each expanded row becomes one
 * molecule: either the named structure field or an empty Molecule. Progress, cancellation,
 * per-record write failures and a final summary go to the environment's feedback. normalizeName
 * turns spaced field names into camel case, and a name set shared across one record keeps the
 * names unique.
 */
package beldetia.ijc.export.exporters;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.ijc.export.api.ExportDataSource;
import beldetia.ijc.export.api.FileExporter;
import beldetia.struc.Molecule;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.ExportTableFormat;
import com.beldetia.ijc.export.api.config.FieldFormat;
import com.beldetia.ijc.export.api.config.MarvinConfig;
import com.google.common.base.Splitter;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.friend.security.AccessControls;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class MarvinExporter extends FileExporter {

    private static final Logger LOG = Logger.getLogger(MarvinExporter.class.getName());
    /**
     * Number of ids whose data is requested from the data source in a single getData call.
     */
    private static final int CHUNK_SIZE = 200;

    public static final String RDF_FORMAT = "rdf";

    public MarvinExporter(ExportDataSource dataSource) {
        super(dataSource);
    }

    /**
     * Escapes double quotes and newlines so a value can sit inside the quoted, source-like FINE
     * log lines below. A null argument returns null, which string concatenation then prints as
     * "null".
     */
    private String encodeLogString(Object obj) {
        if (obj != null) {
            String str = obj.toString().replace("\"", "\\\"");
            return str.replace("\n", "\\n");
        } else {
            return null;
        }
    }

    /**
     * Revert the names of all fields such
     *
     * + any space separated "word" after the first one starts with capital letter
     * + all space is removed
     *
     * -- example --
     *
     * INPUT:
     * mol weight
     *
     * OUTPUT:
     * molWeight
     *
     * @param name The name of the field.
     * @param existingNames Already existing names, to prevent naming two columns with the same name.
     * In case of name match, a number is appended to the name until a unique name is generated.
     * The new unique name will be added to this set as well.
     * @return the modified name.
     *
     */
    static String normalizeName(String name, Set<String> existingNames) {
        StringBuilder newName = new StringBuilder();

        // Splitting on single spaces with trimResults yields empty parts for runs of spaces, and
        // these append nothing. For example, "mol  weight" splits into "mol", "" and "weight",
        // giving "molWeight".
        for (String subName : Splitter.on(" ").trimResults().split(name)) {
            // The first non-empty part keeps its case because the builder is still empty. A
            // leading space therefore does not capitalise anything: " mol weight" gives
            // "molWeight".
            if (newName.length() > 0 && subName.length() > 0) {
                newName.append(Character.toUpperCase(subName.charAt(0)));
                newName.append(subName.substring(1));
            } else {
                newName.append(subName);
            }
        }

        String retName = newName.toString();

        String updatedName = retName;
        // Each suffix is appended to the base name, not to the previous candidate. With existing
        // {"a", "a1"} the candidates are "a1" and then "a2".
        for (int i = 1; i< 10000 && existingNames.contains(updatedName); i++) {
            updatedName = retName + i;
        }

        // Recording the result makes a later call with the same base name in this set receive a
        // numeric suffix.
        existingNames.add(updatedName);

        return updatedName;
    }

    @Override
    public void performExport(OutputStream outputStream, DFEnvironmentRO env, ExportConfig config) throws IOException {
        // Any config type other than MarvinConfig fails here with ClassCastException.
        MarvinConfig mConfig = (MarvinConfig)config;


        Collection<? extends DFField> exportedFields = getDFFieldsFromFieldRefs(config.getExportedFields());

        FieldFormat fieldFormat = mConfig.getNamedField();

        if (fieldFormat == null) {
            throw new IllegalStateException(NbBundle.getMessage(MarvinExporter.class, "ERROR_fieldMustBeSpecified"));
        }


        // Options are the param string alone, or the param string and the field's options joined
        // by a colon; for example "sdf" and "-a" give "sdf:-a".
        String paramString = mConfig.getParamString();
        String options;
        if (fieldFormat.getOptions() == null) {
            options = paramString;
        } else {
            options = paramString + ":" + fieldFormat.getOptions();
        }

        MolExporter exporter;
        // With no charset, null is passed as the encoding argument; otherwise the charset's name
        // is passed. Each branch logs the equivalent constructor call.
        if (mConfig.getCharset() == null) {
            exporter = new MolExporter(outputStream, options, mConfig.isOsLineEndChar(), null, null);
            LOG.fine("MolExporter exporter = new MolExporter(outputStream,\""+encodeLogString(options)+"\", "+ mConfig.isOsLineEndChar()+", null, null);");
        } else {
            exporter = new MolExporter(outputStream, options,  mConfig.isOsLineEndChar(), null, mConfig.getCharset().name());
            LOG.fine("MolExporter exporter = new MolExporter(outputStream, \""+encodeLogString(options)+"\", "+mConfig.isOsLineEndChar()+", null,\""+mConfig.getCharset().name()+"\");");
        }
        long startTime = System.currentTimeMillis();

        // The structure field is optional. Without it, every record is written with an empty
        // molecule carrying only properties.
        FieldReference structureField = fieldFormat.getField();
        String structureFieldId = null;
        if (structureField != null) {
            structureFieldId = structureField.getFieldId();
        }

        // The structure field is placed first so that its value is loaded along with the exported
        // fields. If it is also among the exported fields, it appears twice in this list.
        List<DFField> allFields = new ArrayList<DFField>();
        if (structureFieldId != null) {
            allFields.add(getDFField(structureFieldId));
        }

        allFields.addAll(exportedFields);

        // The fields to load are set on the data source before any ids or chunk data are requested
        // from it.
        dataSource.setExportedFields(allFields);

        List<? extends Comparable<?>> ids = dataSource.getIds(DFEnvironmentRO.DEV_NULL);

        // Field capabilities are keyed by field id. The date-time subset later decides between the
        // "DateTime" and "Date" formats.
        Map<String, DFFieldDataTypeCapability> fTypes = findFieldTypes(exportedFields);
        Set<String> dateTimeFields = findDateTimeFieldIds(fTypes);
        Map<Class, String> fieldFormats = new HashMap<Class, String>();

        /**
         * For some code simplification we need to transform array of string (used for multi-line text)
         * to be simple string (like single line text).
         */
        fieldFormats.put(String[].class, "\n");

        // The finally block closes the exporter whether the loop ends normally, by cancellation or
        // by an exception.
        try {
            int rows = ids.size();
            int rowNumber = 0;
            int start = 0;
            int failures = 0;
            int successes = 0;
            env.getFeedback().switchToDeterminate(rows);
            boolean cancelled = false;
            while (!cancelled) {
                // Takes up to CHUNK_SIZE ids from position start; a null result means the ids are
                // used up and ends the loop.
                List<? extends Comparable<?>> chunk = subList(ids, start, CHUNK_SIZE);
                if (chunk == null) {
                    break;
                }
                // The logged upper bound assumes a full chunk, so for a final short chunk it
                // exceeds the last real index.
                LOG.log(Level.FINE, "Read ids {0} - {1}", new Object[]{start, start + CHUNK_SIZE - 1});
                start += CHUNK_SIZE;
                RelationalData chunkData = dataSource.getData(chunk, DFEnvironmentRO.DEV_NULL);
                for (Iterator<? extends Comparable<?>> it = chunk.iterator(); it.hasNext(); ) {
                    // The counter advances before the cancellation check and the missing-row skip,
                    // so it counts ids visited. That count is what progress and error messages
                    // report.
                    rowNumber++;
                    // Cancellation is checked once per id. Setting cancelled also stops the outer
                    // while loop, not just this for loop.
                    if (env.getFeedback().isCancelled()) {
                        env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(MarvinExporter.class, "MSG_exportCancelled"), null);
                        LOG.info("Export cancelled");
                        cancelled = true;
                        break;
                    }
                    Comparable<?> key = it.next();
                    RelationalData.Row rowData = chunkData.row(key);
                    // Ids with no data are skipped silently: no record is written, nothing is
                    // counted as success or failure, and no progress is sent.
                    if (rowData == null) {
                        continue;
                    }
                    
                    // Rows are read by index 0 through count-1, so the table's row keys are
                    // expected to run consecutively from 0. Each expanded row is written as its
                    // own molecule record.
                    Table<Integer, String, Object> transformedData = transform(rowData, true);
                    int transformedRowCount = transformedData.rowKeySet().size();

                    for (int transformedRowIndex = 0; transformedRowIndex < transformedRowCount; transformedRowIndex++) {
                        Map<String, Object> row = transformedData.row(transformedRowIndex);

                        // A String structure value is wrapped in a MarvinStructure. A missing
                        // value, or any value that is not a MarvinStructure after this step, leads
                        // to an empty Molecule.
                        Object maybeStruct = structureFieldId == null ? null : row.get(structureFieldId);
                        LOG.fine("Molecule mol;");
                        if (maybeStruct instanceof String) {
                            maybeStruct = new MarvinStructure((String)maybeStruct);
                        }

                        Molecule mol;
                        if (maybeStruct instanceof MarvinStructure) {
                            MarvinStructure molStructure = (MarvinStructure)maybeStruct;
                            mol = molStructure.getNative();
                            LOG.fine("mol = readMol();");
                            LOG.fine("mol.clearProperties();");
                            // Existing properties are cleared so that the record carries only the
                            // properties set below.
                            mol.clearProperties();
                            // 2D coordinates are generated only when the option is on and the
                            // molecule has dimension 0; molecules that already have coordinates
                            // are left unchanged.
                            if (mConfig.isGenerate2D()) {
                                if (mol.getDim() == 0) {
                                    LOG.fine("mol.clean(2, null);");
                                    Cleaner.clean(mol, 2, null);
                                }
                            }
                        } else {
                            // no struct, no molfile
                            mol = new Molecule();
                            LOG.fine("mol = new Molecule();");
                        }
                        // Fields whose entity differs from the root entity of the data tree get an
                        // entity-name prefix below. With no data tree, no prefix is added.
                        DFDataTree dataTree = dataSource.getDataTree();
                        DFEntity rootEntity = null;
                        if (dataTree != null) {
                            rootEntity = dataTree.getRootVertex().getEntity();
                        }

                        /**
                         * This is for tracking plain field naming (removing space from capitals).
                         */
                        Set<String> existingNames = new HashSet<>();
                        // The format is read from the exporter case-insensitively. For example, an
                        // Integer key 42 produces the property value "MI42".
                        boolean rdf = "rdf".equalsIgnoreCase(exporter.getFormat());
                        if (rdf && key instanceof Integer) {
                            // registration number for the rdf record header
                            mol.setProperty("$REGNO", "MI" + key);
                        }
                        // The named structure field is skipped, and fields whose value is null are
                        // not set on the molecule at all.
                        for (DFField field : exportedFields) {
                            String fldId = field.getId();
                            if (structureFieldId != null && fldId.equals(structureFieldId)) {
                                continue; // the structure field is exported as the molecule itself
                            }
                            Object val = row.get(fldId);
                            if (val != null) {
                                Object fval = null;
                                // In rdf output, other structure-typed fields are parsed into a
                                // molecule and attached as a property object. If parsing fails or
                                // the value is not a String, fval stays null and the record is
                                // still written.
                                if (rdf && ExportUtils.isStructureMimeType(field)) {
                                    // connect second structure

                                    if (val instanceof String) {
                                        try {
                                            fval = MolImporter.importMol((String) val);
                                            LOG.fine("fval = MolImporter.importMol(\"" + encodeLogString(val) + "\");");
                                        } catch (MolFormatException mfe) {
                                            String msg = NbBundle
                                                    .getMessage(MarvinExporter.class, "MarvinExporter.msg.invalidSecondStructure", val, key, field.getName());
                                            env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, mfe);
                                            LOG.log(Level.INFO, mfe.getMessage(), mfe);
                                            LOG.fine("//" + msg);
                                        }
                                    } else {
                                        String msg = NbBundle.getMessage(MarvinExporter.class, "MarvinExporter.msg.notString", key, field.getName());
                                        env.getFeedback().addMessage(DFFeedback.Type.INFO, msg, null);
                                        LOG.log(Level.INFO, msg);
                                        LOG.fine("//" + msg);
                                    }
                                } else {
                                    // Text from the inherited table format, when present and
                                    // non-null, takes precedence over the generic formatting
                                    // below.
                                    if (tableFormat != null) {
                                        ExportTableFormat.TextFormatInfo formatInfo = tableFormat.getTextFormatInfo(fldId, val, null);
                                        if (formatInfo != null) {
                                            fval = formatInfo.getValueAsText();
                                        }
                                    }
                                    // Date fields use "DateTime" or "Date" according to the
                                    // date-time set. Other fields use the format mapped for their
                                    // field class; only String[] is mapped, to a newline, and
                                    // every other class gets null.
                                    if (fval == null) {
                                        DFFieldDataTypeCapability cap = fTypes.get(fldId);
                                        String format;
                                        if (cap instanceof DFFieldDateCapability) {
                                            format = dateTimeFields.contains(fldId) ? "DateTime" : "Date";
                                        } else {
                                            format = fieldFormats.get(field.getFieldClass());
                                        }
                                        fval = formatValue(val, cap, false, false, format);
                                    }
                                    LOG.fine("fval = \"" + encodeLogString(fval) + "\";");
                                }

                                // For example, field "weight" of a non-root entity "Batch" is
                                // named "Batch.weight". With space removal on, "mol weight"
                                // becomes "molWeight".
                                String name = field.getName();
                                if (rootEntity != null) {
                                    if (field.getEntity() != rootEntity) {
                                        name = field.getEntity().getName() + "." + name;
                                    }
                                }
                                if (mConfig.isRemoveSpaceFromColumn()) {
                                    name = normalizeName(name, existingNames);
                                }

                                // String values go through setProperty; anything else, including
                                // parsed second structures and null, goes through
                                // setPropertyObject.
                                if (fval instanceof String) {
                                    mol.setProperty(name, (String) fval);
                                    LOG.fine("mol.setProperty(\"" + encodeLogString(name) + "\", (String) fval);");
                                } else {
                                    mol.setPropertyObject(name, fval);
                                    LOG.fine("mol.setPropertyObject(\"" + encodeLogString(name) + "\", fval);");
                                }
                            }
                        }
                        // A failed write is reported with the current id count and counted as a
                        // failure, and the export continues with the next row.
                        try {
                            exporter.write(mol);
                            LOG.fine("exporter.write(mol);");
                        } catch (IOException ioe) {
                            env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(MarvinExporter.class, "ERROR_failedToExport", rowNumber, ioe.getMessage()), ioe);
                            failures++;
                        }
                    }
                    sendProgress(rowNumber, env.getFeedback(), false);
                    // Successes count ids that had data, regardless of whether any of their writes
                    // failed.
                    successes++;
                }
            }
            // Final progress update for the last id visited, passing true.
            sendProgress(rowNumber, env.getFeedback(), true);
            long finishTime = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 2999 ms is reported as 2.
            long duration = (finishTime - startTime) / 1000;
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(MarvinExporter.class, "MSG_exportCompleted", successes), null);
            if (failures > 0) {
                env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(MarvinExporter.class, "MSG_failures", failures), null);
            } else {
                env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(MarvinExporter.class, "MSG_noFailures"), null);
            }
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(MarvinExporter.class, "MSG_timeTaken", duration), null);
        } finally {
            exporter.close();
            LOG.fine("exporter.close();");
        }
    }

    @Override
    public boolean supports(DFEntity entity) {
        // Without structure-export permission on the entity, it is rejected even if it has
        // structure fields.
        if (!AccessControls.canExportStructures(entity)) {
            return false;
        }
        // The entity is supported if any of its fields is a structure field.
        for (DFField field : entity.getFields().getItems()) {
            if (DFFields.isStructure(field)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supports(ExportDataSource dataSource) {
        // Same rule as for an entity, but it checks only the fields selected for export.
        if (!AccessControls.canExportStructures(dataSource.getEntity())) {
            return false;
        }
        for (DFField field : dataSource.getExportedFields()) {
            if (DFFields.isStructure(field)) {
                return true;
            }
        }
        return false;
    }
}
