// Stand-in for com.im.df.api.support.CannotExportDataException of the IJC desktop host (absent): the user may not
// export data of the schema.
package com.im.df.api.support;

public class CannotExportDataException extends RuntimeException {

    public CannotExportDataException() {
        super("Exporting data of this schema is not permitted");
    }
}
