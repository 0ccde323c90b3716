/*
 * Toggle button whose text switches between a normal text and an optional selected text as the
 * selection changes, while still following text set later by callers or by its action.
 */
package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * Toggle button that can show another text while selected (the selected icon is JToggleButton's own).
 */
public class JSmartToggleButton extends JToggleButton {

	private String selectedText;
	private String normalText;

	public JSmartToggleButton(Action action) {
		super(action);
		// The action's text, as set by super(action), becomes the first normal text.
		normalText = getText();
		addItemListener(e -> updateText());
		addPropertyChangeListener(TEXT_CHANGED_PROPERTY, pce -> {
			// The flag marks updateText's own setText, so only outside changes become the new
			// normal text.
			if (!updating) {
				normalText = getText();
				updateText();
			}
		});
	}

	private boolean updating;

	public void setSelectedText(String text) {
		selectedText = text;
		updateText();
	}

	private void updateText() {
		// With no selected text set, a selected button keeps showing the normal text.
		String text = isSelected() && selectedText != null ? selectedText : normalText;
		// Skipping equal text avoids a needless text property change.
		if (!java.util.Objects.equals(text, getText())) {
			updating = true;
			try {
				setText(text);
			} finally {
				updating = false;
			}
		}
	}
}
