package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.Format;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicApi;

/**
 * Provides conversion of {@link Molecule} to EMF (Extended MetaFile)
 * file format.
 */
@PublicApi
@Format(name = "emf", separator = ",")
public class EmfExporter extends ImageExporter {

  /** Base builder. */
  public abstract static class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {

    @Override
    public EmfExporter build() {
      // Every builder subtype builds an EmfExporter.
      return new EmfExporter(this);
    }
  }

  private static class EmfBuilder extends Builder<EmfBuilder> {

    @Override
    public EmfBuilder self() {
      return this;
    }

  }

  /** Returns a new builder to create an instance of {@link EmfExporter}. */
  public static Builder<?> builder() {
    // EmfBuilder is the only concrete builder, returned under the wildcard type.
    return new EmfBuilder();
  }

  protected EmfExporter(Builder<?> builder) {
    super(builder);
  }

  /** Constructs a default instance. */
  public EmfExporter() {
    // A default instance is one built from a fresh, unmodified builder.
    this(builder());
  }

}
