package beldetia.ijc.webbrowser.flyingsaucer;

import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.im.commons.Pair;
import com.im.commons.ui.UIUtilities;
import com.yahoo.tagchowder.Parser;
import com.yahoo.tagchowder.XMLWriter;
import com.yahoo.tagchowder.templates.HTMLSchema;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.RequestProcessor;
import org.xhtmlrenderer.resource.CSSResource;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.resource.XMLResource;
import org.xhtmlrenderer.swing.NaiveUserAgent;
import org.xhtmlrenderer.util.XRLog;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the document and its resources on a background pool. Each getter returns a placeholder
 * until its load completes. When no loads remain, the browser re-renders and the getters then
 * return the cached results.
 */
public class UserAgent extends NaiveUserAgent {

    public interface BrowserCallback {

        void loadingFinished();

        void errorHappened();
    }
    private static final Logger LOG = Logger.getLogger(UserAgent.class.getName());
    /**
     * At most six loads run at the same time.
     */
    private final RequestProcessor resourcesRequestProcessor = new RequestProcessor(
            UserAgent.class.getName() + ".resources",
            6);
    private final BrowserCallback browser;
    // all fields must be accessed on event dispatch thread
    @GuardedBy("EventQueue")
    private Pair<String, Future<XMLResource>> currentDocument;
    private final Map<String, Future<byte[]>> binaryResources = Maps.newConcurrentMap();
    private final Map<String, Future<ImageResource>> imageResources = Maps.newConcurrentMap();
    private final Map<String, Future<byte[]>> cssResources = Maps.newConcurrentMap();
    private final AtomicInteger requestedResourceCount = new AtomicInteger(0);
    private final byte[] emptyBinaryResource = new byte[0];
    private final XMLResource emptyDocument = XMLResource.load(new InputSource(new StringReader("<html/>")));
    private final ImageResource emptyImageResource = new ImageResource(null, null);

    UserAgent(BrowserCallback browser) {
        this.browser = browser;
    }

