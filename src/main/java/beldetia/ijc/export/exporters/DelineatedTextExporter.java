/*
 * Writes the data source's rows as delimited text, one line per transformed sub-row, through an
 * opencsv writer. performExport first hands the configured fields to the data source and reads all
 * ids once. It then asks getData for CHUNK_SIZE ids at a time and turns each id's row into lines.
 * Each cell takes its text from tableFormat when that yields format info, and from formatValue
 * otherwise. Progress and cancellation are checked once per id, and summary messages follow the
 * loop.
 */
package beldetia.ijc.export.exporters;

import beldetia.ijc.export.api.ExportDataSource;
import beldetia.ijc.export.api.FileExporter;

import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.export.api.config.DelineatedTextConfig;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.ExportTableFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFField;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class DelineatedTextExporter extends FileExporter {

    private static final Logger LOGGER = Logger.getLogger(DelineatedTextExporter.class.getName());

    /**
     * Maximum ids passed to one getData call; the log message for the chunk starting at pos 200
     * reads "200 - 399" whatever the real chunk length.
     */
    private static final int CHUNK_SIZE = 200;

    public DelineatedTextExporter(final ExportDataSource dataSource) {
        super(dataSource);
    }

    @Override
    @SuppressWarnings({"UseOfObsoleteCollectionType", "deprecation"})
    public void performExport(final OutputStream outputStream, final DFEnvironmentRO env, final ExportConfig config) throws IOException {

        final long startTime = System.currentTimeMillis();

        final DelineatedTextConfig dConfig = (DelineatedTextConfig) config;

        final List<? extends DFField> exportedFields = Lists.newArrayList(getDFFieldsFromFieldRefs(config.getExportedFields()));
        // Set before the getData calls below, which return data for the data source's exported
        // fields.
        dataSource.setExportedFields(exportedFields);

        // Fetched once with DEV_NULL, so this lookup reports nothing to the caller's feedback.
        final List<? extends Comparable<?>> ids = dataSource.getIds(DFEnvironmentRO.DEV_NULL);

        final OutputStreamWriter osw;
        // A null charset falls back to the platform default encoding of OutputStreamWriter.
        if (dConfig.getCharset() == null) {
            osw = new OutputStreamWriter(outputStream);
        } else {
            osw = new OutputStreamWriter(outputStream, dConfig.getCharset());
        }

        // Fields are quoted with opencsv's default quote and escaped with a backslash, and lines
        // end in "\n" on every platform.
        final CSVWriter csv = new CSVWriter(new BufferedWriter(osw), dConfig.getSeparator(),
            CSVWriter.DEFAULT_QUOTE_CHARACTER, '\\', "\n");

        try {
            
            final Map<String, DFFieldDataTypeCapability> fieldTypes = findFieldTypes(exportedFields);
            final Set<String> dateTimeFields = findDateTimeFieldIds(fieldTypes);

            final Map<Class, String> fieldFormats = new HashMap<Class, String>();
            String fmt = dConfig.getStructureFormat();
            // Used when the config names no structure format.
            if (fmt == null) {
                fmt = "smiles:-H";
            }
            // Only Structure fields get a format here; date-time fields get "DateTime" below, every other field null.
            fieldFormats.put(Structure.class, fmt);

            // write header
            final int exportedFieldsSize = exportedFields.size();
            // Header text from tableFormat wins; a missing format or missing header info falls
            // back to the field name.
            if (dConfig.isIncludeFieldNamesAsHeader()) {
                String[] header = new String[exportedFieldsSize];
                for (int i = 0; i < exportedFieldsSize; i++) {
                    DFField field = exportedFields.get(i);
                    if (tableFormat != null) {
                        ExportTableFormat.HeaderFormatInfo hfi = tableFormat.getHeaderFormatInfo(field.getId());
                        if (hfi != null) {
                            header[i] = hfi.getText();
                        }
                    }
                    if (header[i] == null) {
                        header[i] = exportedFields.get(i).getName();
                    }
                }
                csv.writeNext(header);
            }

            final int rows = ids.size();
            int rowNumber = 0;

            int pos = 0;
            int failures = 0;
            int successes = 0;

            // The determinate total is the id count, matching rowNumber, which advances once per
            // id rather than once per written line.
            env.getFeedback().switchToDeterminate(rows);
            List<? extends Comparable<?>> chunk = null;
            boolean cancelled = false;
            // The loop ends when subList returns null or a cancel was seen; pos moves by
            // CHUNK_SIZE whatever the chunk length.
            while (!cancelled && (chunk = subList(ids, pos, CHUNK_SIZE)) != null) {
                LOGGER.log(Level.FINE, "Read ids {0} - {1}", new Object[] {
                        pos, pos + CHUNK_SIZE - 1
                    });
                pos += CHUNK_SIZE;
                RelationalData chunkData = dataSource.getData(chunk, DFEnvironmentRO.DEV_NULL);
                
                for (final Iterator<? extends Comparable<?>> it = chunk.iterator(); it.hasNext();) {
                    // Incremented before the cancel check, so the id at which cancelling is
                    // noticed is included in the final progress count.
                    ++rowNumber;
                    //Cancel check
                    if (env.getFeedback().isCancelled()) {
                        env.getFeedback().addMessage(DFFeedback.Type.INFO,
                                NbBundle.getMessage(DelineatedTextExporter.class, "MSG_exportCancelled"), null); //NOI18N
                        LOGGER.info("Export cancelled");
                        cancelled = true;
                        break;
                    }

                    final Comparable<?> key = it.next();

                    RelationalData.Row rowData = chunkData.row(key);
                    // Ids with no data write nothing and count as neither success nor failure,
                    // though rowNumber has already moved on.
                    if (rowData == null) {
                        continue;
                    }
                    // One row may become several lines; the loop reads sub-rows by keys 0 to
                    // tdN-1, so those keys must be consecutive from 0.
                    Table<Integer, String, Object> transformedData = transform(rowData, true);
                    final int tdN = transformedData.rowKeySet().size();
                    for (int tdI = 0; tdI < tdN; ++tdI) {
                        final String[] line = new String[exportedFieldsSize];

                        Map<String, Object> row = transformedData.row(tdI);
                        for (int k = 0; k < exportedFieldsSize; ++k) {
                            final DFField dfField = exportedFields.get(k);
                            final String fldId = dfField.getId();
                            final Object o = row.get(fldId);
                            // A null value leaves its cell null in the line array.
                            if(o == null){
                                continue;
                            }
                            ExportTableFormat.TextFormatInfo formatInfo = null;
                            if (tableFormat != null) {
                                formatInfo = tableFormat.getTextFormatInfo(fldId, o, null);
                            }
                            if (formatInfo != null) {
                                line[k] = formatInfo.getValueAsText();
                            } else {
                                try {
                                    final DFFieldDataTypeCapability cap = fieldTypes.get(fldId);
                                    // Date-time fields always get "DateTime"; other fields get the
                                    // format mapped to their field class, which is only set for
                                    // Structure, so all others get null.
                                    final String format = dateTimeFields.contains(fldId) ? "DateTime" : fieldFormats.get(exportedFields.get(k).getFieldClass());
                                    line[k] = formatValue(o, cap, false, true, format);
                                } catch (IllegalArgumentException iae) {
                                    env.getFeedback().addMessage(DFFeedback.Type.ERROR,
                                        NbBundle.getMessage(DelineatedTextExporter.class, "ERROR_failedToExport", //NOI18N
                                            rowNumber, iae.getMessage()),
                                        iae);
                                    ++failures;
                                }
                            }
                        }
                        csv.writeNext(line);
                    }
                    sendProgress(rowNumber, env.getFeedback(), false);
                    // Counts ids whose data was found, including those with failed cells.
                    successes++;
                }
            }

            // Send the end marker.
            sendProgress(rowNumber, env.getFeedback(), true);

            final long finishTime = System.currentTimeMillis();
            // Whole seconds, truncated: 1999 ms gives 1.
            final long duration = (finishTime - startTime) / 1000;
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DelineatedTextExporter.class,
                    "MSG_exportCompleted", successes), null); //NOI18N
            if (failures > 0) {
                env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(DelineatedTextExporter.class, "MSG_failures", failures),
                    null);
            } else {
                env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DelineatedTextExporter.class,
                        "MSG_noFailures"), null);
            }
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DelineatedTextExporter.class,
                    "MSG_timeTaken", duration), null); //NOI18N
        } finally {
            // Runs on normal end, on cancel and on an exception, so buffered lines are flushed
            // before the writer is closed.
            csv.flush();
            csv.close();
        }
    }
}
