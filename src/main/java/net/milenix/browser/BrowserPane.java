/*
 * Wraps a WebBrowser view in a Swing panel under a toolbar and turns the browser's load-state
 * changes into Swing property-change events. While a page is running, the toolbar icons are
 * refreshed from the current location. Once loading ends, whether it succeeded, was cancelled or
 * failed, listeners get the page title and URL. Load and reload calls block until the browser
 * reports the page loaded.
 */
package net.milenix.browser;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.dradedex.milenix.MileNixColor;

public class BrowserPane extends JPanel {

    private final WebBrowser browser;
    private final BrowserToolBar toolBar;
    private final JComponent container;
    private final JComponent browserContainer;

    public BrowserPane(WebBrowser browser) {
        this.browser = browser;

        browser.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
            switch(newValue) {
                case RUNNING:
                    updateIconStates(browser.getLocation());
                    break;
                // A null old value makes firePropertyChange notify even when the title or URL is
                // the same as before.
                case SUCCEEDED, CANCELLED, FAILED:
                    firePropertyChange("PageTitleChanged", null, browser.getTitle());
                    firePropertyChange("URLChanged", null, browser.getLocation());
                    break;
            }
        });

        browserContainer = browser.getView();
        toolBar = createToolBar(browser);

        container = new JPanel(new BorderLayout());
        container.add(browserContainer, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.NORTH);
        container.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
        add(container, BorderLayout.CENTER);
    }

    private BrowserToolBar createToolBar(WebBrowser browser) {
        BrowserToolBar toolBar = new BrowserToolBar(browser);
        toolBar.addPropertyChangeListener("TabClosed", (PropertyChangeEvent evt) -> {
            // Re-fires the toolbar's TabClosed under this pane, so listeners registered on the
            // pane rather than the toolbar see it; going from false to true ensures the event
            // fires.
            firePropertyChange("TabClosed", false, true);
        });
        return toolBar;
    }

    public void dispose() {
        browser.dispose();
    }

    private void updateIconStates(String string) {
        toolBar.updateIconStates(string, browser);
    }

    public WebBrowser getBrowser() {
        return browser;
    }

    public synchronized void reload() {
        reload(false);
    }

    public synchronized void reload(boolean ignoreCache) {
        if(ignoreCache)
            browser.reloadIgnoringCache();
        else
            browser.reload();
        // Being synchronized keeps overlapping load and reload calls on this pane from
        // interleaving their waits.
        waitUntilLoaded();
    }

    public synchronized void waitUntilLoaded() {
        try {
            browser.waitUntilLoaded();
        } catch (InterruptedException ex) {
            // An interrupt is logged and swallowed, so callers return normally even though the
            // page may not have finished loading.
            Logger.getLogger(BrowserPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public synchronized void load(String url) {
        browser.load(url);
        waitUntilLoaded();
    }
}
