/*
 * Contract for an editing panel: it exposes its image component, lets callers add and remove
 * custom tabs, edit listeners and image listeners, reloads its content, and reports whether an
 * image is loading through a JavaFX boolean expression.
 */
package se.dradedex.milenix;

import javafx.beans.binding.BooleanExpression;

import javax.swing.JComponent;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.milenix.event.ImageListener;

public interface EditPanel {

	public void addEditListener(EditListener listener);

	public void removeEditListener(EditListener listener);

	public void addCustomTab(String title, JComponent tabContents);

	public void addCustomTab(JCollapsiblePanel extraPanel);

	public void removeCustomTab(JComponent tabContents);

	public JComponent getImageComponent();

	public void addImageListener(ImageListener disablePropertiesPanelWhileChangingImage);

	public void removeImageListener(ImageListener disablePropertiesPanelWhileChangingImage);

	public void reload();

	public BooleanExpression imageLoadingProperty();
}
