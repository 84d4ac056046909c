/*
 * Holds the settings for SVG image export: two flags, one to omit saving the source into the image
 * and one to write SVG without XML headers, both exposed as format options under a comma-separated
 * format named svg. The flags are set only through a builder and copied into final fields at
 * construction, so an exporter never changes after it is built. The no-argument constructor uses a
 * fresh builder, which leaves both flags false.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
@Format(
        name = "svg",
        separator = ","
)
public class SvgExporter extends ImageExporter{

    @FormatOption(
            name = "nosource",
            description = "Omit saving source to the image",
            string = "nosource",
            order = 1
    )
    private final boolean nosource;

    @FormatOption(
            name = "headless",
            description = "Generate svg without xml headers.",
            string = "headless",
            order = 2
    )
    private final boolean headless;


    /**
     * The self-referencing type parameter lets each chained setter return the concrete subclass
     * builder through self(), so subclasses keep their own setters in a chain.
     */
    public static abstract class Builder<T extends SvgExporter.Builder<T>> extends ImageExporter.Builder<T>{

        private boolean nosource = false;
        private boolean headless = false;

        public T noSource(){
            this.nosource = true;
            return self();
        }

        public T headless(){
            this.headless = true;
            return self();
        }


        @Override
        public SvgExporter build() {
            return new SvgExporter(this);
        }
    }

    /**
     * Closes the generic loop with a concrete type; builder() hands it out as Builder<?>.
     */
    private static class SvgBuilder extends SvgExporter.Builder<SvgBuilder> {
        @Override
        public SvgBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder(){
        return new SvgBuilder();
    }

    /**
     * Takes the flag values from whatever builder subclass is passed.
     */
    protected SvgExporter(SvgExporter.Builder<?> builder) {
        super(builder);

        this.nosource = builder.nosource;
        this.headless = builder.headless;
    }

    public boolean isNoSource() {
        return nosource;
    }

    public boolean isHeadless() {
        return headless;
    }

    public SvgExporter() {
        this(builder());
    }
}
