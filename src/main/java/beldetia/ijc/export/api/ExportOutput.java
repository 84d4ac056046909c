package beldetia.ijc.export.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream provider for the export
 */
public interface ExportOutput {

    /**
     * Creates a new {@link OutputStream} for export. Since it can be called
     * once for each export, the {@link OutputStream#close()} method of the
     * returned stream shall be called exactly once.
     * 
     * @return a new {@link OutputStream} that is reachable by the creator.
     */
    OutputStream createOutputStream() throws IOException;
}
