/*
 * Decides whether a Graphics target is vector-based or PDF output, through one shared instance
 * chosen once: the first ServiceLoader provider, or a fallback that answers false to both
 * questions.
 */
package beldetia.marvin.paint.internal.graphics;

import java.awt.Graphics;
import java.util.ServiceLoader;

public interface GraphicsCategorizer {

    static GraphicsCategorizer instance() {
        // Reading the nested class's field triggers its initialization, so the provider lookup
        // runs on the first call and never again.
        return DefaultCategorizer.instance;
    }

    boolean isVector(Graphics g);
    boolean isPdf(Graphics g);

    final class DefaultCategorizer implements GraphicsCategorizer {

        private static final GraphicsCategorizer instance;

        static {
            GraphicsCategorizer inst;
            try {
                inst = ServiceLoader.load(GraphicsCategorizer.class).findFirst().orElse(null);
            } catch (Exception e) {
                // If the lookup throws an Exception, the built-in fallback is used as if no
                // provider existed.
                inst = null;
            }
            instance = inst != null ? inst : new DefaultCategorizer();
        }

        private DefaultCategorizer() {
        }

        @Override
        public boolean isVector(Graphics g) {
            return false;
        }

        @Override
        public boolean isPdf(Graphics g) {
            return false;
        }
    }

}
