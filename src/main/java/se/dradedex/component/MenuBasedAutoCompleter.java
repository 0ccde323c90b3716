/*
 * Attaches a completion popup to a text component. Inserts into and removals from the document
 * schedule showPopup, which has the subclass fill the list through updateListData and then shows
 * it under the caret. Up, Down, Enter and Escape are rebound on the component so they act on the
 * list while the popup is visible and fall back to the component's earlier actions otherwise.
 * Accepting, by Enter or by a click, hides the popup and hands the selected value and an input
 * event to acceptedListItem. List and popup are not focusable, so typing keeps going to the text
 * component.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Completion list in a popup menu below a text component. Typing updates the list (updateListData);
 * Up/Down move in it, Enter or a click accepts the selected item (acceptedListItem), Escape hides it.
 */
public abstract class MenuBasedAutoCompleter<T> {

	protected final JTextComponent textComp;
	protected final JList<T> list = new JList<>();
	protected final JPopupMenu popup = new JPopupMenu();

	public MenuBasedAutoCompleter(JTextComponent textComp) {
		this.textComp = textComp;
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFocusable(false);
		JScrollPane scroller = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setBorder(null);
		popup.add(scroller);
		popup.setFocusable(false);
		popup.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.GRAY));
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// locationToIndex gives -1 for an empty list; a click below the last row maps to
				// the nearest row.
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0) {
					list.setSelectedIndex(index);
					accept(e);
				}
			}
		});
		// Only inserts and removals count; attribute changes do not reopen the popup.
		textComp.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		bind(KeyEvent.VK_DOWN, "autoCompleteDown", e -> move(1));
		bind(KeyEvent.VK_UP, "autoCompleteUp", e -> move(-1));
		bind(KeyEvent.VK_ENTER, "autoCompleteAccept", e -> {
			if (popup.isVisible()) {
				accept(e);
			}
		});
		bind(KeyEvent.VK_ESCAPE, "autoCompleteHide", e -> popup.setVisible(false));
	}

	private interface Handler {
		void handle(ActionEvent e);
	}

	/** Binds a key; while the popup is hidden the key keeps the component's own meaning. */
	private void bind(int key, String name, Handler handler) {
		KeyStroke ks = KeyStroke.getKeyStroke(key, 0);
		// The key's earlier action is looked up now, so it can still run while the popup is
		// hidden.
		Object previousKey = textComp.getInputMap(JComponent.WHEN_FOCUSED).get(ks);
		javax.swing.Action previous = previousKey != null ? textComp.getActionMap().get(previousKey) : null;
		textComp.getInputMap(JComponent.WHEN_FOCUSED).put(ks, name);
		textComp.getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Example: Down with the popup hidden opens it without moving the selection; Down
				// with it visible moves by one; Up with it hidden runs the earlier Up action, if
				// there is one.
				if (popup.isVisible() || key == KeyEvent.VK_DOWN) {
					if (!popup.isVisible()) {
						showPopup();
					}
					else {
						handler.handle(e);
					}
				}
				else if (previous != null) {
					previous.actionPerformed(e);
				}
			}

			// Disabled keys are not consumed, so Enter and Escape still reach a dialog's buttons
			@Override
			public boolean isEnabled() {
				return popup.isVisible() || key == KeyEvent.VK_DOWN || previous != null && previous.isEnabled();
			}
		});
	}

	private void changed() {
		// Runs after the current document event has been handled; only a showing, focused
		// component gets the popup.
		SwingUtilities.invokeLater(() -> {
			if (textComp.isShowing() && textComp.hasFocus()) {
				showPopup();
			}
		});
	}

	private void move(int delta) {
		int size = list.getModel().getSize();
		if (size == 0) {
			return;
		}
		// Clamped to the list: with 5 items and row 4 selected, Down stays at 4; with nothing
		// selected (-1), Up gives max(0, -2) = 0.
		int index = Math.max(0, Math.min(size - 1, list.getSelectedIndex() + delta));
		list.setSelectedIndex(index);
		list.ensureIndexIsVisible(index);
	}

	private void accept(java.awt.AWTEvent e) {
		T selected = list.getSelectedValue();
		popup.setVisible(false);
		// A click arrives as an InputEvent and is passed on; a key binding gives an ActionEvent,
		// which becomes a synthetic Enter KEY_PRESSED with the same modifier keys.
		InputEvent ie = e instanceof InputEvent ? (InputEvent) e
				: new KeyEvent(textComp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
						e instanceof ActionEvent ? toExModifiers(((ActionEvent) e).getModifiers()) : 0,
						KeyEvent.VK_ENTER, '\n');
		// The popup is hidden even when no row is selected.
		if (selected != null) {
			acceptedListItem(ie, selected);
		}
	}

	/**
	 * Maps old ActionEvent masks to the extended DOWN_MASK flags; for example SHIFT_MASK |
	 * CTRL_MASK becomes SHIFT_DOWN_MASK | CTRL_DOWN_MASK.
	 */
	private static int toExModifiers(int modifiers) {
		int ex = 0;
		if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
			ex |= InputEvent.SHIFT_DOWN_MASK;
		}
		if ((modifiers & ActionEvent.ALT_MASK) != 0) {
			ex |= InputEvent.ALT_DOWN_MASK;
		}
		if ((modifiers & ActionEvent.CTRL_MASK) != 0) {
			ex |= InputEvent.CTRL_DOWN_MASK;
		}
		if ((modifiers & ActionEvent.META_MASK) != 0) {
			ex |= InputEvent.META_DOWN_MASK;
		}
		return ex;
	}

	/** Refreshes the list and shows the popup below the caret, or hides it when there is nothing to offer. */
	public void showPopup() {
		// updateListData runs only while the component is showing; a false result or an empty list
		// hides the popup.
		if (!textComp.isShowing() || !updateListData() || list.getModel().getSize() == 0) {
			popup.setVisible(false);
			return;
		}
		// At most 10 rows are shown at once; longer lists scroll.
		list.setVisibleRowCount(Math.min(10, list.getModel().getSize()));
		// A selection from an earlier update is kept; otherwise the first row is selected so Enter
		// has something to accept.
		if (list.getSelectedIndex() < 0) {
			list.setSelectedIndex(0);
		}
		int x = 0;
		try {
			// The popup's left edge follows the caret's x, but it opens below the whole component,
			// at its height, not below the caret line.
			java.awt.geom.Rectangle2D r = textComp.modelToView2D(textComp.getCaretPosition());
			if (r != null) {
				x = (int) r.getX();
			}
		} catch (BadLocationException ignored) {
		}
		popup.pack();
		popup.show(textComp, x, textComp.getHeight());
		// Focus is asked back for the text component so typing continues there.
		textComp.requestFocusInWindow();
	}

	/** Fills list for the current text; returns false to hide the popup. */
	protected abstract boolean updateListData();

	/** Called when the user accepts selected from the list. */
	protected abstract void acceptedListItem(InputEvent ie, T selected);
}
