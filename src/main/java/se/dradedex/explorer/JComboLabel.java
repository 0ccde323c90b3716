package se.dradedex.explorer;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A label showing one of a few choices; clicking it opens a menu of the choices. Choosing fires an
 * action event.
 */
@SuppressWarnings("serial")
public class JComboLabel<T> extends JLabel {

	private final T[] items;
	private T selected;
	private final List<ActionListener> listeners = new ArrayList<>();

	public JComboLabel(T[] items) {
		this.items = items;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The menu opens on press, not on click.
				if (isEnabled()) {
					showMenu();
				}
			}
		});
		// With no choices there is no selection and the text stays empty.
		if (items.length > 0) {
			setSelectedItem(items[0]);
		}
	}

	private void showMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (T item : items) {
			JMenuItem mi = new JMenuItem(String.valueOf(item));
			mi.addActionListener(e -> {
				setSelectedItem(item);
				// Only a menu choice fires an action event; setSelectedItem alone does not.
				fireActionPerformed();
			});
			menu.add(mi);
		}
		// The menu drops down just below the label.
		menu.show(this, 0, getHeight());
	}

	public T getSelectedItem() {
		return selected;
	}

	/** Selects an item (no action event); objects that are not choices are ignored. */
	public void setSelectedItem(Object item) {
		for (T t : items) {
			// Uses the choice's equals, so a null argument matches nothing.
			if (t.equals(item)) {
				selected = t;
				// A down-pointing triangle after the text marks the label as a menu.
				setText(String.valueOf(t) + " \u25be");
				return;
			}
		}
	}

	/** Selects the next choice, after the last the first one. */
	public void next() {
		int i = 0;
		while (i < items.length && !items[i].equals(selected)) {
			i++;
		}
		// From the last choice, (n-1+1) % n = 0 wraps to the first.
		setSelectedItem(items[(i + 1) % items.length]);
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	private void fireActionPerformed() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(selected));
		// Iterates over a copy so a listener may remove itself while being notified.
		for (ActionListener l : new ArrayList<>(listeners)) {
			l.actionPerformed(e);
		}
	}
}
