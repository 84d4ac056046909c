/*
 * Supplies the Flying Saucer browser through the WebBrowserFactory interface, building a new
 * instance on each call.
 */
package beldetia.ijc.webbrowser.flyingsaucer;

import beldetia.ijc.webbrowser.api.WebBrowser;
import beldetia.ijc.webbrowser.spi.WebBrowserFactory;

public class FlyingSaucerBrowserFactory implements WebBrowserFactory {
    @Override
    public WebBrowser createBrowser() {
        return new FlyingSaucerBrowser();
    }

}
