/*
 * A modal dialog that renames a list of album objects in one of four modes: regex
 * find-and-replace, adding text, adding the object's keywords, or building names from a format
 * with a number or a date. The static show method keeps one dialog instance and reuses it, and
 * init loads each new selection into it. Every control change runs updateUI, which previews the
 * name for the first selected object and enables renaming only when that preview passes
 * isValidFileName and the mode's own check. The rename action runs in a SwingWorker that groups
 * all renames into one undoable edit and, when a name is refused, tries the next number.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;

public class JRenameDialog extends JDialog {
	
	/**
	 * Created on the first call to show and kept for every later call, so field values and control
	 * settings carry over between uses.
	 */
	private static JRenameDialog theInstance;
	
	/**
	 * The first call builds the dialog, whose constructor ends in init. Later calls go straight to
	 * init and keep the owner window from the first call. Since init shows a modal dialog, this
	 * call returns only after the dialog is hidden.
	 */
	public static void show(MileNixFrame window, List<AlbumObject> selectedObjects) {
		if (theInstance == null) {
			theInstance = new JRenameDialog(window, selectedObjects);
		} else {
			theInstance.init(selectedObjects);
		}		
	}
	
	/**
	 * The first selected object, used only to build the preview name in updateUI.
	 */
	AlbumObject sampleObject;
	
	/**
	 * Used for NAME_AND_DATE names; the time uses dots, so the date part contains no colon.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
	
	private List<AlbumObject> selectedObjects;
	
	/**
	 * Shared by the mode combo box on each of the four panels, so a choice made on one panel is
	 * seen by all of them, and the StateMonitor on it swaps the visible panel.
	 */
	ComboBoxModel<Mode> mode = new DefaultComboBoxModel<Mode>(Mode.values());
	/**
	 * Shared by the add-text and add-keywords panels, so both use the same before/after choice.
	 */
	ComboBoxModel<Position> addPosition = new DefaultComboBoxModel<Position>(Position.values());
	
	JPanel centerPanel = new JPanel(new BorderLayout());
	Panel replacePanel = new Panel();
	Panel addTextPanel = new Panel();
	Panel addKeywordsPanel = new Panel();
	Panel formatPanel = new Panel();
	
	@Text(value="rename.example", postfix=": ")
	JLabel examplePromptLabel = new JLabel();
	/**
	 * The blank text gives the preview label some width before updateUI fills it in.
	 */
	JLabel exampleLabel = new JLabel("              ");

	@Text("rename.find")
	JLabel findLabel = new JLabel();
	JTextField findText = new JTextField(12);
	
	@Text("rename.replaceWith")
	JLabel replaceLabel = new JLabel();
	JTextField replaceText = new JTextField(12);
	
	JTextField addText = new JTextField(12);

	@Text("rename.nameFormat")
	JLabel nameFormatLabel = new JLabel();
	JComboBox<NameFormat> nameFormat = new JComboBox<NameFormat>(
			NameFormat.values());
	
	@Text("rename.where")
	JLabel whereLabel = new JLabel();
	JComboBox<Position> where = new JComboBox<Position>(
			Position.values());

	@Text("rename.customFormat")
	JLabel customFormatLabel = new JLabel();
	JTextField customFormat = new JTextField(12);
	
	@Text("rename.startNumbersAt")
	JLabel startNumbersAtLabel = new JLabel();
	/**
	 * Starts at 1, range 0 to 99999. In counter format the number is zero-padded to five digits,
	 * so 7 becomes 00007.
	 */
	JSpinner startNumbersAt = new JSpinner(new SpinnerNumberModel(1, 0, 99999, 1)); 
	
	Mode getMode() {
		return (Mode)mode.getSelectedItem();
	}

	/**
	 * Drops the references to the selection so the reused dialog keeps no album objects after it
	 * is hidden.
	 */
	private void cleanup() {
		sampleObject = null;
		selectedObjects = null;
	}

	/**
	 * Also run by the window close button and the Escape key, so every way of closing clears the
	 * selection.
	 */
	@Text("cancel")
	Action cancelAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			cleanup();
			JRenameDialog.this.setVisible(false);
		}
	};

	@Text("edit.renameFile")
	Action renameAction = new AbstractAction() {

		// Per-run state, reset at the start of each actionPerformed and read by the worker's
		// background and done methods.
		SwingWorker<Void,Void> worker;
		ProgressMonitor monitor;
		int nItems;
		int index;
		UndoableGroupEdit groupEdit;
		
		public void actionPerformed(ActionEvent e) {
			// Both buttons stay disabled while the worker runs; done enables them again.
			setEnabled(false);
			cancelAction.setEnabled(false);
			nItems = selectedObjects.size();
			groupEdit = new UndoableGroupEdit(Msg.get("rename.renameNItems", nItems));
			// Progress goes from 1 to nItems, while index starts at 0 and counts both renamed
			// items and numbers skipped after a refused name.
			monitor = new ProgressMonitor(JRenameDialog.this, Msg.get("rename.renamingNItems", nItems), "", 1, nItems);
			index = 0;
			worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// Registers the group edit before any rename; done calls end on it, so the
					// batch is bounded as one group.
					UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
					int start = (Integer)startNumbersAt.getValue();
					for (AlbumObject ao : selectedObjects) {
						monitor.setProgress(index);
						monitor.setNote(ao.getName());
						// The number is start plus index. With start 1, if "x1" is refused, index
						// goes to 1 and "x2" is tried; after that success index becomes 2, so the
						// next item starts at 3 and numbers never repeat.
						String suggestedName = createName(ao, start + index);
						// setName returns false when the name is refused, and each retry uses the
						// next number.
						while (!ao.setName(suggestedName)) {
							// Cancellation is only checked when a name is refused, and it stops
							// the whole batch; items renamed before it keep their new names.
							if (monitor.isCanceled()) {
								return null;
							}
							// Date-based names do not change with the number, so the parent is
							// asked for a unique variant instead. Its result is not checked, and
							// the loop ends.
							if (getMode() == Mode.FORMAT && nameFormat.getSelectedItem() == NameFormat.NAME_AND_DATE) {
								ao.setName(ao.getParent().getUniqueName(suggestedName)); // Make the date based name unique
								break;
							}
							index++;
							String nextName = createName(ao, start + index);
							// This stops names in replace, add-text, add-keywords and number-free
							// custom formats from looping forever; the item keeps its old name.
							if (nextName.equals(suggestedName)) {
								break; // The name does not depend on the number, so retrying cannot help
							}
							suggestedName = nextName;
						}						
						index++;
					}	
					monitor.setProgress(index);
					return null;
				}
				@Override
				protected void done() {
					// done runs on the event thread after the background work ends, normally or
					// not, so the monitor and buttons are always restored.
					monitor.close();			
					groupEdit.end();
					UndoHandler.getInstance().update();
					setEnabled(true);
					cancelAction.setEnabled(true);
					// get rethrows any failure from doInBackground as an ExecutionException, which
					// shows a stack trace and leaves the dialog open. Success, including a
					// cancelled run that returned null, hides the dialog and clears it.
					try {
						get();
						cleanup();
						JRenameDialog.this.setVisible(false);
					} catch (InterruptedException e) {
					} catch (ExecutionException ex) {
						Debug.showStackTraceDialog(JRenameDialog.this, ex.getCause());
					}
				}
			};
			worker.execute();
		}
	};

	private JRenameDialog(MileNixFrame window, List<AlbumObject> selectedObjects) {
		super(window, Msg.get("edit.renameFile"), true);
		Msg.maintainTranslated(this);
		// Needs at least one selected object; an empty list makes get(0) throw.
		sampleObject = selectedObjects.get(0);
		this.selectedObjects = selectedObjects;
		Box outer = Box.createVerticalBox();
		setContentPane(outer);
	
		outer.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

		// Replace panel
		replacePanel.add(new JComboBox<Mode>(mode));
		replacePanel.add("br", findLabel);
		replacePanel.add(findText);
		replacePanel.add(Box.createHorizontalStrut(10));
		replacePanel.add(replaceLabel);
		replacePanel.add(replaceText);
		
		// Add text panel
		addTextPanel.add(new JComboBox<Mode>(mode));
		addTextPanel.add(addText);
		addTextPanel.add(new JComboBox<Position>(addPosition));
		
		// Add keywords panel
		addKeywordsPanel.add(new JComboBox<Mode>(mode));
		addKeywordsPanel.add(new JComboBox<Position>(addPosition));
		
		// Format panel
		formatPanel.add(new JComboBox<Mode>(mode));
		formatPanel.add("br label", nameFormatLabel);
		formatPanel.add("tab", nameFormat);
		formatPanel.add(Box.createHorizontalStrut(20));
		formatPanel.add("tab label", whereLabel);
		formatPanel.add("tab label", where);
		formatPanel.add("br label", customFormatLabel);
		formatPanel.add("tab", customFormat);
		formatPanel.add("tab label", startNumbersAtLabel);
		formatPanel.add("tab", startNumbersAt);
		
		centerPanel.add(replacePanel);
		// Each mode shows its own panel and moves focus to that panel's main field; pack resizes
		// the dialog because the panels differ in size.
		new StateMonitor(mode) {
			public void onChange() {
				centerPanel.removeAll();
				switch (getMode()) {
				case REPLACE:
					centerPanel.add(replacePanel);
					findText.requestFocusInWindow();
					break;
				case ADD_TEXT:
					centerPanel.add(addTextPanel);
					addText.requestFocusInWindow();
					break;
				case ADD_KEYWORDS:
					centerPanel.add(addKeywordsPanel);
					addText.requestFocusInWindow();
					break;
				case FORMAT:
					centerPanel.add(formatPanel);
					customFormat.requestFocusInWindow();
					break;
				default:
					break;
				}
				pack();
			}			
		};
		
		// Start number doesn't apply to date based names
		ComponentUtilities.whenEqualsDisable(nameFormat, NameFormat.NAME_AND_DATE, startNumbersAt);
		
		outer.add(centerPanel);
		
		outer.add(new JSeparator());
		
		// Button panel
		Panel buttonPanel = new Panel();
		buttonPanel.add(examplePromptLabel);
		buttonPanel.add(exampleLabel);
		buttonPanel.add("hfill", Box.createHorizontalGlue());
		buttonPanel.add("right", new JButton(cancelAction));

		JButton renameButton = new JButton(renameAction);
		buttonPanel.add(renameButton);

		// Enter starts the rename whenever the action is enabled.
		getRootPane().setDefaultButton(renameButton);

		outer.add(buttonPanel);
		
		// Monitor the UI and update when any value changes
		new StateMonitor() {

			@Override
			public void onChange() {
				updateUI();				
			}
			
		}.add(findText)
		 .add(replaceText)
		 .add(addText)
		 .add(nameFormat)
		 .add(where)
		 .add(customFormat)
		 .add(startNumbersAt)
		 .add(mode)
		 .add(addPosition);

		addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelAction.actionPerformed(null);
			}
		} );	

		// Close keystroke
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		// Escape runs the cancel action from anywhere in the focused dialog.
		pane.registerKeyboardAction(cancelAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setLocationRelativeTo(getParent());
		// init shows the dialog, and because it is modal this call blocks until the dialog is
		// hidden.
		init(selectedObjects);
	}

	/**
	 * Any exception from createName, such as an invalid regex like "(" in the find field, is
	 * swallowed. The preview and the enabled state then keep their previous values.
	 */
	private void updateUI() {
		try {
			String sampleName = createName(sampleObject, (Integer)startNumbersAt.getValue());
			exampleLabel.setText(sampleName);
			if (!isValidFileName(sampleName)) {
				renameAction.setEnabled(false);
				return;
			}
			switch (getMode()) {
			case REPLACE:
				// An empty find pattern would change nothing, so renaming stays disabled until it
				// has text.
				renameAction.setEnabled(!findText.getText().isEmpty());
				break;
			case ADD_TEXT:
				renameAction.setEnabled(!addText.getText().isEmpty());
				break;
			case ADD_KEYWORDS:
				renameAction.setEnabled(true);
				break;
			case FORMAT:
				renameAction.setEnabled(true);
				break;
			default:
				break;
			}
		} catch (Exception e) { // Just ignore bad formats
		}
	}

	/**
	 * Only the base name is changed; the extension is added again at the end. In format mode with
	 * an empty custom format, "holiday" is padded to " holiday ". BEFORE_NAME with index 7 gives
	 * "7 holiday ", trimmed to "7 holiday". A custom format "Trip" with counter 7 placed after
	 * gives "Trip00007".
	 */
	private String createName(AlbumObject ao, int number) {
		String base = IO.baseName(ao.getFile());
		String ext = IO.extensionOf(ao.getFile());
		String newBase = "";
		switch (getMode()) {
		case REPLACE:
			// The find text is a regular expression, and the replacement may use group references
			// such as $1.
			newBase = base.replaceAll(findText.getText(), replaceText.getText());
			break;
		case ADD_TEXT:
			newBase = addPosition.getSelectedItem() == Position.AFTER_NAME ? base + addText.getText() : 
																			 addText.getText() + base;
			break;
		case ADD_KEYWORDS:
			String keywords = ao.getKeywords();
			// Without keywords the base stays unchanged, which avoids adding a lone space.
			if (keywords.length() == 0) {
				newBase = base;
				break;
			}
			newBase = addPosition.getSelectedItem() == Position.AFTER_NAME ? base + " " + ao.getKeywords(): 
																			 ao.getKeywords() + " " + base;
			break;
		case FORMAT:
			String part = "";
			switch ((NameFormat)nameFormat.getSelectedItem()) {
			case NAME_AND_INDEX:
				part = Integer.toString(number);
				break;
			case NAME_AND_COUNTER:
				part = String.format("%05d", number);
				break;
			case NAME_AND_DATE:
				part = dateFormat.format(new Date(ao.getLastModified()));
				break;
			default:
				break;
			}
			if (!customFormat.getText().isEmpty()) {
				base = customFormat.getText();
			} else {
				base = " " + base + " ";
			}
			newBase = (where.getSelectedItem() == Position.AFTER_NAME ?
						  base + part  : 
			          	  part + base).trim();
			break;
		}
		// The extension is added back only if the current name has a dot, so names without one
		// stay without one.
		if (ao.getName().indexOf('.') != -1) {
			return newBase + "." + ext;
		} else {
			return newBase;
		}
	}

	/**
	 * toString returns the translated label, which the combo boxes display.
	 */
	enum Mode {
		REPLACE("rename.replaceText"),
		ADD_TEXT("rename.addText"),
		ADD_KEYWORDS("rename.addKeywords"),
		FORMAT("rename.format");
		
		private String nameKey;
		
		Mode(String nameKey) {
			this.nameKey = nameKey;
		}

		public String toString() {
			return Msg.get(nameKey);
		}
		
	}
	
	enum Position {
		AFTER_NAME("rename.afterName"),
		BEFORE_NAME("rename.beforeName");
		
		private String nameKey;
		
		Position(String nameKey) {
			this.nameKey = nameKey;
		}

		public String toString() {
			return Msg.get(nameKey);
		}
		
	}
	
	enum NameFormat {
		NAME_AND_INDEX("rename.nameAndIndex"),
		NAME_AND_COUNTER("rename.nameAndCounter"),
		NAME_AND_DATE("rename.nameAndDate");
		
		private String nameKey;
		
		NameFormat(String nameKey) {
			this.nameKey = nameKey;
		}

		public String toString() {
			return Msg.get(nameKey);
		}
		
	}
	
	/**
	 * RiverLayout with gaps of 6 and 4 on the Mac and default gaps elsewhere, plus 10-pixel side
	 * margins.
	 */
	class Panel extends JPanel {
		public Panel() {
			setLayout(Platform.isMac() ? new RiverLayout(6, 4) : new RiverLayout());
			setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		}
	}

	/**
	 * Refreshes the title, sample and preview for a new selection before showing the dialog; the
	 * modal setVisible call blocks until the dialog is hidden.
	 */
	private void init(List<AlbumObject> selectedObjects) {
		setTitle(Msg.get("rename.renameNItems", selectedObjects.size()));
		sampleObject = selectedObjects.get(0);
		this.selectedObjects = selectedObjects;
		updateUI();
		pack();
		setVisible(true);
	}
	
	/**
	 * Rejects names containing the platform's path-list separator or file separator, then treats a
	 * failure to resolve a canonical path as invalid.
	 */
	private boolean isValidFileName(String sampleName) {
		if (sampleName.contains(File.pathSeparator) || sampleName.contains(File.separator)) {
			return false;
		}
		try {
			new File(sampleName).getCanonicalPath();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
	
}
