/*
 * Puts a WebViewBrowser's view into a Swing component that fills its whole area, and exposes the
 * browser to callers. A hierarchy listener watches for parent changes but does nothing when the
 * component is removed.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;

import net.milenix.browser.WebViewBrowser;

public class JWebBrowser extends JComponent {

	private WebViewBrowser browser;
	
	public WebViewBrowser getBrowser() {
		return browser;
	}
	
	public JWebBrowser(WebViewBrowser browser) {
		this.browser = browser;
		setLayout(new BorderLayout());
		add(browser.getView(), BorderLayout.CENTER);
		
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				if (getParent() == null) {
					// No action is taken when removed from the parent
				}
			}
	    });
	}

}
