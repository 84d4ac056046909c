package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicApi;

/**
 * Provides conversion of {@link Molecule} to PDF
 * (Portable Document Format) file format.
 */
@PublicApi
@Format(name = "pdf", separator = ",")
public class PdfExporter extends ImageExporter {

  /** Base builder. */
  public abstract static class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

    @Override
    public PdfExporter build() {
      // Every builder subtype builds a PdfExporter.
      return new PdfExporter(this);
    }
  }

  private static class PdfBuilder extends Builder<PdfBuilder> {

    @Override
    public PdfBuilder self() {
      return this;
    }

  }

  /** Returns a new builder to create an instance of {@link PdfExporter}. */
  public static Builder<?> builder() {
    // PdfBuilder is the only concrete builder, returned under the wildcard type.
    return new PdfBuilder();
  }

  protected PdfExporter(Builder<?> builder) {
    super(builder);
  }

  /** Constructs a default instance. */
  public PdfExporter() {
    // A default instance is one built from a fresh, unmodified builder.
    this(builder());
  }

}
