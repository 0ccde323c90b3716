/*
 * Shows one text of an album object as a single centered label under its thumbnail, and swaps in a
 * wrapping text area while editing. setEditing switches between the two, turns the explorer's
 * refresh off for the duration, and writes the text back only when it changed. refresh and
 * setSelected choose between a prompt, a blank and the text's first line.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.util.Debug;

/**
 * A label under a thumbnail showing one text of the object, editable in place. Subclasses say
 * which text is read and written. Enter (without Shift) or leaving the field saves, Escape cancels.
 */
abstract class AbstractEditor extends MileNixObject.LabelEditor {

	protected final AlbumObject ao;
	protected final JLabel label = new JLabel();
	protected JSmartTextArea editArea;
	private boolean editing;
	private boolean selected;

	AbstractEditor(MileNixObject jao) {
		super(jao);
		ao = jao.ao;
		setLayout(new BorderLayout());
		setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// An empty label has no height, so the row is measured with a blank line
		label.setText(" ");
		// Width follows the icon bounds; height is the blank line's plus 3 pixels.
		label.setPreferredSize(new Dimension(jao.context.getIconBounds().width, label.getPreferredSize().height + 3));
		add(label, BorderLayout.CENTER);
		refresh();
	}

	/** The text shown */
	public abstract String readText();

	/** Saves an edited text */
	public abstract void writeText(String text) throws IOException;

	/** Shown, faint, when there is no text */
	public abstract String getPromptText();

	/** The edit area, created on first use */
	protected JTextArea getEditArea() {
		// Built once, so its key and focus listeners are added only once.
		if (editArea == null) {
			editArea = new JSmartTextArea();
			editArea.setLineWrap(true);
			editArea.setWrapStyleWord(true);
			editArea.setFont(label.getFont());
			editArea.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// Restoring the saved text first makes setEditing find no change, so
						// nothing is written.
						editArea.setText(readText());
						setEditing(false);
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown()) {
						setEditing(false);
						e.consume();
					}
				}
			});
			editArea.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// Losing focus saves like Enter.
					setEditing(false);
				}
			});
		}
		return editArea;
	}

	@Override
	void refresh() {
		MileNixUtilities.runOnAWT(() -> {
			String text = readText();
			if (text == null || text.trim().isEmpty()) {
				// The prompt shows only when selected; otherwise a blank keeps the row height.
				label.setText(selected ? getPromptText() : " ");
				label.setForeground(MileNixColor.textText.darker());
			} else {
				// The label shows the first line only
				label.setText(firstLine(text));
				label.setForeground(selected ? MileNixColor.textHighlightText : MileNixColor.textText);
			}
		});
	}

	private static String firstLine(String text) {
		// Angle-bracket tags are stripped before the first line is taken, e.g. "<b>Sea</b>\nview"
		// gives "Sea".
		String plain = text.replaceAll("<[^>]*>", "").trim();
		int nl = plain.indexOf('\n');
		return nl >= 0 ? plain.substring(0, nl) : plain;
	}

	@Override
	void setEditing(boolean editing) {
		// A repeated call with the same state returns, so focusLost after Enter or Escape writes
		// nothing a second time.
		if (this.editing == editing) {
			return;
		}
		this.editing = editing;
		// Refresh stays off while editing.
		jao.context.context.setEnableRefresh(!editing);
		JTextArea area = getEditArea();
		if (editing) {
			String text = readText();
			area.setText(text != null ? text : "");
			remove(label);
			add(area, BorderLayout.CENTER);
			revalidate();
			area.selectAll();
			area.requestFocusInWindow();
		} else {
			String newText = area.getText();
			String old = readText();
			// A null text counts as empty, so opening and closing an empty field writes nothing.
			if (!newText.equals(old == null ? "" : old)) {
				try {
					writeText(newText);
				} catch (IOException ex) {
					Toolkit.getDefaultToolkit().beep();
					Debug.showErrorDialog(label, ex);
				}
			}
			// Focus moves to the object before the area is removed.
			if (area.hasFocus()) {
				jao.requestFocusInWindow();
			}
			remove(area);
			add(label, BorderLayout.CENTER);
			revalidate();
			repaint();
			refresh();
		}
	}

	@Override
	boolean isEditing() {
		return editing;
	}

	@Override
	void setSelected(boolean selected) {
		this.selected = selected;
		label.setOpaque(selected);
		label.setBackground(MileNixColor.textHighlight);
		refresh();
	}
}
