package beldetia.ijc.webbrowser.api;

import java.awt.Component;
import java.net.URI;
import java.net.URL;

public interface WebBrowser {
    
    /**
     * Receives a clicked link, already resolved against the current page when that was possible.
     */
    public interface LinkHandler {
        
        void onLink(URI link);
    }
    
    /**
     * Get the component actually doing the page rendering.
     * <b>Warning!</b>
     * It is possible that even after garbage collection of a web browser some
     * operations are still running in the returned component. 
     * @return the rendering component
     */
    Component getComponent();
    
    void setUrl(URL url);
    
    /**
     * Register an error page to be displayed in case of error.
     * The parameter is a XHTML document as a single string.
     * <b>Warning!</b>
     * This method shall not be called after {@link #getComponent() }.
     * @param xhtmlPage a valid XHTML document
     */
    void registerErrorPage(String xhtmlPage);
    
    /**
     * Routes links whose URI scheme equals protocol to the handler. Only one handler per protocol
     * is accepted, and a second registration throws.
     */
    void registerLinkHandler(String protocol, LinkHandler handler);
    
    void setDefaultLinkHandler(LinkHandler handler);
}