    /**
     * Returns an empty html document until loading of uri finishes. A repeated request for the
     * same uri only polls its task and does not resubmit. A failed load posts errorHappened and
     * still yields the empty document, as does an interrupt.
     */
    public XMLResource getXMLResource(final String uri) {
        UIUtilities.checkEDT();
        if (currentDocument != null && currentDocument.first.equals(uri)) {
            if (currentDocument.second.isDone()) {
                try {
                    return currentDocument.second.get();
                } catch (InterruptedException ex) {
                    LOG.log(Level.INFO, "Unexpected interrupt", ex);
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    LOG.log(Level.INFO, "Exception during retrieaval of " + uri, ex);
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            browser.errorHappened();
                        }
                    });
                }
            }
        } else {
            // Cached resources belong to the previous page, so they are dropped. This forces a
            // fresh load for the new uri.
            clearResources();
            // Set before the task starts: resolveURI on a pool thread would otherwise find no base and set its own.
            setBaseURL(uri);
            final Future<XMLResource> newTask = submitLoadingTask(new Callable<XMLResource>() {

                @Override
                public XMLResource call() throws Exception {
                    return getXMLResourceBlocking(uri);
                }

                @Override
                public String toString() {
                    return "XML resource " + uri;
                }
            });
            currentDocument = Pair.of(uri, newTask);
        }

        return emptyDocument;
    }

    private void clearResources() {
        binaryResources.clear();
        imageResources.clear();
        cssResources.clear();
    }

    @Override
    public byte[] getBinaryResource(final String uri) {
        return this.getCachedResource(uri,
                binaryResources,
                new Callable<byte[]>() {

                    @Override
                    public byte[] call() throws Exception {
                        return UserAgent.super.getBinaryResource(uri);
                    }

                    @Override
                    public String toString() {
                        return "Binary " + uri;
                    }
                },
                emptyBinaryResource);
    }

    /**
     * The CSS bytes are fully buffered on a pool thread, so the EDT parses from memory. Until they
     * are ready, an empty stylesheet is returned.
     */
    public CSSResource getCSSResource(final String uri) {
        final byte[] cssFile = getCachedResource(uri, cssResources, new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                // resolveAndOpenStream returns null when opening fails. The copy then throws, the
                // load ends exceptionally, and the empty stylesheet is returned.
                try (final InputStream connection = resolveAndOpenStream(uri)) {
                    final ByteArrayOutputStream localBuffer = new ByteArrayOutputStream();
                    ByteStreams.copy(connection, localBuffer);
                    return localBuffer.toByteArray();
                }
            }

            @Override
            public String toString() {
                return "CSS " + uri;
            }
        }, emptyBinaryResource);
        return new CSSResource(new ByteArrayInputStream(cssFile));
    }

    @Override
    public ImageResource getImageResource(final String uri) {
        return this.getCachedResource(uri,
                imageResources,
                new Callable<ImageResource>() {

                    @Override
                    public ImageResource call() throws Exception {
                        return UserAgent.super.getImageResource(uri);
                    }

                    @Override
                    public String toString() {
                        return "Image " + uri;
                    }
                },
                emptyImageResource);
    }

    /**
     * Tries to resolve the {@code uri} and opens the stream found at that
     * location.
     * <p>
     * The URI is first run through the central URI resolver, and then the
     * resulting URI is accessed directly via a {@link URL}.
     *
     * @param uri The URI to resolve and open
     * @return The opened stream, or {@code null} if it could not be opened.
     */
    protected InputStream resolveAndOpenStream(String uri) {
        // Failures are logged through XRLog rather than thrown, and the caller receives null.
        InputStream is = null;
        uri = resolveURI(uri);
        try {
            final URL url = new URL(uri);
            final URLConnection conn = url.openConnection();
            conn.addRequestProperty("User-Agent", "Instant JChem"); //NOI18N
            is = conn.getInputStream();
        } catch (MalformedURLException e) {
            XRLog.exception("bad URL given: " + uri, e);
        } catch (FileNotFoundException e) {
            XRLog.exception("item at URI " + uri + " not found");
        } catch (IOException e) {
            XRLog.exception("IO problem for " + uri, e);
        }
        return is;
    }

    /**
     * Retrieves the resource from or registers the first loading task to the
     * resource map.
     *
     * @param <T> The type of the resource
     * @param url The URL to access the resource
     * @param resourceMap The map from URL to the result of the loading
     * @param loadingTask The task loading the resource
     * @param notReadyValue The value when the resource is not loaded yet.
     * @return The resource or its {@code notReadyValue} if the result of
     * {@code loadingTask} is not complete.
     */
    private <T> T getCachedResource(String url,
            Map<String, Future<T>> resourceMap,
            Callable<T> loadingTask,
            T notReadyValue) {
        // Keyed by URL: the first request submits a load and later requests poll it. A failed load
        // is not retried until the maps are cleared. Until then, every request for it gets
        // notReadyValue.
        UIUtilities.checkEDT();
        final Future<T> task = resourceMap.get(url);
        if (task != null) {
            if (task.isDone()) {
                try {
                    return task.get();
                } catch (InterruptedException ex) {
                    LOG.log(Level.INFO, "Unexpected interrupt", ex);
                    // After an interrupt, the placeholder is returned.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    LOG.log(Level.INFO, "Exception during retrieaval of " + url, ex);
                    return notReadyValue;
                }
            }
        } else {
            resourceMap.put(url, submitLoadingTask(loadingTask));
        }
        return notReadyValue;
    }

    private <T> Future<T> submitLoadingTask(final Callable<T> task) {
        final FutureTask<T> future = new FutureTask<T>(new Callable<T>() {

            @Override
            public T call() throws Exception {
                try {
                    // Counts loads that are running. The count rises when a task starts, not when
                    // it is submitted. So if queued loads run one after another, it can drop to 0
                    // between them. For example, two loads run back to back give 1, 0, 1, 0, and
                    // loadingFinished is posted twice.
                    final int remainingResourceCount = requestedResourceCount.getAndIncrement();
                    if (remainingResourceCount < 0) {
                        LOG.log(Level.WARNING, "The requested resource count must not be negative. Was {0}.",
                                remainingResourceCount);
                    }
                    return task.call();
                } finally {
                    final int remainingResourceCount = requestedResourceCount.decrementAndGet();
                    if (remainingResourceCount < 0) {
                        LOG.log(Level.WARNING, "The requested resource count must be 0 or more. Was {0}",
                                remainingResourceCount);
                    }
                }
            }
        }) {

            @Override
            protected void done() {
                // Runs once the task is done, also when it failed, so the re-render finds it done
                // and the getters return its result, or placeholders for a failed task.
                if (requestedResourceCount.get() <= 0) {
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            browser.loadingFinished();
                        }
                    });
                }
            }
        };
        resourcesRequestProcessor.execute(future);
        return future;
    }

    /**
     * Loads the document found by the {@code uri} and cleans it up to
     * conform to XHTML, so that it is loadable by the just-XHTML-capable
     * Flying Saucer renderer.
     *
     * @param uri The URI to load
     * @return A cleaned up XHTML version of the document.
     */
    private XMLResource getXMLResourceBlocking(String uri) throws IOException, SAXException {
        XMLResource xmlResource;
        // Flying Saucer renders only XHTML. The raw HTML is therefore rewritten by TagChowder into
        // a string, and that string is parsed instead.
        try (InputStream is = resolveAndOpenStream(uri);
                StringWriter writer = new StringWriter()) {
            cleanupHtml(is, writer);
            xmlResource = XMLResource.load(new StringReader(writer.toString()));
        }
        return xmlResource;
    }

    private void cleanupHtml(InputStream in, Writer out)
            throws IOException, SAXException {
        Parser parser = new Parser();
        try {
            parser.setProperty("schema", new HTMLSchema(false));
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        XMLWriter writer = new XMLWriter(out);
        parser.setContentHandler(writer);
        parser.parse(new InputSource(in));
    }
}
