/*
 * Hands out label graphics through one of two shared factories, formatted or plain text. Each
 * factory is backed by a loading cache created with a maximum size of 1000 and keyed by
 * configuration, so equal configurations reuse the graphic built for the first of them.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.SimpleLoadingCache;

import java.util.function.Function;

public final class TeXGraphicsFactory {


    public static final int MAXIMUM_CACHE_SIZE = 1000;

    private final SimpleLoadingCache<TeXGraphicsConfiguration, TeXGraphics> cache;
    
    private static final TeXGraphicsFactory DEFAULT_INSTANCE = new TeXGraphicsFactory(CachableTeXGraphics::new);
    private static final TeXGraphicsFactory PLAINTEXT_INSTANCE = new TeXGraphicsFactory(CachableTeXGraphics::createPlainText);
    
    public static TeXGraphicsFactory get(boolean isFormatted) {
        return isFormatted ? DEFAULT_INSTANCE : PLAINTEXT_INSTANCE;
    }
    
    private TeXGraphicsFactory(Function<TeXGraphicsConfiguration, TeXGraphics> factory) {
        cache = new SimpleLoadingCache<>(MAXIMUM_CACHE_SIZE, factory);
    }

    /**
     * Always uses the formatted factory, so plain-text graphics are reachable only through
     * get(false).
     */
    public static TeXGraphics getTeXGraphics(TeXGraphicsConfiguration config) {
        return DEFAULT_INSTANCE.getTeXGraphicsOf(config);
    }
    
    public TeXGraphics getTeXGraphicsOf(TeXGraphicsConfiguration config) {
        return cache.get(config);
    }
    
}
