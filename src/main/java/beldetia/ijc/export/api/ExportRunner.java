/*
 * Runs one export on the calling thread and reports its progress to registered listeners as
 * property change events. run calls ExportModel.performExport, which returns the still open
 * stream, and this class flushes and closes it. Listeners see running true, the starting phase,
 * then success or failure, then finished, and finally running false. cancel does not stop the
 * work; it only fires a canceled event while an export is running.
 */
package beldetia.ijc.export.api;

import com.im.commons.progress.DFEnvironmentRO;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.OutputStream;

public class ExportRunner implements Runnable {

    private final ExportModel exportModel;

    private final DFEnvironmentRO env;

    /**
     * indicates whether the export is running
     */
    private volatile boolean isRunning = false;

    private final PropertyChangeSupport pcs;

    public static final String PROP_RUNNING = "running";

    public static final String PROP_CANCEL = "canceled";

    public static final String PROP_PHASE_STARTING_EXPORT = "phaseStartingExport";

    public static final String PROP_PHASE_EXPORT_SUCCEEDED = "phaseExportSucceeded";

    public static final String PROP_PHASE_EXPORT_FAILED = "phaseExportFailed";

    public static final String PROP_PHASE_EXPORT_FINISHED = "phaseExportFinalized";

    public ExportRunner(ExportModel exportModel, DFEnvironmentRO env) {

        this.exportModel = exportModel;
        this.env = env;

        pcs = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {

        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {

        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Runs the export unless it is already running.
     */
    @Override
    public void run() {

        // Only the flag is checked, so a call made while an export is in progress returns without
        // firing any event.
        if (isRunning()) {
            // don't start exporting when it's running
            return;
        }

        startExport();
    }

    private void startExport() {

        isRunning = true;
        pcs.firePropertyChange(PROP_RUNNING, false, true);

        pcs.firePropertyChange(PROP_PHASE_STARTING_EXPORT, null, null);

        OutputStream output = null;

        try {

            output = exportModel.performExport(env);
            if (output != null) {
                output.flush();
                output.close();
                // Clearing the reference after a successful close keeps the finally block from
                // closing the stream again.
                output = null;
            }
            pcs.firePropertyChange(PROP_PHASE_EXPORT_SUCCEEDED, null, null);

        } catch (IOException ioe) {
            // An IOException from performExport arrives with the stream already closed by the
            // model and output still null; the exception becomes the new value of the failed
            // event. Runtime exceptions are not caught here, but the finally block still runs.
            pcs.firePropertyChange(PROP_PHASE_EXPORT_FAILED, null, ioe);

        } finally {

            // closing and cleaning
            // Closing of output must be done in any case!
            if (output != null) {
                // Reached when flush or close in the try block threw, leaving the stream open.
                try {
                    output.flush();
                    output.close();
                } catch (IOException ioe) {
                    // nothing can be done, errors on close are ignored
                }
            }
            isRunning = false;

            pcs.firePropertyChange(PROP_PHASE_EXPORT_FINISHED, null, null);

            // let the environment know that the progress of export is finished
            env.getFeedback().finish();

            // this should be the last notification
            pcs.firePropertyChange(PROP_RUNNING, true, false);

        }

    }

    public boolean isRunning() {
        return isRunning;
    }

    public void cancel() {
        if (isRunning()) {
            pcs.firePropertyChange(PROP_CANCEL, null, null);
        }
    }

}
