/*
 * Widens a combo box's popup list to its widest entry: a popup menu listener schedules widenPopup
 * each time the popup opens, and widenPopup measures the list and enlarges the scroll pane and
 * popup when the list needs more room.
 */
package se.dradedex.component;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Combo box whose popup list is as wide as its widest entry, even when the box itself is narrower.
 */
public class JSmartComboBox<E> extends JComboBox<E> {

	public JSmartComboBox() {
		init();
	}

	public JSmartComboBox(ComboBoxModel<E> model) {
		super(model);
		init();
	}

	private void init() {
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Deferred so the popup has been sized for showing before its width is compared.
				SwingUtilities.invokeLater(JSmartComboBox.this::widenPopup);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	private void widenPopup() {
		// Only look and feels whose popup is a BasicComboPopup are widened; others keep their own
		// width.
		Object child = getAccessibleContext().getAccessibleChild(0);
		if (!(child instanceof BasicComboPopup)) {
			return;
		}
		BasicComboPopup popup = (BasicComboPopup) child;
		JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, popup.getList());
		if (scroller == null) {
			return;
		}
		// Needed width is the list's preferred width plus the vertical scroll bar's width plus 4
		// pixels of margin.
		int listWidth = popup.getList().getPreferredSize().width + scroller.getVerticalScrollBar().getPreferredSize().width + 4;
		// The popup is only ever widened, never narrowed below the box's width.
		if (listWidth > popup.getWidth()) {
			java.awt.Dimension size = scroller.getPreferredSize();
			size.width = listWidth;
			scroller.setPreferredSize(size);
			scroller.setMaximumSize(size);
			popup.setPopupSize(listWidth, popup.getHeight());
			// An already visible popup must be repacked to take its new size.
			if (popup.isShowing()) {
				popup.pack();
			}
		}
	}
}
