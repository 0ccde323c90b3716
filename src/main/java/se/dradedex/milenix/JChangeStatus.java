/*
 * Shows a button only while the engine's current settings differ from the snapshot stored under
 * "projectSettings" on the window's root properties. refresh makes that comparison and picks a red
 * asterisk when image-related settings differ, or a normal one otherwise. Clicking the button
 * refreshes first. It then opens a dialog with a read-only table of the differing names, with
 * their new and old values. The dialog's revert action writes the snapshot back into the engine
 * and re-syncs the UI. A deferred refresh afterwards hides or updates the button.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import se.dradedex.component.JNotification;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.WaitCursor;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.LambdaAction;

/** Button showing what settings have been changed. Popup the details. */
public class JChangeStatus extends JPlainButton {
	private final MileNixFrame window;

	/**
	 * Starts hidden; only refresh makes it visible.
	 */
	public JChangeStatus(MileNixFrame window) {
		super((Icon)null);
		this.window = window;
		setVisible(false);
		addActionListener(ae -> {
			refresh(); // make sure we are seeing the latest

			// The dialog is an anonymous subclass whose initializer block registers the revert and
			// close actions.
			JSmartDialog d = new JSmartDialog(window, Msg.get("ui.settingsChangesTitle")) {{
				addAction(new LambdaAction<>(Msg.get("ui.revertSettings"), revertEvent -> {
					// The snapshot is re-read when revert is pressed, not taken from the one used
					// to build the table.
					final ProjectSettings last = (ProjectSettings)window.getRoot().getProperties().get("projectSettings");
					if (last != null) {
						// workStarted is paired with workDone in the finally block, so the counter
						// stays balanced even if applying settings throws.
						window.configureCounter.workStarted();
						Properties props = null;
						try(WaitCursor.WaitToken wt = window.waitCursor.getToken()) {
							// Both flags stay set for the whole restore and are put back in the
							// finally block.
							window.loadingProject = true;
							window.loadHints = false;
							BeanBinder.setProperties(window.engine, last.main);
							window.engine.setUserVariables(last.user);
							window.engine.setSkinVariables(last.skin);
							// The action command is set before the skin is selected, so the event
							// fired by that selection carries it.
							window.mainSettingsPanel.skin.setActionCommand("comboBoxChangedDuringProjectLoading");
							window.mainSettingsPanel.setSelectedSkin(window.engine.getSkin());
							window.engine2UI();
							setVisible(false); // the dialog
						} finally {
							window.loadingProject = false;
							window.loadHints = true;
							window.configureCounter.workDone();
							// The refresh is queued on the event thread so the button reflects the
							// restored state after pending UI events run.
							SwingUtilities.invokeLater(() -> JChangeStatus.this.refresh());
						}
					}
				}));

				registerActions(new LambdaAction(Msg.get("close"), closeEvent -> setVisible(false)));
			}};

			// Without a snapshot the dialog is built but never shown.
			ProjectSettings last = (ProjectSettings)window.getRoot().getProperties().get("projectSettings");
			if (last != null) {
				ProjectSettings settings = new ProjectSettings(window.engine);
				ProjectSettings.Differences diff = settings.compareUnion(last);
				JTable table = new JTable(new ChangeTableModel(last, settings, diff));
				TableCellRenderer defRenderer = table.getDefaultRenderer(Object.class);
				// The label itself is rendered, so its colour and tooltip survive, but it borrows
				// the default renderer's background so selection highlighting still shows.
				table.setDefaultRenderer(JLabel.class, new TableCellRenderer() {
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
						JLabel template = (JLabel)defRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						JLabel lab = (JLabel)value;
						lab.setOpaque(true);
						lab.setBackground(template.getBackground());
						return lab;
					}
				});
				JScrollPane scroller = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				d.add(scroller);
				d.pack();
				d.setVisible(true);
			}
		});
	}

	/**
	 * The button is hidden when there is no snapshot, while a skin is loading, or when the
	 * settings equal the snapshot.
	 */
	void refresh() {
		final ProjectSettings last = (ProjectSettings)window.getRoot().getProperties().get("projectSettings");
		if (last != null) {
			final ProjectSettings current = new ProjectSettings(window.engine);
			if (window.mainSettingsPanel.isLoadingSkin() || current.unionEquals(last)) {
				setVisible(false);
				setToolTipText(null);
			} else {
				// The normal asterisk is used only when the image-related subset still matches;
				// any image-related difference gives the red one.
				if (current.imageRelated().unionEquals(last.imageRelated())) {
					setIcon(Icons.get("btn-asterisk-normal"));
					setToolTipText(Msg.get("ui.settingsChanged"));
					setVisible(true);
				} else {
					setIcon(Icons.get("btn-asterisk-red"));
					setToolTipText(Msg.get("ui.imageSettingsChanged"));
					setVisible(true);
				}
			}
		} else {
			setVisible(false);
		}
	}

	/**
	 * Rows run main names first, then user, then skin. For example, with 2 main, 1 user and 3 skin
	 * names, rows 0–1 are main, row 2 is user index 0, and rows 3–5 are skin indexes 0–2.
	 */
	private static class ChangeTableModel implements TableModel {
		private final ProjectSettings old;
		private final ProjectSettings neew;
		String[] main;
		String[] user;
		String[] skin;
		private final String[] colNames = {Msg.get("ui.name"), Msg.get("ui.new"), Msg.get("ui.old")};

		public ChangeTableModel(ProjectSettings old, ProjectSettings neew, ProjectSettings.Differences diff) {
			this.old = old;
			this.neew = neew;
			main = diff.main.toArray(String[]::new);
			user = diff.user.toArray(String[]::new);
			skin = diff.skin.toArray(String[]::new);
		}

		public int getRowCount() {
			return main.length + skin.length + user.length;
		}

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];
		}

		/**
		 * Returning JLabel for the name column makes the table use the custom label renderer
		 * there.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0) {
				return JLabel.class;
			} else {
				return String.class;
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex > 0;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex < main.length) {
				int i = rowIndex;
				if (columnIndex == 0) {
					return new JPlainLabel(main[i]);
				} else if (columnIndex == 1) {
					return neew.main.get(main[i]);
				} else if (columnIndex == 2) {
					return old.main.get(main[i]);
				}
			} else if (rowIndex < main.length + user.length) {
				int i = rowIndex - main.length;
				if (columnIndex == 0) {
					JLabel lab = new JPlainLabel(user[i]);
					lab.setForeground(Color.green);
					lab.setToolTipText(Msg.get("ui.userVariable"));
					return lab;
				} else if (columnIndex == 1) {
					return neew.user.get(user[i]);
				} else if (columnIndex == 2) {
					return old.user.get(user[i]);
				}
			} else {
				int i = rowIndex - main.length - user.length;
				if (columnIndex == 0) {
					JLabel lab = new JPlainLabel(skin[i]);
					lab.setForeground(JNotification.Type.SKIN.color);
					lab.setToolTipText(Msg.get("ui.skinSetting"));
					return lab;
				} else if (columnIndex == 1) {
					return neew.skin.get(skin[i]);
				} else if (columnIndex == 2) {
					return old.skin.get(skin[i]);
				}
			}
			// Reached only for a column index outside 0–2.
			throw new RuntimeException("Invalid row/column: " + rowIndex + ", " + columnIndex);
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		/**
		 * Listeners are not kept because the model's data never changes after construction.
		 */
		public void addTableModelListener(TableModelListener l) {
		}

		public void removeTableModelListener(TableModelListener l) {
		}
	}

	private static class JPlainLabel extends JLabel {

		public JPlainLabel(String text) {
			super(text);
		}

		/**
		 * Anything that turns the cell value into a string gets the setting name rather than the
		 * label's default description.
		 */
		@Override public String toString() {
			return getText();
		}
	}
}
