/*
 * Shows an album object's name as a centred label that can be swapped for a text field to rename
 * the object. setEditing switches which of the two is visible and turns off refresh on the outer
 * context while editing. Leaving edit mode validates the text, renames through AlbumObject.setName
 * when the name changed and refreshes the label. Enter commits only valid input; Escape restores
 * the current name and leaves edit mode. Selection only recolours the label.
 */
package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.dradedex.component.JSmartTextField;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.FileNameDocument;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;

/**
 * A component that displays an AlbumObject's file name, possibly in an editing mode.
 * It is assumed that the AlbumObject this component belongs to does not change file.
 * 
 */
class FileNameEditor extends MileNixObject.LabelEditor {

	private AlbumObject ao;
	private boolean editing;
	private JLabel label = new JLabel();
	private JTextField nameField = new JSmartTextField();

	public FileNameEditor(MileNixObject jao) {
		super(jao);
		ao = jao.ao;
		init();
	}

	private void init() {
		refresh();

		label.setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// The label width is fixed to the icon width so names line up under their thumbnails.
		int labelW = jao.context.getIconBounds().width;
		int labelH = label.getPreferredSize().height;
		label.setPreferredSize(new Dimension(labelW, labelH));

		nameField.setDocument(new FileNameDocument());
		// On invalid input verifyInput shows a dialog and the field stays in edit mode.
		nameField.addActionListener(ae -> {
			if (verifyInput())
				setEditing(false);
		});
		nameField.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent input) {
				String text = ((JTextField) input).getText();
				AlbumBean engine = jao.ao.getEngine();
				// Only names equal to the engine's slide or thumbnail directory are rejected here;
				// as a Swing InputVerifier it also keeps focus in the field while such a name is
				// typed.
				return !text.equals(engine.getSlideDirectory()) &&
						!text.equals(engine.getThumbnailDirectory());
			}
		});

		nameField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// The text is reset before leaving edit mode, so verification passes and no
					// rename happens, since the name is unchanged.
					nameField.setText(ao.getName());
					setEditing(false);
				}
			}
		});
		nameField.setFont(label.getFont());
		nameField.setText(label.getText());
		int nameFieldW = jao.context.getIconBounds().width;
		int nameFieldH = nameField.getPreferredSize().height;
		nameField.setPreferredSize(new Dimension(nameFieldW, nameFieldH));

		// Now add components to the editor panel
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 3));
		setOpaque(false);
		add(label);
		nameField.setVisible(false);
		add(nameField);

		// The panel is sized for the larger of the two components plus the layout's vertical gap
		// of 3, so swapping label and field does not resize it.
		int maxWidth = Math.max(label.getPreferredSize().width, nameField.getPreferredSize().width);
		int maxHeight = Math.max(label.getPreferredSize().height, nameField.getPreferredSize().height);
		setPreferredSize(new Dimension(maxWidth, maxHeight+3));
	}

	/**
	 * Checks to see if the input in the field is valid. If it is not, a message is shown 
	 * to the user.
	 * @return true if the input is valid
	 */
	private boolean verifyInput() {
		// Verify input
		InputVerifier verifier = nameField.getInputVerifier();
		if (verifier != null && !verifier.verify(nameField)) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(nameField,
					Msg.get("ui.illegalName", nameField.getText()),
					Msg.get("ui.illegalNameTitle"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	void setEditing(boolean editing) {
		// Calls that repeat the current state do nothing, so a commit cannot run twice.
		if (this.editing == editing)
			return;
		this.editing = editing;
		jao.context.context.setEnableRefresh(!editing);		
		// Focus moves to the owning object before the field is hidden, so the hidden field does
		// not keep focus.
		if (nameField.hasFocus())
			jao.requestFocusInWindow();
		nameField.setVisible(editing);
		label.setVisible(!editing);

		if (editing) {
			nameField.setText(ao.getName());
			// The whole name is pre-selected so typing replaces it.
			nameField.setSelectionStart(0);
			nameField.setSelectionEnd(ao.getName().length());
			validate();
			nameField.requestFocusInWindow();
		}
		else if (verifyInput()) {
			String newName = nameField.getText();
			if (!newName.equals(ao.getName()))
				setFileName(newName);
			refresh();	
			validate();
			repaint();
		}
		else // Input is wrong and not being fixed, reset to initial value
			nameField.setText(ao.getName());
	}

	@Override
	void refresh() {
		MileNixUtilities.runOnAWT(() -> {
			label.setText(ao.getName());
		});
	}

	@Override
	boolean isEditing() {
		return editing;
	}

	@Override
	void setSelected(boolean selected) {
		// Deselecting resets opacity and foreground but not the background, which is not painted
		// once the label is non-opaque.
		if (selected) {
			label.setOpaque(true);
			label.setForeground(MileNixColor.textHighlightText);
			label.setBackground(MileNixColor.textHighlight);
		}
		else {
			label.setOpaque(false);
			label.setForeground(MileNixColor.textText);			
		}
	}

	private void setFileName(String name) {
		// A failed rename only beeps; the later refresh shows the unchanged name.
		if (!ao.setName(name)) // beep if the rename failed
			Toolkit.getDefaultToolkit().beep();
	}

}
