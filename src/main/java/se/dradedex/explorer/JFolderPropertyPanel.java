/*
 * Shows and edits the title, caption and keywords of the folder selected in the folder tree. When
 * the tree's lead selection moves to a folder node, the three fields are first saved to the old
 * folder and then refilled from the new one. A field's text is also written back when that field
 * loses focus. Writes happen only when the text differs from the stored value, and an IOException
 * is shown in an error dialog.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The panel beside the thumbnails with the title, caption and keywords of the current folder.
 * Changes are saved when a field loses the focus.
 */
@SuppressWarnings("serial")
public class JFolderPropertyPanel extends JPanel {

	private final MileNixExplorer context;
	private final JPropertyPanel.JSmallTextField title = new JPropertyPanel.JSmallTextField();
	private final JSmartTextArea caption = new JSmartTextArea();
	private final JPropertyPanel.JSmallTextField keywords = new JPropertyPanel.JSmallTextField();
	private AlbumObject folder;

	public JFolderPropertyPanel(MileNixExplorer context) {
		super(new BorderLayout());
		this.context = context;
		caption.setLineWrap(true);
		caption.setWrapStyleWord(true);
		caption.setAllowHTMLEditing(true);
		caption.setRows(6);
		caption.setFont(JPropertyPanel.small(caption.getFont()));
		JPanel fields = new JPanel(new GridBagLayout());
		fields.setOpaque(false);
		addRow(fields, 0, Msg.get("ui.title"), title);
		addRow(fields, 1, Msg.get("ui.caption"), new JScrollPane(caption));
		addRow(fields, 2, Msg.get("ui.keywords"), keywords);
		add(fields, BorderLayout.NORTH);
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// The preferred width is the configured width, but never under 160 pixels; a zero minimum
		// size lets the surrounding layout shrink the panel completely.
		setPreferredSize(new Dimension(Math.max(160, Config.getConfig().getFolderPropertiesWidth()), 100));
		setMinimumSize(new Dimension(0, 0));
		FocusAdapter saver = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				save((JTextComponent) e.getComponent());
			}
		};
		title.addFocusListener(saver);
		caption.addFocusListener(saver);
		keywords.addFocusListener(saver);
		// The folder tree is made after this panel
		SwingUtilities.invokeLater(() -> context.tree.addTreeSelectionListener(e -> {
			TreePath path = e.getNewLeadSelectionPath();
			if (path != null && path.getLastPathComponent() instanceof FolderTreeNode) {
				save(title);
				save(caption);
				save(keywords);
				setFolder(((FolderTreeNode) path.getLastPathComponent()).getAlbumObject());
			}
		}));
	}

	private static void addRow(JPanel p, int row, String label, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// Each row takes two grid rows, label above field: row 1 puts the caption label at gridy 2
		// and its field at gridy 3. The fill and weight set below apply only to the field, since
		// the label was added first.
		c.gridy = row * 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 0, 1, 0);
		p.add(new JPropertyPanel.JSmallLabel(label), c);
		c.gridy = row * 2 + 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(0, 0, 2, 0);
		p.add(field, c);
	}

	/** Shows the properties of a folder. */
	public void setFolder(AlbumObject folder) {
		this.folder = folder;
		boolean ok = folder != null;
		title.setText(ok && folder.getTitle() != null ? folder.getTitle() : "");
		caption.setText(ok && folder.getComment() != null ? folder.getComment() : "");
		// Moves the caret to the start so that a long caption is shown from its first line.
		caption.setCaretPosition(0);
		keywords.setText(ok && folder.getKeywords() != null ? folder.getKeywords() : "");
		// With no folder the fields are emptied and disabled, because save ignores any text typed
		// while folder is null.
		title.setEnabled(ok);
		caption.setEnabled(ok);
		keywords.setEnabled(ok);
	}

	private void save(JTextComponent field) {
		AlbumObject f = folder;
		if (f == null) {
			return;
		}
		String text = field.getText();
		try {
			// A null stored value counts as empty, so an empty field for a folder with no title
			// writes nothing. Title and keywords are stored trimmed, the caption exactly as typed.
			if (field == title && !text.equals(nonNull(f.getTitle()))) {
				f.setTitle(text.trim());
			} else if (field == caption && !text.equals(nonNull(f.getComment()))) {
				f.setComment(text);
			} else if (field == keywords && !text.equals(nonNull(f.getKeywords()))) {
				f.setKeywords(text.trim());
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	private static String nonNull(String s) {
		return s != null ? s : "";
	}
}
