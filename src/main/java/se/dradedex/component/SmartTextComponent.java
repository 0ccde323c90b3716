package se.dradedex.component;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import io.github.geniot.jortho.SpellChecker;

import se.dradedex.milenix.Msg;

/**
 * A text component with the shared extras of the "smart" text fields: an edit popup menu, undo, optional
 * spell checking, optional HTML tag insertion and a hover button.
 */
public interface SmartTextComponent {

	Support getSupport();

	/** Sets the text as the starting point: nothing before it can be undone. */
	default void setInitialText(String text) {
		getSupport().setInitialText(text);
	}

	/** The extras of one text component. */
	class Support {
		private final JTextComponent comp;
		/**
		 * One popup per component, installed as its component popup menu.
		 */
		private final JPopupMenu popup = new JPopupMenu();
		private JMenu htmlMenu;
		private boolean spelling;
		private boolean allowHTML;
		private boolean fullHTML;
		private JButton hoverButton;
		private boolean filled;
		private UndoManager undo;

		public Support(JTextComponent comp) {
			this.comp = comp;
			// The edit items are made when the menu first opens, after any items callers put in.
			popup.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Runs on every opening: the edit items are added only the first time, and the
					// HTML menu is moved to the end each time.
					fillPopup();
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			comp.setComponentPopupMenu(popup);
		}

		/** The extras of comp, with undo installed. */
		public static Support withUndo(JTextComponent comp) {
			Support s = new Support(comp);
			s.installUndo();
			return s;
		}

		/**
		 * Adds undo (menu shortcut+Z) and redo (menu shortcut+Shift+Z or +Y), also across setDocument.
		 */
		public void installUndo() {
			undo = new UndoManager();
			// The same listener object moves between documents, so the old document's removal
			// finds it.
			UndoableEditListener record = e -> undo.addEdit(e.getEdit());
			comp.getDocument().addUndoableEditListener(record);
			comp.addPropertyChangeListener("document", pce -> {
				if (pce.getOldValue() instanceof Document) {
					((Document) pce.getOldValue()).removeUndoableEditListener(record);
				}
				comp.getDocument().addUndoableEditListener(record);
				// Edits of the old document cannot be undone on the new one.
				undo.discardAllEdits();
			});
			// Without a display (tests, servers) the menu shortcut key is not known.
			int mask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
			bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), "smartUndo", () -> {
				if (undo.canUndo()) {
					undo.undo();
				}
			});
			Runnable redo = () -> {
				if (undo.canRedo()) {
					undo.redo();
				}
			};
			bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask | InputEvent.SHIFT_DOWN_MASK), "smartRedo", redo);
			// Both redo shortcuts share one action name and one action.
			bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask), "smartRedo", redo);
		}

		private void bindKey(KeyStroke ks, String name, Runnable run) {
			// The focused input map is used, so the keys act only while the component has focus.
			comp.getInputMap().put(ks, name);
			comp.getActionMap().put(name, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					run.run();
				}
			});
		}

		/** Sets the text as the starting point: nothing before it can be undone. */
		public void setInitialText(String text) {
			comp.setText(text);
			// Without installUndo there is nothing to discard.
			if (undo != null) {
				undo.discardAllEdits();
			}
		}

		private void fillPopup() {
			// filled keeps the edit items from being added twice.
			if (!filled) {
				filled = true;
				popup.add(textAction(new DefaultEditorKit.CutAction(), "edit.cut"));
				popup.add(textAction(new DefaultEditorKit.CopyAction(), "edit.copy"));
				popup.add(textAction(new DefaultEditorKit.PasteAction(), "edit.paste"));
				popup.add(new JSeparator());
				popup.add(new JMenuItem(new AbstractAction(Msg.get("selectAll")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						comp.selectAll();
					}
				}));
			}
			if (htmlMenu != null) {
				// Kept last.
				popup.remove(htmlMenu);
				popup.add(htmlMenu);
			}
		}

		private JMenuItem textAction(Action action, String key) {
			// The label comes from the message bundle; editor kit actions act on the focused text
			// component.
			action.putValue(Action.NAME, Msg.get(key));
			return new JMenuItem(action);
		}

		public JPopupMenu getPopupMenu() {
			return popup;
		}

		/** Turns on spell checking of the component (once). */
		public void spelling() {
			if (!spelling) {
				spelling = true;
				SpellChecker.register(comp, false, false, true, false);
			}
		}

		public boolean isSpelling() {
			return spelling;
		}

		/** Adds menu items that wrap the selection in simple HTML tags (bold, italic, line break). */
		public void setAllowHTMLEditing(boolean allow) {
			allowHTML = allow;
			updateHTMLMenu();
		}

		/** Adds the tags of full HTML editing too (link, paragraph, heading). */
		public void setFullHTMLEditing(boolean full) {
			fullHTML = full;
			updateHTMLMenu();
		}

		private void updateHTMLMenu() {
			// The menu is rebuilt on every change, so it always matches both flags.
			if (htmlMenu != null) {
				popup.remove(htmlMenu);
				htmlMenu = null;
			}
			// Full HTML alone also gets the simple tags.
			if (!allowHTML && !fullHTML) {
				return;
			}
			htmlMenu = new JMenu("HTML");
			htmlMenu.add(tagItem("<b>", "</b>"));
			htmlMenu.add(tagItem("<i>", "</i>"));
			// "<br>" has no closing tag, so it goes before the selection and the selection is
			// kept.
			htmlMenu.add(tagItem("<br>", ""));
			if (fullHTML) {
				htmlMenu.add(tagItem("<a href=\"\">", "</a>"));
				htmlMenu.add(tagItem("<p>", "</p>"));
				htmlMenu.add(tagItem("<h2>", "</h2>"));
			}
			popup.add(htmlMenu);
		}

		private JMenuItem tagItem(String open, String close) {
			return new JMenuItem(new AbstractAction(open + close) {
				@Override
				public void actionPerformed(ActionEvent e) {
					wrapSelection(open, close);
				}
			});
		}

		/** Puts open before and close after the selection (or at the caret). */
		void wrapSelection(String open, String close) {
			if (!comp.isEditable()) {
				return;
			}
			int start = comp.getSelectionStart();
			int end = comp.getSelectionEnd();
			try {
				// The closing tag goes in first, so start is still valid when the opening tag is
				// inserted. Selecting 3..5 with "<b>" inserts at 5, then 3, and selects 6..8.
				comp.getDocument().insertString(end, close, null);
				comp.getDocument().insertString(start, open, null);
				comp.select(start + open.length(), end + open.length());
			} catch (BadLocationException ex) {
				throw new IllegalStateException(ex);
			}
		}

		/** Shows a small button for action at the top right corner while the mouse is over the component. */
		public void installHoverButton(Action action) {
			hoverButton = new JPlainButton(action, false, 1);
			hoverButton.setVisible(false);
			// A child of the text component, positioned by hand when the mouse enters.
			comp.add(hoverButton);
			MouseAdapter hover = new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					java.awt.Dimension size = hoverButton.getPreferredSize();
					// Placed on each entry, so it follows the current width, 2 pixels from the top
					// and right edges.
					hoverButton.setBounds(comp.getWidth() - size.width - 2, 2, size.width, size.height);
					hoverButton.setVisible(true);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					// Moving onto the button itself keeps it shown.
					Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), comp);
					if (!comp.contains(p)) {
						hoverButton.setVisible(false);
					}
				}
			};
			comp.addMouseListener(hover);
			// The same listener on the button hides it when the mouse leaves the button and the
			// component.
			hoverButton.addMouseListener(hover);
		}
	}
}
