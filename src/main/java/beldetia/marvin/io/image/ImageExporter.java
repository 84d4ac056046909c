/*
 * Abstract options type for image formats. It is built through a self-typed Builder whose build
 * method must return an ImageExporter.
 */
package beldetia.marvin.io.image;

import beldetia.formats.GeneralExportOptions;

/**
 * Base of the option classes of image formats.
 */
public abstract class ImageExporter extends GeneralExportOptions {

    protected ImageExporter(Builder<?> builder) {
        super(builder);
    }

    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

        @Override
        public abstract ImageExporter build();
    }
}
