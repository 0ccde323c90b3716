package net.milenix.browser;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.concurrent.Worker;

import javax.swing.JComponent;

import org.w3c.dom.Document;

/**
 * An embedded browser that BrowserToolBar drives: it loads and navigates pages, exposes its Swing
 * view, and publishes location, title, load state and history availability as read-only JavaFX
 * properties. The toolbar listens to these properties to keep its buttons and address field
 * current.
 */
public interface WebBrowser {

	public abstract JComponent getView();

	public abstract void load(String url);

	public void loadContent(String string);
	
	public abstract void reload();
	
	public abstract void reloadIgnoringCache();

	public abstract void waitUntilLoaded() throws InterruptedException;

	public abstract void stop();

	public abstract String getLocation();

	public abstract ReadOnlyStringProperty locationProperty();

	public abstract String getTitle();

	public abstract ReadOnlyStringProperty titleProperty();

	/**
	 * BrowserToolBar enables stop only while this is RUNNING, and reload otherwise.
	 */
	public abstract ReadOnlyObjectProperty<Worker.State> stateProperty();

	public abstract void onPageLoaded(Runnable listener);

	public abstract void goBack();

	public abstract ReadOnlyBooleanProperty canGoBackProperty();

	public abstract void goForward();

	public abstract ReadOnlyBooleanProperty canGoForwardProperty();

	public abstract void dispose();

	public Document getDocument();
}
