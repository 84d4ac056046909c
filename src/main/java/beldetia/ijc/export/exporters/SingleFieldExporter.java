/*
 * Writes one structure field of each record as text in a configured format, one record per line,
 * to the output stream. performExport requires a named field, restricts the data source to that
 * field, and reads ids in chunks of 50. Each value is converted to a MarvinStructure and rendered
 * with MolExporter.exportToFormat. A failing record is reported and skipped, progress and
 * cancellation go through the environment's feedback, and a summary with counts and duration ends
 * the run.
 */
package beldetia.ijc.export.exporters;

import beldetia.formats.MolExporter;
import beldetia.ijc.export.api.ExportDataSource;
import beldetia.ijc.export.api.FileExporter;

import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.export.api.config.ExportConfig;
import com.beldetia.ijc.export.api.config.FieldFormat;
import com.beldetia.ijc.export.api.config.SingleFieldConfig;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.friend.security.AccessControls;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class SingleFieldExporter extends FileExporter {

    private static final Logger LOGGER = Logger.getLogger(SingleFieldExporter.class.getName());

    public SingleFieldExporter(ExportDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public boolean supports(DFEntity entity) {
        // Requires both a structure entity and permission to export structures from it.
        return DFEntities.isStructureEntity(entity) && AccessControls.canExportStructures(entity);
    }

    @Override
    public boolean supports(ExportDataSource dataSource) {
        // Only the data source's entity is checked, not which fields it currently exports.
        return supports(dataSource.getEntity());
    }

    @Override
    public void performExport(OutputStream outputStream, DFEnvironmentRO env, ExportConfig config) throws IOException {
        // Any config type other than SingleFieldConfig fails here with ClassCastException.
        SingleFieldConfig sConfig = (SingleFieldConfig) config;
        FieldFormat fieldFormat = sConfig.getNamedField();

        if (fieldFormat == null) {
            throw new IllegalStateException(NbBundle.getMessage(SingleFieldExporter.class, "ERR_fieldRequired"));
        }
        // Only the named field is loaded for each record.
        dataSource.setExportedFields(Collections.singletonList(getDFField(fieldFormat.getField())));

        String formatOptions;
        // Options are the param string, with the field's options added after a colon when present;
        // for example "smiles" and "u" give "smiles:u".
        if (fieldFormat.getOptions() == null) {
            formatOptions = sConfig.getParamString();
        } else {
            formatOptions = sConfig.getParamString() + ":" + fieldFormat.getOptions();
        }

        long startTime = System.currentTimeMillis();
        List<? extends Comparable<?>> ids = dataSource.getIds(DFEnvironmentRO.DEV_NULL);

        // Closing the BufferedWriter also closes the OutputStreamWriter and the given output
        // stream. Text is encoded with the platform default charset.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream))) {
            String structureFieldId = fieldFormat.getField().getFieldId();

            int rows = ids.size();
            int rowNumber = 0;
            int start = 0;
            // Ids are fetched and loaded fifty at a time.
            int chunkSize = 50;

            int failures = 0;
            int successes = 0;

            env.getFeedback().switchToDeterminate(rows);
            List<? extends Comparable<?>> chunk = null;
            boolean cancelled = false;

            // The loop stops when cancellation is flagged or when subList returns null because the
            // ids are used up.
            while (!cancelled && (chunk = subList(ids, start, chunkSize)) != null) {
                LOGGER.log(Level.FINE, "Read ids {0} - {1}", new Object[]{start, start + chunkSize - 1});
                start += chunkSize;
                RelationalData chunkData = dataSource.getData(chunk, DFEnvironmentRO.DEV_NULL);
                for (Iterator<? extends Comparable<?>> it = chunk.iterator(); it.hasNext();) {
                    // Counts ids visited, including skipped ones; progress and error messages use
                    // this number.
                    rowNumber++;
                    if (env.getFeedback().isCancelled()) {
                        env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(MarvinExporter.class, "MSG_exportCancelled"), null);
                        LOGGER.info("Export cancelled");
                        cancelled = true;
                        break;
                    }
                    Comparable<?> key = it.next();
                    RelationalData.Row rowData = chunkData.row(key);
                    // Ids with no data write nothing and are counted neither as successes nor as
                    // failures.
                    if (rowData == null) {
                        continue;
                    }
                    String txt = null;
                    // Any exception from conversion or rendering is reported and counted as a
                    // failure, and txt stays null so no line is written.
                    try {
                        MarvinStructure struct = ExportUtils.convertToMarvinStructure(rowData.value(structureFieldId));
                        txt = MolExporter.exportToFormat(struct.getNative(), formatOptions);
                    } catch (Exception e) {
                        env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(SingleFieldExporter.class, "ERROR_failedToExport", rowNumber, e.getMessage()), e);
                        failures++;
                    }
                    if (txt != null) {
                        writer.write(txt);
                        // newLine writes the platform line separator after each record.
                        writer.newLine();
                    }
                    sendProgress(rowNumber, env.getFeedback(), false);
                    // Successes count processed ids, including those whose export failed.
                    successes++;
                }
            }
            sendProgress(rowNumber, env.getFeedback(), true);
            long finishTime = System.currentTimeMillis();
            // Integer division truncates the duration to whole seconds.
            long duration = (finishTime - startTime) / 1000;
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(SingleFieldExporter.class, "MSG_exportCompleted", successes), null);
            if (failures > 0) {
                env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(SingleFieldExporter.class, "MSG_failures", failures), null);
            } else {
                env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(SingleFieldExporter.class, "MSG_noFailures"), null);
            }
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(SingleFieldExporter.class, "MSG_timeTaken", duration), null);
        }
    }
}
