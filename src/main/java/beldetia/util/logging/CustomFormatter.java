/*
 * Formats each record as its level, ": " and the formatted message, then a line separator, then
 * the thrown exception's stack trace when there is one. formatMessage fills in the record's
 * parameters and applies its resource bundle.
 */
package beldetia.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record as "LEVEL: message", followed by the stack trace of its exception.
 */
public class CustomFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(record.getLevel()).append(": ").append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
